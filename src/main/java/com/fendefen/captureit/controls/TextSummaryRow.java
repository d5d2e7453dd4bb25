/*
 * A multi-line, non-focusable text row whose text starts as the item's default. The value field
 * tracks that text for saving, submitting, state and validation. Each edit updates value and marks
 * the form changed. It also checks the text against the item's regex when one is set, then pushes
 * each dependency in conditions that has a condition group to the forms activity. Submit output
 * stores the text under "value" and save output under "text"; each is encrypted only when
 * isSecured is true, and here isSecured returns false. Online values given as a Double or a String
 * replace the shown text.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.helpers.AESEncryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSummaryRow extends CustomTableRow {
    public EditText rowEditText;
    /**
     * Stays non-null: every assignment here is a literal, a default checked for null, or a
     * converted value, so the equals calls on it are safe from null.
     */
    private String value = "";

    /**
     * Compiled in isValid and kept between calls.
     */
    private Pattern sPattern = null;
    public FormItem currentFormItem;
    public ArrayList<Dependency> dependencyList = new ArrayList<>();
    /**
     * Maps a key to its dependency list. checkDependencies walks every list and leaves
     * dependencyList pointing at the last one it visited.
     */
    public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<>();

    public TextSummaryRow(Context context, String visibility) {
        super(context, visibility);
    }

    public void initialiseRow(Context context, final FormItem _formItem) {

        this.currentFormItem = _formItem;

        LayoutInflater li = LayoutInflater.from(context);

        View view = li.inflate(R.layout.edit_text_row, null, false);

        if (view != null) {
            rowEditText = (EditText) view.findViewById(R.id.rowEditText);

            rowEditText.setHint(_formItem.default_value);
            rowEditText.setTag(_formItem.itemTag);
            // Not focusable, so the field takes no keyboard input; the text changes through
            // setText calls.
            rowEditText.setFocusable(false);
            rowEditText.setSingleLine(false);
            if (_formItem.default_value != null) {
                // The default serves as both hint and initial text, and is the value until edited.
                rowEditText.setText(_formItem.default_value);
                value = _formItem.default_value;
            }

        }

        // A non-zero rule caps the length, so rule 50 allows at most 50 characters. setFilters
        // replaces any filters already on the field.
        if (_formItem.rule != 0) {
            rowEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(_formItem.rule)});
        }

        rowEditText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2));

        // Added after the default text is set, so that initial setText neither marks the form as
        // changed nor triggers dependencies.
        rowEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                FormsActivity.setHasChanges(true);
                value = s.toString();
                // An error shows only for non-empty text that fails the pattern; empty text clears
                // any error.
                if (value != null && value.length() > 0) {
                    if (!isValid(s)) {
                        rowEditText.setError("Invalid format");
                    } else {
                        rowEditText.setError(null);
                    }
                } else {
                    rowEditText.setError(null);
                }
                checkDependencies();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.addView(view);
    }

    public String getVariables() {
        return currentFormItem.summary;
    }

    public void setVariables(String variable) {
        currentFormItem.summary = variable;
    }

    @Override
    public void checkDependencies() {

        Iterator it = conditions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<Dependency>> pairs = (Map.Entry)it.next();
            this.dependencyList = pairs.getValue();

            if(this.dependencyList != null) {
                for (Dependency dependency : this.dependencyList) {

                    // Only dependencies whose condition group id is not -1 are forwarded. Each
                    // passes its group id, action, control id and form id to the static
                    // FormsActivity updater.
                    if (dependency.conditionGroupId != -1) {
                        FormsActivity.UpdateRowForConditionGroup(
                                dependency.conditionGroupId,
                                dependency.action,
                                dependency.controlId,
                                dependency.formID);
                    }
                }
            }
        }
    }

    /**
     * When validation is on, the pattern is recompiled from inputValidationType on every call.
     * Once set, sPattern stays set, so a pattern compiled earlier keeps applying if
     * inputValidation later becomes false. matches() requires the whole text to match, so the
     * pattern \d+ accepts "123" but not "12a".
     */
    private boolean isValid(CharSequence text) {
        if(currentFormItem.inputValidation) {
            sPattern = Pattern.compile(currentFormItem.inputValidationType);
        }

        Boolean isValid = Boolean.TRUE;

        if(sPattern != null) {
            isValid = sPattern.matcher(text).matches();
        }

        return isValid;
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {

        JSONObject jsonObject = new JSONObject();

        // The text goes as shown: JSONObject escapes line breaks and quotes itself.
        value = rowEditText.getText().toString();
        try {
            if (isSecured() && !value.equals("")) {
                // The encryption key comes from the form id and the item tag parsed as an integer.
                // A non-numeric tag or an encryption failure is caught and printed, and "value" is
                // then left out of the returned object.
                AESEncryption aesCrypt = new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
                jsonObject.put("value", aesCrypt.encrypt(value));
            }
            else {
                jsonObject.put("value", value);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public JSONObject getSaveValuesFromRow() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Saves the last value seen: typed, loaded, or read by the previous submit.
            if (isSecured() && !value.equals("")) {
                AESEncryption aesCrypt = new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
                jsonObject.put("text", aesCrypt.encrypt(value));
            }
            else {
                jsonObject.put("text", value);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    @Override
    public String getState() {
        return value;
    }

    @Override
    public void setValueForRowOnlineForm(Object values, String tag) {

        // A Double is shown in Java's double form, so 12 becomes "12.0". An empty string sets
        // value to "" but leaves the shown text unchanged. Any other type changes nothing. Calling
        // setText fires the watcher, which marks the form changed and checks dependencies; the
        // call at the end checks them once more, even when nothing was loaded.
        if (values instanceof Double) {
            value = Double.toString(((Double)values).doubleValue());

            if (!value.equals("")) {

                if(isSecured()) {
                    try {
                        AESEncryption aesCrypt = new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
                        value = aesCrypt.decrypt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rowEditText.setText(value);
            }
        }
        else if (values instanceof String) {
            value = (String) values;
            if (!value.equals("")) {

                if(isSecured()) {
                    try {
                        AESEncryption aesCrypt = new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
                        value = aesCrypt.decrypt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rowEditText.setText(value);
            }
        }
        this.checkDependencies();
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return this.currentFormItem.required;
    }

    @Override
    public boolean validateRow() {
        // Passes whenever value is non-empty, so text that is only whitespace counts as filled in.
        boolean validRow = false;

        if(!value.equals("")) {
            validRow = true;
        }

        if(!validRow) {
            rowEditText.setError("Required Field");
        }
        else {
            rowEditText.setError(null);
        }

        return validRow;
    }
}
