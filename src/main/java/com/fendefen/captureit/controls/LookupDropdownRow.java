/*
 * Shows a dropdown of the form item's child labels, with a placeholder first, and three info
 * fields that follow the selection. The selection listener sets value to the chosen label, or ""
 * for the placeholder, fills the info fields from info_values and marks the form changed. Submit
 * puts value under "value", save puts it under "selectGroup", and both restore methods select the
 * matching entry again. setWatcher swaps in a listener that also recalculates summaries, and
 * getResultsForSummary hands those summaries the value and info texts.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupDropdownRow extends CustomTableRow {

  private FormItem currentFormItem;

  private Spinner lookupSpinner;

  private TextView info1TextView;
  private TextView info2TextView;
  private TextView info3TextView;

  /**
   * Label of the current choice, or "" when the placeholder or nothing is selected; validation and
   * all output read this field.
   */
  private String value = "";

  private ImageView selectErrorImage;

  private ArrayAdapter<String> spinnerArrayAdapter;

  public LookupDropdownRow(Context context) {
    super(context);
  }

  public LookupDropdownRow(Context context, String visibility) {
    super(context, visibility);
  }

  public void initialiseRow(Context context, FormItem currentFormItem) {
    this.currentFormItem = currentFormItem;

    // inflate xml layout
    View view = LayoutInflater.from(context).inflate(R.layout.lookup_dropdown_row, null, false);

    if (view != null) {
      spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getSelectionItems());
      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      lookupSpinner = (Spinner) view.findViewById(R.id.lookupSpinner);

      lookupSpinner.setAdapter(spinnerArrayAdapter);

      lookupSpinner.setOnItemSelectedListener(onItemSelectedListener());

      selectErrorImage = (ImageView) view.findViewById(R.id.selectErrorImage);

      info1TextView = (TextView) view.findViewById(R.id.info1TextView);
      info2TextView = (TextView) view.findViewById(R.id.info2TextView);
      info3TextView = (TextView) view.findViewById(R.id.info3TextView);

      addView(view);
    }
  }

  private String[] getSelectionItems() {
    // One more slot than there are children for the placeholder. For example, 3 children give 4
    // entries, and child i sits at position i+1.
    String[] selectionItems = new String[currentFormItem.child.size() + 1];

    selectionItems[0] = "Please Select...";

    int childItemsSize = currentFormItem.child.size();

    for (int item = 0; item < childItemsSize; item++) {
      selectionItems[item + 1] = currentFormItem.child.get(item).label;
    }

    return selectionItems;
  }

  private void populateInfoTextViews(int selection) {
    if (selection > 0) {
      // Position 1 maps to info_values index 0, since the placeholder shifts every entry by one.
      // This assumes info_values follows the same order as child.
      FormItem.LookupOption lookupOption = currentFormItem.optionValues.info_values.get(selection - 1);

      if (lookupOption != null) {
        info1TextView.setText(lookupOption.info1);
        info2TextView.setText(lookupOption.info2);
        info3TextView.setText(lookupOption.info3);
      }
    } else {
      // The placeholder clears all three info fields.
      info1TextView.setText("");
      info2TextView.setText("");
      info3TextView.setText("");
    }
  }

  /**
   * Records a summary formula when one is given, then replaces the selection listener set in
   * initialiseRow. The replacement also recalculates every recorded summary on each selection.
   */
  @Override
  public void setWatcher(String formula, final String ref, final boolean isNumeric) {
    // An empty formula records no summary, but the listener below is still replaced.
    if(!formula.equals("")) {
      SummaryInfo summaryInfo = new SummaryInfo();
      summaryInfo.isNumeric = isNumeric;
      summaryInfo.formula = formula;
      summaryInfo.ref = ref;

      getSummaryInfos().add(summaryInfo);
    }

    lookupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (lookupSpinner.getSelectedItem() != null) {
          // position 0 is the "Please Select..." placeholder
          if (position > 0) {
            value = lookupSpinner.getSelectedItem().toString();
          } else {
            value = "";
          }

          populateInfoTextViews(position);
          FormsActivity.setHasChanges(true);
        }

        for(SummaryInfo summaryInfo : getSummaryInfos()) {
          if(summaryInfo.isNumeric){
            SummarySetup.setNumericSummary(summaryInfo.ref, summaryInfo.formula);
          } else{
            SummarySetup.setTextSummary(summaryInfo.ref, summaryInfo.formula);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  public String getResultsForSummary() {
    // Joins the value and the three info texts with "/". For example, "Red" with infos "a", "b"
    // and "" gives "Red/a/b/", and no selection with cleared infos gives "///".
    return value + "/" + info1TextView.getText().toString() + "/" +  info2TextView.getText().toString() + "/" +  info3TextView.getText().toString();
  }

  private AdapterView.OnItemSelectedListener onItemSelectedListener() {
    return new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (lookupSpinner.getSelectedItem() != null) {
          if (position > 0) {
            value = lookupSpinner.getSelectedItem().toString();
          } else {
            value = "";
          }

          populateInfoTextViews(position);

          FormsActivity.setHasChanges(true);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    };
  }

  @Override
  public JSONObject getSubmitValuesFromRow() {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("value", value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  @Override
  public JSONObject getSaveValuesFromRow() {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("selectGroup", value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  @Override
  public void setValueForRow(FormItemData formItemData, String tag) {
    if (formItemData != null) {
      value = formItemData.selectGroup;

      // Selects the entry whose label equals the saved value; the selection listener then fills
      // the info fields from that position.
      lookupSpinner.setSelection(spinnerArrayAdapter.getPosition(value));
    }
  }

  @Override
  public void setValueForRowOnlineForm(Object values, String tag) {
    // Only a String is applied; any other type leaves the row unchanged.
    if (values instanceof String) {
      value = (String) values;

      lookupSpinner.setSelection(spinnerArrayAdapter.getPosition(value));
    }
  }

  @Override
  public boolean isRequired() {
    return currentFormItem.required;
  }

  @Override
  public boolean validateRow() {
    boolean validRow;

    // A row is valid only when a real entry is chosen. This does not check isRequired.
    if (!value.equals("")) {
      validRow = true;
    } else {
      validRow = false;
    }

    // Shows the error icon when invalid and hides it again once a value is chosen.
    if (!validRow) {
      selectErrorImage.setVisibility(View.VISIBLE);
    } else {
      selectErrorImage.setVisibility(View.GONE);
    }

    return validRow;
  }

}
