/*
 * Holds the definition of one form field: ids, label, tag, type, defaults, flags, child items,
 * option and lookup data, and two lists of Dependency. Items sort by order. ChildItem, CalcOption
 * and LookupOption are non-static inner classes, so creating one in code needs an enclosing
 * FormItem instance.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defaults: ref, summary, child, optionValues and lookupOptions are null.
 * conditional and dependencies start as empty lists.
 */
public class FormItem implements Comparable<FormItem> {

    public int formId = 0;
    public int formRecordID;
    public String ref, itemTag = "", label = "", summary;
    public String defaultVisibility = "";
    /**
     * Boxed Booleans that start false; assigning null would make unboxing throw
     * NullPointerException.
     */
    public Boolean required = false, security = false;
    public Integer order = 0;
    public String currency = "";
    public String type = "";
    public String default_value = "";
    public List<ChildItem> child;
    public ArrayList<Dependency> conditional = new ArrayList<Dependency>();
    public OptionValues optionValues;
    public String fileLocation = "";
    public boolean sum = false;
    public boolean isReadOnly = false;
    public int rule;
    public boolean inputValidation;
    public  List<LookupOption> lookupOptions;

    public String inputValidationType;

    public ArrayList<Dependency> dependencies = new ArrayList<Dependency>();

    /**
     * toString returns the label, so converting a child to a string shows its label, or null if no
     * label is set.
     */
    public class ChildItem {
        public String label;
        public String type;
        public Integer order;
        public HashMap<String, String> infoValues;

        public String toString() {
            return this.label;
        }
    }

    public class CalcOption {
        public String operation;
        public ArrayList<String> rows;
        public String resultLabel;
        public String label1;
        public String label2;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
    public String  getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
    public int getFormRecordID() {
        return formRecordID;
    }

    public void setFormRecordID(int formRecordID) {
        this.formRecordID = formRecordID;
    }

    /**
     * Plain record of an id, three info strings, a name and a description, all unset until
     * assigned.
     */
    public class LookupOption{
        public int  id;
        public String info1;
        public String info2;
        public String info3;
        public String name;
        public String description;
    }

    public String getInputValidationType() {

        return inputValidationType;
    }

    public void setInputValidationType(String inputValidationType) {
        this.inputValidationType = inputValidationType;
    }
    public boolean isInputValidation() {
        return inputValidation;
    }

    public void setInputValidation(boolean inputValidation) {
        this.inputValidation = inputValidation;
    }
    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    /**
     * Every item starts with order 0, so unset items compare equal. A null order throws
     * NullPointerException.
     */
    @Override
    public int compareTo(FormItem other) {
        return order.compareTo(other.order);
    }
}
