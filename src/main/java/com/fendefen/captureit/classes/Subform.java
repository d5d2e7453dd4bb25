/*
 * Describes a subform with a label, JSON data, form and record ids, an untyped tag, database form
 * id, order and ref, all public.
 */
package com.fendefen.captureit.classes;

import org.json.JSONObject;

public class Subform {



    public String formLabel;
    public JSONObject data;
    public int formId;
    public int formRecordId;
    public Object itemTag;
    public int dbFormID;
    public int order;
    public String ref;

    public Subform() {

    }

    /**
     * order and ref aren't set here and keep 0 and null.
     */
    public Subform(String _formLabel, JSONObject _subFormData, int _formId, int _formRecordId, Object _itemTag, int _dbFormID, int yScroll) {
        this.formLabel = _formLabel;
        this.data = _subFormData;
        this.formId = _formId;
        this.formRecordId = _formRecordId;
        this.itemTag = _itemTag;
        this.dbFormID = _dbFormID;
    }
}
