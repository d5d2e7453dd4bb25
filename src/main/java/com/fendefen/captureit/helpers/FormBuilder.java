/*
 * Turns a stored user form into the Android TableRows that display it, one per field, plus an
 * optional note about required fields. getListOfTableRows records the context and ids, then
 * addFieldsToForm loads the form, files its sorted condition groups, tags every field through
 * getFormItems, sorts the fields by order and builds the label and control for each field type.
 * While walking the fields it also turns each field's dependencies into Condition objects, which
 * are sorted and published by form id in a static map beside the condition trees. getFormItems
 * also refills the static SummarySetup.rowsByRef. These maps are static, so every builder shares
 * them and the last build of a form id wins.
 */
package com.fendefen.captureit.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.Condition;
import com.fendefen.captureit.classes.ConditionGroup;
import com.fendefen.captureit.classes.ConditionTree;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.RowRef;
import com.fendefen.captureit.classes.Subform;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.controls.AddressRow;
import com.fendefen.captureit.controls.AudioRow;
import com.fendefen.captureit.controls.CalculationRow;
import com.fendefen.captureit.controls.CheckGroupRow;
import com.fendefen.captureit.controls.ConfigurableGridRow;
import com.fendefen.captureit.controls.DateGroupRow;
import com.fendefen.captureit.controls.DateTimeRow;
import com.fendefen.captureit.controls.DocumentRow;
import com.fendefen.captureit.controls.DocumentUploadRow;
import com.fendefen.captureit.controls.EditTextRow;
import com.fendefen.captureit.controls.GridRow;
import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.LabelRow;
import com.fendefen.captureit.controls.LookupDropdownRow;
import com.fendefen.captureit.controls.MultiSelectGroupRow;
import com.fendefen.captureit.controls.NumericSummaryRow;
import com.fendefen.captureit.controls.RadioGroupRow;
import com.fendefen.captureit.controls.SelectGroupRow;
import com.fendefen.captureit.controls.SubFormRow;
import com.fendefen.captureit.controls.SubmitButtonRow;
import com.fendefen.captureit.controls.TextAreaRow;
import com.fendefen.captureit.controls.TextSummaryRow;
import com.fendefen.captureit.controls.TimeRow;
import com.fendefen.captureit.controls.VideoRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FormBuilder {
	/**
	 * Maps a form id to its ConditionTree list as sorted by createConditionalTree. A dependency's
	 * conditionGroupId is a position in this sorted list. Only a form that has condition groups
	 * writes an entry here.
	 */
	public static HashMap<Integer, ArrayList<ConditionTree>> conditionTreeDictionary = new HashMap<Integer, ArrayList<ConditionTree>>();
	/**
	 * Maps a form id to the sorted conditions collected from that form's field dependencies.
	 * getListOfTableRows writes the entry at the end of every build, replacing any earlier list
	 * for the same id.
	 */
	public static HashMap<Integer, ArrayList<Condition>> conditionDictionary = new HashMap<Integer, ArrayList<Condition>> ();
	/**
	 * Set by getListOfTableRows and used to create every view and to read colours and strings, so
	 * addFieldsToForm must not run before it is set.
	 */
	private Context context;
	/**
	 * Rows of the current build in display order; a fresh list is made on each getListOfTableRows
	 * call.
	 */
	private ArrayList<TableRow> listOfTableRows;
	/**
	 * Key for both static maps. It is set before addFieldsToForm runs so that
	 * createConditionalTree files the trees under the right id.
	 */
	private int currentFormId;
	/**
	 * Stamped on every field and handed to subform and document controls.
	 */
	private int currentFormRecordId;
	private String parentRef;
	/**
	 * Conditions of the form being built. addFieldsToForm replaces this with a new list, so the
	 * list one build stored in conditionDictionary is never refilled by a later build.
	 */
	public ArrayList<Condition> conditionArrayList = new ArrayList<Condition>();

	/**
	 * The steps must run in this order: addFieldsToForm fills both the rows and
	 * conditionArrayList, and only then is the condition list sorted and published. For example, a
	 * call with formId 12 leaves conditionDictionary.get(12) holding the conditions of form 12.
	 */
	public ArrayList<TableRow> getListOfTableRows(Context context, int formId, int formRecordId) {

		listOfTableRows = new ArrayList<TableRow>();
		this.context = context;
		this.currentFormId = formId;
		currentFormRecordId = formRecordId;
		this.addFieldsToForm(formId);
		this.createForm();
		// Condition must be comparable for this sort. The dictionary keeps this same list object,
		// so readers see the sorted order.
		Collections.sort(conditionArrayList);
		conditionDictionary.put(currentFormId, conditionArrayList);
		Collections.sort(this.conditionArrayList);
		return listOfTableRows;
	}

	private void createForm() {
	}

	/**
	 * Takes the ConditionTree held by each group, sorts the trees and files them under
	 * currentFormId, which must already be set. The index that matters later is the position after
	 * sorting, not in conditionsList: if the third group's tree sorts first, conditionGroupId 0
	 * selects it. An empty input files an empty list.
	 */
	public void createConditionalTree(ArrayList<ConditionGroup> conditionsList){
		ArrayList<ConditionTree> groupList = new ArrayList<ConditionTree>();

		for (int i = 0; i < conditionsList.size(); i++){
			ConditionGroup conditionGroupItem = conditionsList.get(i);
			groupList.add(conditionGroupItem.conditionGroup);
		}
		Collections.sort(groupList);

		conditionTreeDictionary.put(this.currentFormId, groupList);
	}

	/**
	 * Collects the form items into a list and assigns each its row tag
	 *
	 * @param keys the keys of the form items
	 * @param formItemsHash the hash mapping
	 * @param subform will return true if this is a subform
	 * @param itemTag the tag of the subform if it is a subform
     * @return formItems the list of form items
     */
	private ArrayList<FormItem> getFormItems(Set<Integer> keys, HashMap<Integer, FormItem> formItemsHash, Boolean subform, String itemTag){
		// The map is replaced with an empty one on every call, so it only holds the rows of the
		// form built most recently, including a subform built after its parent.
		ArrayList<FormItem> formItems = new ArrayList<>();
		SummarySetup.rowsByRef = new HashMap<>();

		// Keys arrive in HashMap iteration order, so the returned list is unsorted;
		// addFieldsToForm sorts it afterwards.
		for(Integer index : keys){
			RowRef rowRef = new RowRef();
			// rowsByRef is keyed by ref, so when two fields share a ref only the RowRef of the one
			// visited later remains.
			rowRef.setTableRef(formItemsHash.get(index).ref);

			// Subform fields get the form's tag with their key in brackets, so tag "site" and key
			// 3 give "site[3]". Top-level fields use the bare key, "3". The submit button added
			// with key -1 is tagged "-1".
			if (subform) {
				formItemsHash.get(index).itemTag = itemTag + "[" + index + "]";
			} else {
				formItemsHash.get(index).itemTag = String.valueOf(index);
			}

			rowRef.setFormRef(formItemsHash.get(index).ref);
			rowRef.setRowTag(formItemsHash.get(index).itemTag);
			formItems.add(formItemsHash.get(index));

			// register the row by its reference for summaries
			SummarySetup.rowsByRef.put(formItemsHash.get(index).ref, rowRef);
		}
		return formItems;
	}

	/**
	 * Builds every row for formID in a fixed order: file the condition trees, tag the fields, sort
	 * them, then one pass that both collects conditions and creates rows, and finally the optional
	 * required-fields note. The suppressed warnings come from the deprecated getColor and
	 * Html.fromHtml overloads.
	 */
	@SuppressWarnings("deprecation")
	private void addFieldsToForm(Integer formID) {
		boolean addRequiredExplanation = false;
		UserForm thisFormData = MyApplication.getCurrentUser().getForm(formID);
		HashMap<Integer, FormItem> formItemsList = thisFormData.getForm_fields();  /*list of form elements */

		// Trees must be filed before the field loop, because dependencies with a group id look
		// them up by formID. When the form has no groups, nothing is filed for it.
		if (thisFormData.conditionGroups != null) {
			this.createConditionalTree(thisFormData.conditionGroups);
		}

		boolean subform;
		// A nonzero parent id marks a subform. That changes the tag format and dependency ids, and
		// it skips the automatic submit button and the required-fields note.
		if (thisFormData.getForm_parent_id() != 0) {
			subform = true;
		} else {
			subform = false;
		}

		// Prefix for subform row tags and dependency ids; a top-level form does not use it.
		String itemTag = thisFormData.getTag();
		if (!subform) {
			// check if form has a submit Button
			boolean hasSubmit = false;
			// Scans all fields for an existing submitButton so that a top-level form never gets a
			// second one.
			for (Iterator<Map.Entry<Integer, FormItem>> it = formItemsList.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Integer, FormItem> pair = it.next();
				FormItem formItem = pair.getValue();
				if (formItem.type.equals("submitButton")) {
					hasSubmit = true;
				}
			}

			// if form does not have a submit button
			// then add one
			if (!hasSubmit) {
				// The added button uses order Integer.MAX_VALUE so it sorts after every field with
				// a smaller order. It is stored under key -1 directly in the form's field map.
				FormItem formItem = new FormItem();
				formItem.type = "submitButton";
				formItem.order = Integer.MAX_VALUE;
				formItemsList.put(-1, formItem);
			}
		}

		/* Set Layout Params for the table Layout */
		LayoutParams tableRowParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

		// Width 0 with weight 1 lets a control take the width the label leaves. This single
		// LayoutParams object is given to most controls, so changing it later would change all of
		// them.
		tableRowParams.setMargins(0, 20, 0, 20);
		

		// The key set also includes the -1 submit button when one was just added.
		Set<Integer> keyList = formItemsList.keySet();

		// Get the form items with their row tags
		ArrayList<FormItem> formItems = this.getFormItems(keyList, formItemsList, subform, itemTag);

		// Sort items by their order
		Collections.sort(formItems, new OrderComparator());

		// Starts empty for each build and gains one Condition per dependency across all fields.
		this.conditionArrayList = new ArrayList<>();
		// Fields are visited in ascending order. Each one yields exactly one TableRow; a type that
		// matches no case below gets a row holding only its label.
		for (FormItem currentFormItem : formItems) {
			TextView labelTextView;
			boolean labelNeeded = true;

			currentFormItem.setFormRecordID(this.currentFormRecordId);
			// Each field is also appended to the application-wide collection of input labels.
			MyApplication.getFormInputLabels().add(currentFormItem);

			// Only this loop checks conditional for null. The per-type loops further down iterate
			// it directly, so those field types expect a list, which may be empty.
			if (currentFormItem.conditional != null){
				for ( Dependency dep: currentFormItem.conditional) {
					// Dependencies are changed in place on the FormItem. The per-type grouping
					// below reads the rewritten controlId, so this loop must run first.
					dep.formID = this.currentFormId;
					// Inside a subform, a bare control id is scoped the same way as the row tags
					// from getFormItems: tag "site" and id "4" become "site[4]". An id that
					// already has a bracket is left alone, so a dependency seen again is not
					// prefixed twice. With an empty tag the id stays as it is.
					if (subform && !dep.controlId.contains("[")) {
						if (!itemTag.equals("")) {
							dep.controlId = itemTag + "[" + dep.controlId + "]";
						}
						else {
							dep.controlId = String.valueOf(dep.controlId);
						}
					}
					// stateTest defaults to the text of the state; a non-null contains value
					// replaces it.
					Condition condition = new Condition(dep.condition.type, dep.condition.state);
					condition.stateTest = String.valueOf(condition.state);
					if (dep.condition.contains != null){
						condition.stateTest = dep.condition.contains;
					}

					// pass the dependency's update list to its condition group
					if (dep.conditionGroupId != -1){
						// A group id of -1 means the dependency belongs to no group. Otherwise it
						// indexes the sorted list createConditionalTree filed for this form, and
						// that tree takes the dependency's value as its update list. A later
						// dependency with the same group id overwrites it.
						ArrayList<ConditionTree> conditionTreeList = FormBuilder.conditionTreeDictionary.get(formID);
						ConditionTree conditionTree = conditionTreeList.get(dep.conditionGroupId);
						conditionTree.updateList = dep.value;
					}
					condition.value = dep.condition.value;
					// controlTag is the tag of the field that owns the dependency, not of the
					// control named by controlId.
					condition.controlTag = currentFormItem.itemTag;
					condition.conditionId = dep.conditionId;
					this.conditionArrayList.add(condition);

				}
			}

			// Every field's row starts full width, centred and transparent; the cases below only
			// add children and tags.
			TableRow currentFormTableRow = new TableRow(context);
			currentFormTableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			currentFormTableRow.setGravity(Gravity.CENTER);
			currentFormTableRow.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));

			// Form labels, submit buttons and subforms supply their own text and get no leading
			// label. Only form labels get the grey background.
			if (currentFormItem.type.equals("formLabel") || currentFormItem.type.equals("submitButton") || currentFormItem.type.equals("subform")) {
				labelNeeded = false;
				if (currentFormItem.type.equals("formLabel")){
					currentFormTableRow.setBackgroundColor(this.context.getResources().getColor(R.color.grey_row_background));
				}
			}
			
			if (labelNeeded) {
				labelTextView = new TextView(context);
				// Label width is held between 250 and 400 pixels so controls line up across rows.
				labelTextView.setMinimumWidth(250);
				labelTextView.setMaxWidth(400);
				// add an asterisk to the end of the label if it is a required input
				if (currentFormItem.required) {
					// Required labels have the asterisk string appended and switch on the note row
					// added after the loop. They do not get the caret conversion used below.
					labelTextView.setText(Html.fromHtml(currentFormItem.label + context.getString(R.string.asterix)));
					addRequiredExplanation = true;
				} else {
					// Text between carets becomes small superscript before HTML parsing, so "Area
					// m^2^" turns into "Area m<sup><small>2</small></sup>". The lazy match pairs
					// carets from left to right.
					labelTextView.setText(Html.fromHtml(currentFormItem.label.replaceAll("\\^(.*?)\\^", "<sup><small>$1</small></sup>")));
				}

				LayoutParams labelTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				labelTextViewParams.setMargins(5, 50, 25, 50);
				labelTextView.setLayoutParams(labelTextViewParams);
				labelTextView.setTextColor(context.getResources().getColor(R.color.black));

				currentFormTableRow.addView(labelTextView);
			}
			
			// Each case builds the control for the type, sets its layout and tags both the control
			// and its TableRow with the field's itemTag, so a search by tag finds either one.
			// formId is set only where a case assigns it.
			switch (currentFormItem.type) {
				case "image":
				case "additionalPhoto":
					// The three flags given to ImageRow.initialiseRow tell this type apart from
					// the other ImageRow cases below, each of which passes a different
					// combination.
					ImageRow imageRow = new ImageRow(this.context, currentFormItem.defaultVisibility);
					imageRow.initialiseRow(context, currentFormItem, false, false, false);
					imageRow.setLayoutParams(tableRowParams);
					imageRow.setTag(currentFormItem.itemTag);
					imageRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(imageRow);
					break;

				case "textarea":

					EditTextRow textArea = new EditTextRow((this.context), currentFormItem.defaultVisibility);
					textArea.initialiseRow(context, currentFormItem, false, false, false);
					textArea.setLayoutParams(tableRowParams);
					textArea.setTag(currentFormItem.itemTag);
					textArea.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(textArea);
					break;

				case "numeric":

					// Numeric field
					EditTextRow numeric = new EditTextRow((this.context), currentFormItem.defaultVisibility);
					// Numeric and currency pass the same flags; input, password and textarea each
					// pass their own set.
					numeric.initialiseRow(context, currentFormItem, true, false, true);
					numeric.setLayoutParams(tableRowParams);
					numeric.setTag(currentFormItem.itemTag);

					// Groups dependencies by controlId: two on "site[4]" and one on "7" give
					// {"site[4]": [d1, d2], "7": [d3]}. The same pattern is repeated for every
					// type that reacts to conditions.
					for (Dependency dep: currentFormItem.conditional){
						if (numeric.conditions.containsKey(dep.controlId)){
							numeric.conditions.get(dep.controlId).add(dep);
						} else {
							numeric.conditions.put(dep.controlId, new ArrayList<Dependency>());
							numeric.conditions.get(dep.controlId).add(dep);
						}
					}

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(numeric);
					break;

				case "currency":

					// Currency field
					EditTextRow currency = new EditTextRow((this.context), currentFormItem.defaultVisibility);
					currency.initialiseRow(context, currentFormItem, true, false, true);
					currency.setLayoutParams(tableRowParams);
					currency.setTag(currentFormItem.itemTag);

					for (Dependency dep: currentFormItem.conditional){
						if (currency.conditions.containsKey(dep.controlId)){
							currency.conditions.get(dep.controlId).add(dep);
						} else {
							currency.conditions.put(dep.controlId, new ArrayList<Dependency>());
							currency.conditions.get(dep.controlId).add(dep);
						}
					}

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(currency);
					break;

				case "address":
					
					AddressRow addressRow = new AddressRow(this.context, currentFormItem.defaultVisibility);
					addressRow.initialiseRow(context, currentFormItem);
					addressRow.setLayoutParams(tableRowParams);
					addressRow.setTag(currentFormItem.itemTag);
					addressRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(addressRow);
					
					break;

				case "selectGroup":

					// Create associated child options
					String[] selectionItems = new String[currentFormItem.child.size()+1];
					// Slot 0 holds the placeholder, so child k sits at position k+1. Children A
					// and B give ["Please Select...", "A", "B"].
					selectionItems[0] = "Please Select...";
					int childItemsSize = currentFormItem.child.size();
					for (int item = 0; item < childItemsSize; item++) {
						selectionItems[item+1] = currentFormItem.child.get(item).label;
					}
					
					SelectGroupRow selectGroupRow = new SelectGroupRow((this.context), currentFormItem.defaultVisibility);
					selectGroupRow.initialiseRow(context, selectionItems, currentFormItem.required);
					selectGroupRow.setTag(currentFormItem.itemTag);
					selectGroupRow.formId = formID;

					for (Dependency dep: currentFormItem.conditional){
						if (selectGroupRow.conditions.containsKey(dep.controlId)){
							selectGroupRow.conditions.get(dep.controlId).add(dep);
						} else {
							selectGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							selectGroupRow.conditions.get(dep.controlId).add(dep);
						}
					}

					// Select rows get their own weighted params rather than the shared ones with
					// 20-pixel margins.
					LayoutParams spinnerParams = new LayoutParams(0,LayoutParams.WRAP_CONTENT, 1.0f);
					selectGroupRow.setLayoutParams(spinnerParams);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(selectGroupRow);
					
					break;

				case "checkGroup":

					CheckGroupRow checkGroupRow = new CheckGroupRow(this.context, currentFormItem.defaultVisibility);
					// Check groups are set up from the field's default value alone.
					checkGroupRow.initialiseRow(context, currentFormItem.default_value);

					LayoutParams switchParams = new LayoutParams(0,LayoutParams.WRAP_CONTENT, 1.0f);
					switchParams.setMargins(0, 0, 0, 0);
					checkGroupRow.setLayoutParams(switchParams);
					checkGroupRow.setTag(currentFormItem.itemTag);
					checkGroupRow.formId = formID;

					for (Dependency dep: currentFormItem.conditional){
						if (checkGroupRow.conditions.containsKey(dep.controlId)){
							checkGroupRow.conditions.get(dep.controlId).add(dep);
						} else {
							checkGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							checkGroupRow.conditions.get(dep.controlId).add(dep);
						}
					}
					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(checkGroupRow);
					break;

				case "advancedDrawing":
				case "editableImage":

					ImageRow editableImageRow = new ImageRow(this.context, currentFormItem.defaultVisibility);
					editableImageRow.initialiseRow(context, currentFormItem, true, false, false);
					editableImageRow.setLayoutParams(tableRowParams);
					editableImageRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(editableImageRow);

					break;

				case "sketch":

					ImageRow sketchRow = new ImageRow(this.context, currentFormItem.defaultVisibility);
					sketchRow.initialiseRow(context, currentFormItem, false, false, true);
					sketchRow.setLayoutParams(tableRowParams);
					sketchRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(sketchRow);

					break;

				case "configurableGrid":
					ConfigurableGridRow configurableGridRow = new ConfigurableGridRow(this.context, currentFormItem.defaultVisibility);
					configurableGridRow.initialiseRow(context, currentFormItem);
					configurableGridRow.setLayoutParams(tableRowParams);
					configurableGridRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(configurableGridRow);
					break;

				case "grid":
					GridRow gridRow = new GridRow(this.context, currentFormItem.defaultVisibility);
					gridRow.initialiseRow(context, currentFormItem);
					gridRow.setLayoutParams(tableRowParams);
					gridRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(gridRow);
					break;

				case "calculator":

					CalculationRow calculationRow = new CalculationRow(this.context, currentFormItem.defaultVisibility);
					calculationRow.initialiseRow(context, currentFormItem);
					calculationRow.setLayoutParams(tableRowParams);
					calculationRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(calculationRow);
					break;

				case "subform":

					Subform subformData = new Subform();
					subformData.formLabel = currentFormItem.label;
					// For a subform field, default_value must hold the child form's id as digits;
					// otherwise Integer.parseInt throws NumberFormatException and the whole build
					// stops. The child shares the parent's record id.
					subformData.formId = Integer.parseInt(currentFormItem.default_value);
					subformData.formRecordId = this.currentFormRecordId;
					subformData.itemTag = currentFormItem.itemTag;
					subformData.order = currentFormItem.order;
					subformData.ref = currentFormItem.ref;

					SubFormRow subFormRow = new SubFormRow(this.context, subformData, currentFormItem.defaultVisibility);
					subFormRow.setLayoutParams(tableRowParams);
					subFormRow.setTag(currentFormItem.itemTag);
					subFormRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(subFormRow);

					break;

				case "summarytext":

					TextSummaryRow textSummaryRow = new TextSummaryRow(this.context, currentFormItem.defaultVisibility);
					textSummaryRow.initialiseRow(context, currentFormItem);
					textSummaryRow.setLayoutParams(tableRowParams);
					textSummaryRow.setTag(currentFormItem.itemTag);
					for (Dependency dep: currentFormItem.conditional) {
						if (textSummaryRow.conditions.containsKey(dep.controlId)) {
							textSummaryRow.conditions.get(dep.controlId).add(dep);
						} else {
							textSummaryRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							textSummaryRow.conditions.get(dep.controlId).add(dep);
						}
					}
					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(textSummaryRow);
					break;

				case "summarynumeric":

					NumericSummaryRow numericSummaryRow = new NumericSummaryRow(this.context, currentFormItem.defaultVisibility);
					numericSummaryRow.initialiseRow(context, currentFormItem);
					numericSummaryRow.setLayoutParams(tableRowParams);
					numericSummaryRow.setTag(currentFormItem.itemTag);

					for (Dependency dep: currentFormItem.conditional) {
						if (numericSummaryRow.conditions.containsKey(dep.controlId)) {
							numericSummaryRow.conditions.get(dep.controlId).add(dep);
						} else {
							numericSummaryRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							numericSummaryRow.conditions.get(dep.controlId).add(dep);
						}
					}
					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(numericSummaryRow);
					break;

				case "radioGroup":

					RadioGroupRow radioGroupRow = new RadioGroupRow(this.context, currentFormItem.defaultVisibility);
					radioGroupRow.initialiseRow(context, currentFormItem);
					radioGroupRow.setLayoutParams(tableRowParams);
					radioGroupRow.setTag(currentFormItem.itemTag);
					radioGroupRow.formId = formID;

					for (Dependency dep: currentFormItem.conditional){
						if (radioGroupRow.conditions.containsKey(dep.controlId)){
							radioGroupRow.conditions.get(dep.controlId).add(dep);
						} else {
							radioGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							radioGroupRow.conditions.get(dep.controlId).add(dep);
						}
					}
					// Radio groups keep the full dependency list as well as the map grouped by
					// control id.
					radioGroupRow.dependencyList = currentFormItem.conditional;
					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(radioGroupRow);
					break;

				case "docusign":

					ImageRow docusignRow = new ImageRow(this.context, currentFormItem.defaultVisibility);
					docusignRow.initialiseRow(context, currentFormItem, false, true, false);
					docusignRow.setLayoutParams(tableRowParams);
					docusignRow.setTag(currentFormItem.itemTag);
					docusignRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(docusignRow);

					break;

				case "password":

					EditTextRow passwordRow = new EditTextRow((this.context), currentFormItem.defaultVisibility);
					passwordRow.initialiseRow(context, currentFormItem, true, true, false);
					passwordRow.setLayoutParams(tableRowParams);
					passwordRow.setTag(currentFormItem.itemTag);
					passwordRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(passwordRow);

					break;

				case "input":

					// Here we create edit text input type field
					EditTextRow editTextRow = new EditTextRow((this.context), currentFormItem.defaultVisibility);
					editTextRow.initialiseRow(context, currentFormItem, true, false, false);
					editTextRow.setLayoutParams(tableRowParams);
					editTextRow.setTag(currentFormItem.itemTag);
					editTextRow.formId = formID;

					for (Dependency dep : currentFormItem.conditional) {
						if (editTextRow.conditions.containsKey(dep.controlId)) {
							editTextRow.conditions.get(dep.controlId).add(dep);
						} else {
							editTextRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							editTextRow.conditions.get(dep.controlId).add(dep);
						}
					}
					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(editTextRow);

					break;

				case "submitButton":

					// Here we create the form SUBMIT button
					SubmitButtonRow submitButtonRow = new SubmitButtonRow(this.context);
					// The view placed in the table row is the one returned by setUpRow.
					SubmitButtonRow submitTableRow = submitButtonRow.setUpRow(context);
					submitTableRow.setLayoutParams(tableRowParams);
					submitButtonRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(submitTableRow);

					break;

				case "formLabel":

					// here we create a label row
					LabelRow labelRow = new LabelRow((this.context), currentFormItem.defaultVisibility);
					labelRow.setTag(currentFormItem.itemTag);

					// The title is a bold, centred TextView tagged "Label". It is added before the
					// LabelRow in the same table row.
					TextView textView = new TextView(this.context);
					textView.setText(currentFormItem.label);
					textView.setTextColor(this.context.getResources().getColor(R.color.black));
					textView.setTypeface(null, Typeface.BOLD);
					textView.setGravity(Gravity.CENTER);
					textView.setTag("Label");

					LayoutParams textViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
					textViewParams.setMargins(15, 15, 15, 15);
					textViewParams.gravity = Gravity.CENTER;
					textView.setLayoutParams(textViewParams);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(textView);
					currentFormTableRow.addView(labelRow);

					break;

				case "datetime":

					DateTimeRow dateTimeRow = new DateTimeRow((this.context), currentFormItem.defaultVisibility);
					// Date and time rows take only the read-only flag, not the whole field.
					dateTimeRow.initialiseRow(context, currentFormItem.isReadOnly);
					dateTimeRow.setLayoutParams(tableRowParams);
					dateTimeRow.setTag(currentFormItem.itemTag);
					dateTimeRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(dateTimeRow);

					break;

				case "time":

					TimeRow timeRow = new TimeRow((this.context), currentFormItem.defaultVisibility);
					timeRow.initialiseRow(context, currentFormItem.isReadOnly);
					timeRow.formId = formID;
					timeRow.setLayoutParams(tableRowParams);
					timeRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(timeRow);

					break;

				case "dateGroup":

					DateGroupRow dateGroupRow = new DateGroupRow((this.context), currentFormItem.defaultVisibility);
					dateGroupRow.initialiseRow(context, currentFormItem.isReadOnly);
					dateGroupRow.setLayoutParams(tableRowParams);
					dateGroupRow.setTag(currentFormItem.itemTag);
					dateGroupRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(dateGroupRow);

					break;

				case "video":

					VideoRow videoRow = new VideoRow((this.context), currentFormItem.defaultVisibility);
					videoRow.initialiseRow(context, currentFormItem);
					videoRow.setLayoutParams(tableRowParams);
					videoRow.setTag(currentFormItem.itemTag);
					videoRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(videoRow);

					break;

				case "audio":

					AudioRow audioRow = new AudioRow((this.context), currentFormItem.defaultVisibility);
					audioRow.initialiseRow(context, currentFormItem);
					audioRow.setLayoutParams(tableRowParams);
					audioRow.setTag(currentFormItem.itemTag);
					audioRow.formId = formID;

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(audioRow);

					break;

				case "lookupDropdown":

					LookupDropdownRow lookupDropdownRow = new LookupDropdownRow((this.context), currentFormItem.defaultVisibility);
					lookupDropdownRow.initialiseRow(context, currentFormItem);
					lookupDropdownRow.setTag(currentFormItem.itemTag);
					// Lookup dropdowns use their own weighted params and are given no formId.
					LayoutParams lookupParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
					lookupDropdownRow.setLayoutParams(lookupParams);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(lookupDropdownRow);

					break;

				case "displaytext":

					TextAreaRow displayTextAreaRow = new TextAreaRow((this.context), currentFormItem.defaultVisibility);
					displayTextAreaRow.initialiseRow(context, currentFormItem);
					displayTextAreaRow.setLayoutParams(tableRowParams);
					displayTextAreaRow.setTag(currentFormItem.itemTag);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(displayTextAreaRow);

					break;

				case "multiSelectGroup":
					// Unlike selectGroup, no placeholder is added, so child k sits at index k.
					String[] multiSelectItems = new String[currentFormItem.child.size()];

					int childrenSize = currentFormItem.child.size();
					for (int item = 0; item < childrenSize; item++) {
						multiSelectItems[item] = currentFormItem.child.get(item).label;
					}

					MultiSelectGroupRow multiSelectGroupRow = new MultiSelectGroupRow((this.context), currentFormItem.defaultVisibility);
					multiSelectGroupRow.initialiseRow(context, multiSelectItems, currentFormItem.required);
					multiSelectGroupRow.setTag(currentFormItem.itemTag);

					// The height is fixed in pixels: 400 on tablets and 800 otherwise.
					if (MyApplication.isTablet(context)) {
						LayoutParams multiSelectParams = new LayoutParams(0, 400, 1.0f);
						multiSelectGroupRow.setLayoutParams(multiSelectParams);
					} else {
						LayoutParams multiSelectParams = new LayoutParams(0, 800, 1.0f);
						multiSelectGroupRow.setLayoutParams(multiSelectParams);
					}

					for (Dependency dep : currentFormItem.conditional) {
						if (multiSelectGroupRow.conditions.containsKey(dep.controlId)) {
							multiSelectGroupRow.conditions.get(dep.controlId).add(dep);
						} else {
							multiSelectGroupRow.conditions.put(dep.controlId, new ArrayList<Dependency>());
							multiSelectGroupRow.conditions.get(dep.controlId).add(dep);
						}
					}

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(multiSelectGroupRow);

					break;
					
				case "document":
					DocumentRow documentRow = new DocumentRow ((this.context), currentFormItem.defaultVisibility);
					// Document rows receive both the form id and the record id; the upload case
					// below gets only the form id.
					documentRow.initialiseRow(context, currentFormItem, this.currentFormId, this.currentFormRecordId);
					documentRow.setTag(currentFormItem.itemTag);
					documentRow.setLayoutParams(tableRowParams);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(documentRow);

					break;
					
				case "documentupload":
					DocumentUploadRow documentUploadRow = new DocumentUploadRow((this.context), currentFormItem.defaultVisibility);
					documentUploadRow.initialiseRow(context, currentFormItem, this.currentFormId);
					documentUploadRow.setTag(currentFormItem.itemTag);
					documentUploadRow.setLayoutParams(tableRowParams);

					currentFormTableRow.setTag(currentFormItem.itemTag);
					currentFormTableRow.addView(documentUploadRow);

					break;
			}

			// A hidden row stays in listOfTableRows but, with GONE, takes no layout space.
			if (currentFormItem.defaultVisibility.equals("Hide")) {
				currentFormTableRow.setVisibility(View.GONE);
			}

			this.listOfTableRows.add(currentFormTableRow);
		}
		// Only top-level forms with at least one required field get the note. It is added after
		// the loop, so it follows every field row, including the submit button.
		if (addRequiredExplanation && !subform){

			TableRow requiredTableRow = new TableRow(context);
			requiredTableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			requiredTableRow.setGravity(Gravity.CENTER);
			requiredTableRow.setBackgroundColor(this.context.getResources().getColor(R.color.grey_row_background));

			TextView requiredTextView = new TextView(this.context);
			requiredTextView.setText(Html.fromHtml(context.getString(R.string.required_fields_row_text)));
			requiredTextView.setTextColor(this.context.getResources().getColor(R.color.black));
			requiredTextView.setTypeface(null, Typeface.BOLD);
			requiredTextView.setGravity(Gravity.CENTER);

			LayoutParams textViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textViewParams.setMargins(0, 20, 0, 20);
			textViewParams.gravity = Gravity.CENTER;
			requiredTextView.setLayoutParams(textViewParams);

			requiredTableRow.addView(requiredTextView);
			this.listOfTableRows.add(requiredTableRow);
		}
	}

	/**
	 * Sorts ascending through Integer.compareTo, and a null order throws. Collections.sort is
	 * stable, so fields with equal orders keep the HashMap key order they had from getFormItems.
	 */
	public class OrderComparator implements Comparator<FormItem> {
		public int compare(FormItem left, FormItem right) {
			return left.order.compareTo(right.order);
		}
	}

}
