/*
 * Base row for form controls; every form-control row here extends it. It defines the calls made on
 * every row, such as submit and save JSON, restoring values, validation, dependencies and state.
 * Each of those defaults does nothing or returns null, false or "", so a subclass that doesn't
 * override a method yields those values. It also holds summary lists and an optional default
 * visibility.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CustomTableRow extends TableRow {

    public Integer formId;

    private ArrayList<SummaryInfo> summaryInfos = new ArrayList<SummaryInfo>();
    private HashMap<Integer, ArrayList<SummaryInfo>> configSummaryInfos = new HashMap<Integer, ArrayList<SummaryInfo>>();

    /**
     * Set only by the three-argument constructor; otherwise it stays null.
     */
    private String defaultVisibility;

    public CustomTableRow(Context context) {
        super(context);
    }

    public CustomTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTableRow(Context context, String _defaultVisibility) {
        super(context);
        defaultVisibility = _defaultVisibility;
    }

    /**
     * Returns the field itself, so callers read and change the same map this row holds.
     */
    public HashMap<Integer, ArrayList<SummaryInfo>> getConfigSummaryInfos() {
        return configSummaryInfos;
    }

    public ArrayList<SummaryInfo> getSummaryInfos() {
        return summaryInfos;
    }

    public String getDefaultVisibility() {
        return defaultVisibility;
    }

    /**
     * Returns null here; subclasses that take part in submit or save override these two methods.
     */
    public JSONObject getSubmitValuesFromRow(){
        return null;
    }
    public JSONObject getSaveValuesFromRow() {
        return null;
    }
    public void setValueForRow(FormItemData formItemData,String tag){

    }

    public void setValueForRowOnlineForm(Object values, String tag){

    }

    public boolean validateRow(){ return false; }
    public boolean isRequired(){ return false; }

    public boolean isSecured(){ return false; }

    public void setDefault(){
    }

    public void checkDependencies(){

    }

    public void checkDependencies(int conditionGroupId){

    }
    public String getState(){
        return  "";
    }
    public void setWatcher(String _formula,String _ref, boolean isNumeric){

    }
}
