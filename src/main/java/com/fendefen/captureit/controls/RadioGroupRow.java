/*
 * Builds a form row with one radio button per child item and keeps the label of the checked button
 * in value. Each button's id is set to its child index, so getCheckedRadioButtonId doubles as the
 * selected index that getState reports and that checkDependencies compares with condition states.
 * initialiseRow must run before the other methods: it creates the group, attaches the listener,
 * applies any default through setValueForRow and sets the error image. setWatcher swaps in a
 * listener that also recomputes summaries. Stored or online values are applied by matching labels.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupRow extends CustomTableRow {

	/**
	 * The inflated layout; the listeners look buttons up in it by the checked id.
	 */
	private View view;

	private ImageView radioErrorImage;

	private RadioGroup radioGroup;

	/**
	 * Label of the checked button, any label passed to setValueForRow, or "defaultEmpty" after
	 * setDefault. Empty means nothing has been chosen.
	 */
	private String value = "";

	private FormItem currentFormItem;

	public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();

	/**
	 * Each key names a row that checkDependencies resets when none of the key's dependencies
	 * applies.
	 */
	public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<String, ArrayList<Dependency>>();


	public RadioGroupRow(Context context) {
		super(context);
	}

	public RadioGroupRow(Context context, String visibility) {
		super(context, visibility);
	}

	public void initialiseRow(Context context, FormItem formItem) {

		currentFormItem = formItem;
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.radio_group_row, null, false);

		if (view != null) {
			// With no child items, nothing is added: radioGroup, radioErrorImage and the row view
			// all stay unset.
			if (currentFormItem.child.size() > 0) {
				radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
				radioGroup.setVisibility(View.VISIBLE);
				for (int i = 0; i < currentFormItem.child.size(); i++) {
					FormItem.ChildItem child = currentFormItem.child.get(i);

					RadioButton radioButton = new RadioButton(context);
					radioButton.setTextColor(Color.BLACK);
					radioButton.setText(child.label);
					// Ids equal child indices, so the first button has id 0 and an unchecked group
					// reports -1.
					radioButton.setId(i);

					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(20, 15, 20, 15);
					params.gravity= Gravity.CENTER_VERTICAL;

					radioButton.setLayoutParams(params);
					radioGroup.addView(radioButton);
				}
				

				radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int id) {
						// Looks the button up by the checked id. When the check is cleared the id
						// is -1, no button is found, and value keeps its previous label.
						RadioButton button = (RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId());
						if(button != null){
							if(button.getText() != null) {
								value = button.getText().toString();
							}
						}

						FormsActivity.setHasChanges(true);

						checkDependencies();
					}
				});

				// default_value must not be null here. The listener is already attached, so
				// checking the default fires it: value is set, the form is marked changed and
				// dependencies are evaluated, all before the error image and view are added.
				if (!formItem.default_value.equals("")) {
					FormItemData fidata = new FormItemData();
					fidata.radio = formItem.default_value;
					setValueForRow(fidata, null);
				}

				radioErrorImage = (ImageView) view.findViewById(R.id.radioErrorImage);
				addView(view);
			}
		}



	}

	@Override
	public void setWatcher(final String _formula,final String _ref,final boolean isNumeric) {

		if (!_formula.equals("")) {
			SummaryInfo info = new SummaryInfo();
			info.isNumeric = isNumeric;
			info.formula = _formula;
			info.ref = _ref;
			getSummaryInfos().add(info);
		}

		// A RadioGroup holds a single listener, so this replaces the one from initialiseRow and
		// has to repeat its value update and dependency check. Summaries are recomputed after
		// value is updated. A row with no child items has no radio group to watch.
		if (radioGroup == null) {
			return;
		}
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				FormsActivity.setHasChanges(true);
				RadioButton button = (RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId());
				if(button != null){
					if(button.getText() != null) {
						value =button.getText().toString();
					}
				}

				checkDependencies();

				for (SummaryInfo info : getSummaryInfos()) {
					if (info.isNumeric) {
						SummarySetup.setNumericSummary(info.ref, info.formula);
					} else {
						SummarySetup.setTextSummary(info.ref, info.formula);
					}
				}
			}
		});

	}

	@Override
	public void checkDependencies() {
		// For each key, any condition-group entry or any met condition updates rows and cancels
		// the reset; if none fires, the keyed row is reset. For example, an EQUALS entry with
		// state 1 fires when the second button (id 1) is checked, and with the first button
		// checked nothing fires and ResetRow runs. A "<>" entry fires whenever nothing is checked,
		// because -1 differs from any non-negative state.
		final Iterator<Map.Entry<String, ArrayList<Dependency>>> it = conditions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<Dependency>> pairs = it.next();
			dependencyList = pairs.getValue();

			if(dependencyList != null) {
				boolean reset = true;
				for (Dependency depend : dependencyList) {
					if (depend.conditionGroupId != -1) {
						FormsActivity.UpdateRowForConditionGroup(depend.conditionGroupId, depend.action, depend.controlId, depend.formID);
						reset = false;
					}
					else{
						if (depend.condition.type.equals("<>")) {
							if (radioGroup.getCheckedRadioButtonId() != depend.condition.state) {
								FormsActivity.UpdateRow(depend.action, depend.controlId, depend.value);
								reset = false;
							}
						}
						else if (depend.condition.type.equals("EQUALS")) {
							if (radioGroup.getCheckedRadioButtonId() == depend.condition.state) {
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
	public void setDefault(){
		// A non-empty marker, so validateRow passes afterwards. Dependencies are judged by the
		// checked button id, not by this text.
		value = "defaultEmpty";
		checkDependencies();
	}


	@Override
	public String getState() {
		// Gives the checked child index as text, or "-1" when nothing is checked.
		return String.valueOf(radioGroup.getCheckedRadioButtonId());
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
			// Saved under "radio", the same field that setValueForRow reads back from
			// FormItemData; submission uses "value" instead.
			jsonObject.put("radio", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void setValueForRow(FormItemData formItemData, String formItemTag) {
		if(formItemData != null){
			// value takes the stored label even when no button carries it, and in that case the
			// group is left unchanged. When a matching button is not yet checked, setChecked fires
			// the listener, which checks dependencies. When it is already checked no event fires,
			// so dependencies are checked directly.
			value = formItemData.radio;
			if(radioGroup != null){
				for (int j = 0; j < radioGroup.getChildCount(); j++) {
					RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
					if(radioButton != null){
						if(radioButton.getText() != null) {
							if (radioButton.getText().toString().equals(value)) {

								if (radioButton.getId() != radioGroup.getCheckedRadioButtonId()) {
									radioButton.setChecked(true);
								}
								else {
									checkDependencies();
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setValueForRowOnlineForm(Object object, String formItemTag) {
		// Only a String is applied; other objects leave value and the group unchanged. Matching
		// follows setValueForRow.
		if (object instanceof String) {
			value = (String) object;
			if(radioGroup != null){
				for (int j = 0; j < radioGroup.getChildCount(); j++) {
					RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
					if(radioButton != null){
						if(radioButton.getText() != null) {
							if (radioButton.getText().toString().equals(value)) {

								if (radioButton.getId() != radioGroup.getCheckedRadioButtonId()) {
									radioButton.setChecked(true);
								}
								else {
									checkDependencies();
								}
								break;
							}
						}
					}
				}
			}
		}

	}

	@Override
	public boolean validateRow() {
		boolean valid = false;
		// Passes on any non-empty value, including the "defaultEmpty" marker.
		if(!value.equals("")) {
			valid = true;
		}else{
			valid = false;
		}
		if(!valid) {
			radioErrorImage.setVisibility(VISIBLE);
		} else {
			radioErrorImage.setVisibility(GONE);
		}
		return valid;
	}

	@Override
	public boolean isRequired() {
		return currentFormItem.required;
	}

}
