/*
 * Builds a form row holding one numeric text field whose input is cut to at most
 * currentFormItem.rule decimal places, checked against an optional regular expression and mirrored
 * into the value field. initialiseRow must run first: it inflates the layout, sets rowEditText and
 * attaches the watcher that the other methods rely on. Each edit marks the form as changed and
 * runs checkDependencies, which forwards the condition-group dependencies to FormsActivity.
 * setWatcher adds summary formulas that are recomputed on each keystroke, and the save and submit
 * methods return the text as JSON.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.helpers.AESEncryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericSummaryRow extends CustomTableRow {

	public EditText rowEditText;

	/**
	 * Mirror of the field's text, kept current by the first watcher. It stays empty until a
	 * default or an edit arrives, and getState, validateRow and getSaveValuesFromRow read it
	 * rather than the view.
	 */
	public String value = "";

	/**
	 * Stays null, so any input counts as valid, until isValid compiles the item's
	 * inputValidationType. Once set, it is reused even if inputValidation later reads false.
	 */
	private Pattern sPattern = null;

	public FormItem currentFormItem;

	public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();

	/**
	 * Each key maps to a list of dependencies; checkDependencies walks every list in this map.
	 */
	public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<String, ArrayList<Dependency>>();


	public NumericSummaryRow(Context context, String visibility) {
		super(context, visibility);
	}

	public void initialiseRow(Context context, FormItem formItem) {

		currentFormItem = formItem;
		// Forces two decimal places on this row whatever the form item held before. The truncating
		// watcher reads this number.
		currentFormItem.rule = 2;
		LayoutInflater inflator = LayoutInflater.from(context);
		View view = inflator.inflate(R.layout.edit_text_row, null, false);

		if (view != null) {
			rowEditText = (EditText) view.findViewById(R.id.rowEditText);
			rowEditText.setHint(formItem.default_value);
			rowEditText.setTag(formItem.itemTag);
			rowEditText.setFocusable(false);

			if (formItem.default_value != null) {
				rowEditText.setText(formItem.default_value);
				// The watcher below is not attached yet, so value takes the default here.
				value = formItem.default_value;
			}
		}

		// This gives a keyboard with digits, a decimal point and a minus sign.
		rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		rowEditText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2.0f));

		rowEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Truncate the decimal part to the number of places allowed by the rule
				String str = s.toString();
				String strFirst = "";
				String strSecond = "";
				// With rule 2, typing "12.345" splits into "12" and "345"; three digits exceed
				// two, so the text becomes "12.34". With rule 0, "12.5" becomes "12." and then
				// "12". A trailing point such as "12." splits into one part only, leaves strSecond
				// empty and is kept.
				if(str.contains(".")){
					if(str.split("\\.").length > 0){
						strFirst = str.split("\\.")[0];
						if(str.split("\\.").length > 1){
							strSecond = str.split("\\.")[1];
						}
					}
					if((strSecond.length() > 0) && (strSecond.length() > currentFormItem.rule)){
						if(strSecond.length() > 0){
							str = strFirst + "." + strSecond.substring(0, currentFormItem.rule);
						}
						else{
							str = strFirst;
						}
						if(currentFormItem.rule==0){
							str = str.replace(".", "");
						}
						// setText re-enters this watcher with the shorter text, which no longer
						// exceeds the rule and is left alone.
						rowEditText.setText(str);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FormsActivity.setHasChanges(true);

				value = s.toString();
				// Empty text clears any error, so this watcher never flags an empty field;
				// validateRow reports that case as a required field.
				if(value.length()  > 0) {

					if (!isValid(s)) {
						rowEditText.setError("Invalid format");
					} else {
						rowEditText.setError(null);
					}

				}
				else {
					rowEditText.setError(null);
				}

				checkDependencies();
			}
		});

		addView(view);

	}


	/**
	 * Returns the item's summary string unchanged; this class does not parse it.
	 */
	public String getVariables() {
		return currentFormItem.summary;
	}

	@Override
	public void setWatcher(final String _formula,final String _ref,final boolean isNumeric) {
		// An empty formula registers no summary but still attaches the watcher below, so edits
		// keep marking changes and checking dependencies.
		if (!_formula.equals("")) {
			SummaryInfo info = new SummaryInfo();
			info.isNumeric = isNumeric;
			info.formula = _formula;
			info.ref = _ref;
			getSummaryInfos().add(info);
		}

		// EditText keeps every watcher it is given, so this one runs alongside the truncating
		// watcher and each edit checks dependencies twice. Each further setWatcher call adds
		// another watcher that walks all stored summaries again.
		rowEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Summaries are recomputed in onTextChanged, which runs before the first watcher's
				// afterTextChanged updates value.
				for ( SummaryInfo info: getSummaryInfos() ){
					if (info.isNumeric){
						SummarySetup.setNumericSummary(info.ref, info.formula);
					}else{
						SummarySetup.setTextSummary(info.ref, info.formula);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				FormsActivity.setHasChanges(true);

				checkDependencies();

			}

		});
	}

	@Override
	public void checkDependencies(){
		// Only dependencies with a condition group are acted on. Entries whose conditionGroupId is
		// -1 are skipped, no row is ever reset here, and dependencyList is left holding the last
		// list visited.
		final Iterator<Map.Entry<String, ArrayList<Dependency>>> it = conditions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<Dependency>> pairs = it.next();
			dependencyList = pairs.getValue();

			if(dependencyList != null){

				for(Dependency depend : dependencyList){
					if(depend.conditionGroupId != -1){
						FormsActivity.UpdateRowForConditionGroup(depend.conditionGroupId, depend.action, depend.controlId, depend.formID);
					}
				}
			}



		}
	}


	private boolean isValid(CharSequence text) {

		// The pattern is compiled anew on each call while inputValidation is true. matches() needs
		// the whole text to fit, so with the pattern \d+ the text "12.5" fails.
		if(currentFormItem.inputValidation) {
			sPattern = Pattern.compile(currentFormItem.inputValidationType);
		}

		Boolean valid = true;

		if(sPattern != null) {
			valid = sPattern.matcher(text).matches();
		}

		return valid;
	}


	@Override
	public JSONObject getSubmitValuesFromRow() {
		JSONObject jsonObject = new JSONObject();
		// Reads the view rather than the field and stores the escaped text back into value, so
		// getState and getSaveValuesFromRow see the escaped form afterwards. A newline becomes a
		// backslash plus n, and a double quote gains a leading backslash.
		value = rowEditText.getText().toString();

		value = value.replace("\n", "\\n");
		value = value.replace("\"", "\\\"");

		try {

			// isSecured is false for this row, so the plain value is put under "value". Any
			// exception is printed, and the object is returned without the key.
			if(isSecured() && (!value.equals(""))) {
				AESEncryption aesCrypt	= new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
				jsonObject.put("value", aesCrypt.encrypt(value));
			}else{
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
			// Uses the stored value without re-reading the view and puts it under "text", unlike
			// the "value" key used for submission.
			if(isSecured() && (!value.equals(""))) {
				AESEncryption aesCrypt	= new AESEncryption(currentFormItem.formId, Integer.parseInt(currentFormItem.itemTag));
				jsonObject.put("text" , aesCrypt.encrypt(value));
			}else{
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
	public boolean isRequired() {
		return currentFormItem.required;
	}

	@Override
	public boolean validateRow() {

		boolean valid = false;
		// Only emptiness is checked, not the validation pattern, so text flagged "Invalid format"
		// still passes.
		if(!value.equals("")) {
			valid = true;
		}else{
			valid = false;
		}
		if(!valid) {
			rowEditText.setError("Required Field");
		} else {
			rowEditText.setError(null);
		}
		return valid;
	}

	@Override
	public boolean isSecured() {
		// Always false here, which sends the save and submit methods down their unencrypted
		// branch.
		return false;
	}

}
