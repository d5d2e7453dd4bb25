/*
 * Shows one yes/no switch and mirrors it in the integer value: 1 when on, 0 when off, and possibly
 * -1 after loading saved data. Each switch change marks the form as changed and re-evaluates
 * conditions, a map filled by other code from a target key to the dependencies that control it.
 * Evaluation calls static FormsActivity methods to update or reset other rows. Submit reads the
 * switch itself, while save and getState read value.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckGroupRow extends CustomTableRow {

    private Switch switchYesNo;

    /**
     * Reused as scratch by checkDependencies, which replaces it with each entry's list in turn.
     */
    public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();
    public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<>();
    private int value =0 ;

    public CheckGroupRow(Context context) {
        super(context);
    }

    public CheckGroupRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckGroupRow(Context context, String visibility) {
        super(context, visibility);
    }

    /**
     * The listener is attached before applying itemValue, so setting the switch to true for "true"
     * also runs it, setting value to 1.
     */
    public void initialiseRow(final Context context,String itemValue){
        LayoutInflater checkInflater = LayoutInflater.from(context);
        final View mainItem = checkInflater.inflate(R.layout.check_group_row, null, false);
        if (mainItem != null){
            switchYesNo = (Switch)mainItem.findViewById(R.id.rowSwitch);
            switchYesNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        value = 1;
                    }else{
                        value = 0;
                    }
                    FormsActivity.setHasChanges(true);
                    checkDependencies();

                }
            });
            if (itemValue.equals("true"))
                switchYesNo.setChecked(true);

            this.addView(mainItem);
        }
    }

    /**
     * For each target key, condition-group dependencies always update, "<>" fires when value
     * differs from the state, and "EQUALS" fires when they match. If nothing fired for a key, that
     * row is reset. For example, with value 1, an EQUALS dependency with state 1 updates, and one
     * with state 0 leaves the key to be reset.
     */
    @Override
    public void checkDependencies() {
        Iterator<Map.Entry<String, ArrayList<Dependency>>> it = conditions.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, ArrayList<Dependency>> pair = it.next();
            dependencyList = pair.getValue();
            if (dependencyList != null){
                boolean resetNeeded = true;
                for (Dependency dep : dependencyList) {
                    if (dep.conditionGroupId != -1){
                        FormsActivity.UpdateRowForConditionGroup(dep.conditionGroupId,dep.action,dep.controlId,dep.formID);
                        resetNeeded = false;
                    }
                    else if (dep.condition.type.equals("<>")){
                        if (value != dep.condition.state.intValue()){
                            FormsActivity.UpdateRow(dep.action,dep.controlId,dep.value);
                            resetNeeded = false;
                        }

                    }
                    else if (dep.condition.type.equals("EQUALS")){
                        if (value == dep.condition.state.intValue()){
                            FormsActivity.UpdateRow(dep.action,dep.controlId,dep.value);
                            resetNeeded = false;
                        }
                    }
                }
                if (resetNeeded)
                    FormsActivity.ResetRow(pair.getKey());


            }

        }
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("value", switchYesNo.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jObject;
    }

    @Override
    public JSONObject getSaveValuesFromRow() {
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("checked", value);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jObject;
    }

    /**
     * When the switch already matches the saved state, setChecked would not fire the listener, so
     * dependencies are checked directly. Otherwise, setChecked runs the listener, which also sets
     * value and marks the form as changed. With -1, the switch keeps its state, and dependencies
     * are checked only if it is off, comparing against -1.
     */
    @Override
    public void setValueForRow(FormItemData formItemData, String tag) {
        if (formItemData != null) {
            value = formItemData.checked;
            if (value != -1) {

                if ((switchYesNo.isChecked()) == (value == 1) ) {
                    checkDependencies();
                } else
                    switchYesNo.setChecked(value == 1);
            }
            else if (!switchYesNo.isChecked()){
                checkDependencies();
            }
        }
    }
    @Override
    public void setDefault(){
        // Turns the switch off too, so submit agrees with the saved state and dependencies.
        value = 0;
        switchYesNo.setChecked(false);
        checkDependencies();
    }

    @Override
    public String getState(){
       return String.valueOf(value);
    }

    /**
     * Only a Boolean is accepted; it is stored as 1 or 0 and applied the same way as in
     * setValueForRow.
     */
    @Override
    public void setValueForRowOnlineForm(Object values, String tag) {

       if (values instanceof Boolean){
           boolean value = (boolean)values;
           this.value = value ? 1 : 0;
           if ((switchYesNo.isChecked()) == (value) )
               checkDependencies();
           else
               switchYesNo.setChecked(value);
       }

    }


}
