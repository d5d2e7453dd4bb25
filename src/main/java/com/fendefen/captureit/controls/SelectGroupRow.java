/*
 * Builds a form row with a drop-down whose first entry is a placeholder and keeps the chosen
 * entry's text in value, which is empty while the placeholder is chosen. initialiseRow must run
 * first to create the spinner, its adapter, the listener and the error image; required comes from
 * its argument rather than from a form item. checkDependencies maps value back to its adapter
 * position and compares it, less the placeholder, with each condition's state. setWatcher replaces
 * the listener with one that also recomputes summaries. Stored or online values are applied by
 * looking up the entry's position.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupRow extends CustomTableRow {

	private Spinner spinner;

	/**
	 * Position 0 of this adapter holds the placeholder entry.
	 */
	public ArrayAdapter<String> spinnerArrayAdapter;

	/**
	 * Text of the chosen entry; it is empty while the placeholder or nothing has been chosen.
	 */
	private String value = "";
	
	private ImageView selectErrorImage;

	private boolean required;

	public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();

	public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<String, ArrayList<Dependency>>();

	public SelectGroupRow(Context context) {
		super(context);
	}

	public SelectGroupRow(Context context, String visibility) {
		super(context, visibility);
	}

	/**
	 * spinnerItems must start with the placeholder entry, since the listeners and
	 * checkDependencies treat position 0 as no choice.
	 */
	public void initialiseRow(Context context, String[] spinnerItems, boolean required) {

		this.required = required;
		LayoutInflater inflater = LayoutInflater.from(context);
		
		View view = inflater.inflate(R.layout.select_group_row, null, false);
		
		if (view != null) {
			spinner = (Spinner) view.findViewById(R.id.spinner);

			spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerItems);

			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(spinnerArrayAdapter);

			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
					if(spinner.getSelectedItem() != null){
						// Choosing the placeholder at position 0 clears value, so validateRow then
						// fails.
						if(position > 0){
							value = spinner.getSelectedItem().toString();
						}else{
							value = "";
						}
						checkDependencies();
					}
					FormsActivity.setHasChanges(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			}); 
			
			selectErrorImage = (ImageView) view.findViewById(R.id.selectErrorImage);
			
			addView(view);
		}
		
		
	}

	@Override
	public void setWatcher(final String _formula, final String _ref, final boolean isNumeric) {

		if (!_formula.equals("")) {
			SummaryInfo info = new SummaryInfo();
			info.isNumeric = isNumeric;
			info.formula = _formula;
			info.ref = _ref;
			getSummaryInfos().add(info);
		}

		// A spinner holds a single listener, so this replaces the one from initialiseRow. Here
		// picking the placeholder does not clear value but reselects the position of the current
		// value.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				if(spinner.getSelectedItem() != null){
					if(position > 0){
						value = spinner.getSelectedItem().toString();
					}else{
						// For example, if value is "Blue" at position 2, picking the placeholder
						// moves the spinner back to position 2.
						spinner.setSelection(spinnerArrayAdapter.getPosition(value));
					}
					checkDependencies();
				}
				FormsActivity.setHasChanges(true);
				for ( SummaryInfo info: getSummaryInfos() ){
					if (info.isNumeric){
						SummarySetup.setNumericSummary(info.ref, info.formula);
					}else{
						SummarySetup.setTextSummary(info.ref, info.formula);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	@Override
	public void checkDependencies() {
		final Iterator<Map.Entry<String, ArrayList<Dependency>>> it = conditions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<Dependency>> pairs = it.next();
			dependencyList = pairs.getValue();

			if(dependencyList != null) {
				boolean reset = true;
				for (Dependency depend : dependencyList) {
					if(depend.conditionGroupId != -1){
						FormsActivity.UpdateRowForConditionGroup(depend.conditionGroupId, depend.action, depend.controlId, depend.formID);
						reset = false;
					}
					else{
						// Adapter position 0 is the placeholder entry, so states are offset by one
						if (depend.condition.type.equals("<>")) {
							// With the items placeholder, Red and Blue and the value "Blue",
							// getPosition gives 2, so an EQUALS entry with state 1 fires. With an
							// empty value, getPosition gives -1, which matches no EQUALS entry
							// with a state of 0 or above and fires every such "<>" entry.
							if (spinnerArrayAdapter.getPosition(value) != depend.condition.state + 1) {
								FormsActivity.UpdateRow(depend.action, depend.controlId, depend.value);
								reset = false;
							}
						}
						else if (depend.condition.type.equals("EQUALS")) {
							if (spinnerArrayAdapter.getPosition(value) == depend.condition.state + 1) {
								FormsActivity.UpdateRow(depend.action, depend.controlId, depend.value);
								reset = false;
							}
						}
					}
				}

				if(reset) {
					FormsActivity.ResetRow(pairs.getKey());
				}
			}
		}

	}

	@Override
	public String getState() {
		// ArrayAdapter uses the position as the item id, so this gives the child index: "-1" for
		// the placeholder and "0" for the first real entry.
		return String.valueOf(spinner.getSelectedItemId() - 1);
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
			// Saved under "selectGroup", the field that setValueForRow reads back; submission uses
			// "value" instead.
			jsonObject.put("selectGroup", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void setValueForRow(FormItemData formItemData, String formItemTag) {
		if(formItemData != null){
			value = formItemData.selectGroup;
			// Moves the spinner to the entry whose text equals value; the selection listener then
			// reacts to that position.
			spinner.setSelection(spinnerArrayAdapter.getPosition(value));
		}
	}

	@Override
	public void setValueForRowOnlineForm(Object object, String formItemTag) {
		if (object instanceof String) {
			// Only String objects are applied; any other object is ignored.
			value = (String) object;
			spinner.setSelection(spinnerArrayAdapter.getPosition(value));
		}
	}

	@Override
	public boolean isRequired() {
		// Set from initialiseRow's argument.
		return required;
	}

	@Override
	public boolean validateRow() {
		boolean valid = false;
		// Only a non-empty value passes, so a row left on the placeholder fails and shows the
		// error image.
		if(!value.equals("")) {
			valid = true;
		}else{
			valid = false;
		}
		if(!valid) {
			selectErrorImage.setVisibility(VISIBLE);
		} else {
			selectErrorImage.setVisibility(GONE);
		}
		return valid;
	}

}
