/*
 * A form row that shows read-only text or an HTML page taken from the item's default value, with
 * an optional acknowledgement checkbox. initialiseRow must run first, because it stores the form
 * item and the views that every other method uses. Ticking or unticking the box is mirrored into
 * the int value, 1 for checked and 0 otherwise. Saving, loading and validation share that value.
 * Submit output reads the checkbox itself and sends it as a boolean.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAreaRow extends CustomTableRow {

    private LinearLayout acknowledgeLinearLayout;
    private CheckBox acknowledgeCheckBox;
    private ImageView imageErrorImage;
    private FormItem currentFormItem;
    /**
     * 1 when acknowledged, 0 otherwise; saved under "checked" and required to be 1 by validateRow.
     */
    private int value = 0;

    public TextAreaRow(Context context) {
        super(context);
    }

    public TextAreaRow(Context context, String visibility) {
        super(context, visibility);
    }

    public void initialiseRow(Context context, FormItem _formItem) {

        this.currentFormItem = _formItem;

        LayoutInflater li = LayoutInflater.from(context);

        View view = li.inflate(R.layout.text_area_row, null, false);

        if (view != null) {
            WebView webView = (WebView) view.findViewById(R.id.webView);
            TextView rowTextView = (TextView) view.findViewById(R.id.rowTextView);
                // A default value containing "<!DOCTYPE html" is rendered as HTML in the WebView.
                // Anything else goes into the TextView with layout weight 2, and the WebView is
                // hidden. A null default_value throws here.
                if (!_formItem.default_value.contains("<!DOCTYPE html")) {
                rowTextView.setText(_formItem.default_value);
                rowTextView.setTag(_formItem.itemTag);
                rowTextView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2));
                webView.setVisibility(View.GONE);
            } else {
                rowTextView.setVisibility(View.GONE);
                String html = _formItem.default_value;
                // The base URL and history URL are both empty, and the content is loaded as UTF-8
                // HTML.
                webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

            }

            acknowledgeLinearLayout = (LinearLayout) view.findViewById(R.id.acknowledgeLinearLayout);
            acknowledgeCheckBox = (CheckBox) view.findViewById(R.id.acknowledgeCheckBox);
            acknowledgeCheckBox.setOnCheckedChangeListener(checkedChangeListener());

            imageErrorImage = (ImageView)view.findViewById(R.id.imageErrorImage);

            // The checkbox block is made visible only when the item's options ask for acceptance;
            // otherwise it keeps the visibility the layout gives it.
            if(_formItem.optionValues.accept) {
                acknowledgeLinearLayout.setVisibility(View.VISIBLE);
            }

            this.addView(view);
        }

    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener() {

        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {

                if (isChecked) {
                    value = 1;
                } else {
                    value = 0;
                }
                FormsActivity.setHasChanges(true);
            }
        };
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("value", acknowledgeCheckBox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public JSONObject getSaveValuesFromRow() {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("checked", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void setValueForRow(FormItemData _formItemData, String tag) {
        // A stored checked of 1 also makes the acknowledgement block visible, even when the item
        // does not ask for acceptance. If setChecked changes the box's state, the listener fires,
        // sets value again and marks the form as changed.
        if (_formItemData != null) {

            value = _formItemData.checked;

            if (value == 1) {
                acknowledgeLinearLayout.setVisibility(View.VISIBLE);
                acknowledgeCheckBox.setChecked(true);
            } else {
                acknowledgeCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void setValueForRowOnlineForm(Object values, String tag) {
        boolean acknowledgeValue = false;

        // Accepts a Boolean, or a String equal to "true" ignoring case. Any other type or text
        // counts as not acknowledged.
        if (values instanceof Boolean) {
            acknowledgeValue = (Boolean) values;
        }
        else if (values instanceof String) {
            acknowledgeValue = Boolean.valueOf(((String) values).equalsIgnoreCase("true"));
        }

        if (acknowledgeValue) {
            value = 1;
            acknowledgeLinearLayout.setVisibility(View.VISIBLE);
            acknowledgeCheckBox.setChecked(true);
        } else {
            value = 0;
            acknowledgeCheckBox.setChecked(false);
        }
    }

    @Override
    public boolean isRequired() {
        return this.currentFormItem.required;
    }

    /**
     * Fails whenever value is not 1, whatever isRequired returns. The error icon is shown on
     * failure and hidden on success.
     */
    @Override
    public boolean validateRow() {

        boolean validRow = true;

        //value == 0 means not accepted
        if(value != 1) {
            validRow = false;
        }

        if(!validRow) {
            imageErrorImage.setVisibility(View.VISIBLE);
        }
        else {
            imageErrorImage.setVisibility(View.GONE);
        }

        return validRow;
    }
}
