/*
 * Shows a sub-form's bold label with an expand button, and can fill an inner table with the
 * sub-form's own rows. The constructor inflates the layout, tags this row with the sub-form's item
 * tag, and wires the button to start a save task on the forms activity for this sub-form's id.
 * initialiseRow builds the child rows through FormBuilder and puts a one-pixel grey line after
 * each. It fills their values from the current user's saved item data when that exists, otherwise
 * from the current online form JSON. The save data for this row records only whether it is shown.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.Subform;
import com.fendefen.captureit.helpers.FormBuilder;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubFormRow extends CustomTableRow {

	public Subform subformData;
	private FormBuilder formBuilder;
	public boolean firstRun;
	private View view;
	private ImageView expandCollapseSubform;
	private TableLayout formViewLayout;
	
	public SubFormRow(Context context, Subform _subformData, String visibility) {
		super(context, visibility);
		
		this.setTag(_subformData.itemTag);
		this.firstRun = true;
		this.subformData = _subformData;
		
		this.formBuilder = new FormBuilder();
		
		LayoutInflater li = LayoutInflater.from(context);
		view = li.inflate(R.layout.sub_form_row, null, false);
		
		TextView subFormTextView = (TextView)view.findViewById(R.id.subFormTextView);
		subFormTextView.setText(subformData.formLabel);
		subFormTextView.setTypeface(null, Typeface.BOLD);
		
		expandCollapseSubform = (ImageView)view.findViewById(R.id.expandCollapseSubform);
		
		formViewLayout = (TableLayout)view.findViewById(R.id.formViewLayout);
		
		expandCollapseSubform.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                 // The click does not expand anything locally. It executes a save task in
                 // navigation mode with this sub-form's form id and false as the last argument.
                 FormsActivity.getInstance().new SaveFormAsyncTask(FormsActivity.NAVIGATION, 
                		 subformData.formId,
                		 false).execute();
            }

        });
		
		this.addView(view);
	}
	
	@Override
	public JSONObject getSaveValuesFromRow()
	{
		JSONObject jsonObject = new JSONObject();
		
		try {

			// isShown is true only when this view and all its ancestors are visible and attached
			// to a window, so "visible" reflects what is on screen.
			boolean isExpanded = this.isShown();
			
			jsonObject.put("visible", isExpanded);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		
		return jsonObject;
	}
	
	/**
	 * Each call appends FormBuilder's rows to formViewLayout without clearing it first.
	 */
	public void initialiseRow(Context context)
	{
		expandCollapseSubform.requestFocus();
		
		if(view!=null)
		{
			ArrayList<TableRow> data = this.formBuilder.getListOfTableRows(context, 
					subformData.formId,
					subformData.dbFormID);
			
			for (TableRow row : data)
			{
				formViewLayout.addView(row);
				
				// Divider: a full-width view one pixel high in dark grey (51, 51, 51), added after
				// every child row.
				View v = new View(context);
				v.setLayoutParams(new TableRow.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    1));

				v.setBackgroundColor(Color.rgb(51, 51, 51));
				formViewLayout.addView(v);
				
				// Set values for rows
				if (MyApplication.getCurrentUser().getFormItemData() != null) {
				
					// Only children that are CustomTableRow receive values, and label rows and
					// nested sub-form rows are skipped. Data is looked up by the tag of the row
					// FormBuilder returned. A stored item is applied only when its empty field is
					// the empty string.
					for (int i = 0; i < row.getChildCount(); i ++) {
						
						if (row.getChildAt(i) instanceof CustomTableRow) {
							CustomTableRow rowAt = (CustomTableRow)row.getChildAt(i);
	
							if (rowAt != null && !(rowAt instanceof LabelRow) && !(rowAt instanceof SubFormRow)) {
								if (MyApplication.getCurrentUser().getFormItemData().get(row.getTag()) != null)
								{
									if (MyApplication.getCurrentUser().getFormItemData().get(row.getTag()).empty.equals("")){
								        rowAt.setValueForRow(MyApplication.getCurrentUser().getFormItemData().get(row.getTag()), (String)row.getTag());
									}
								}
								else {
									
									// When the full tag has no stored data, the lookup falls back
									// to the last bracketed segment. For example, "a[b][c]" takes
									// the substring after the last "[" to get "c]", then drops "]"
									// to get "c". A tag with only "]" just loses its brackets.
									// setValueForRow still receives the full tag.
									String rowTag = (String)row.getTag();
									
									if (rowTag.contains("["))
							        {
						        		int lastBrace = rowTag.lastIndexOf("[");
						        		rowTag = rowTag.substring(lastBrace + 1);
						        		rowTag = rowTag.replace("]", "");
							        }
						        	else if (rowTag.contains("]"))
						        	{
						        		rowTag = rowTag.replace("]", "");
						        	}
						        	
						        	if (MyApplication.getCurrentUser().getFormItemData().get(rowTag) != null && MyApplication.getCurrentUser().getFormItemData().get(rowTag).empty.equals("")) {
							        	rowAt.setValueForRow(MyApplication.getCurrentUser().getFormItemData().get(rowTag), (String)row.getTag());
						        	}	
								}
							}
						}
					}
				}
				else if (MyApplication.getCurrentFormOnlineJson().names() != null) {
					
					for (int i = 0; i < row.getChildCount(); i ++) {
						if (row.getChildAt(i) instanceof CustomTableRow) {
							CustomTableRow rowAt = (CustomTableRow)row.getChildAt(i);
							if (rowAt != null)
							{
								try {
									rowAt.setValueForRowOnlineForm(MyApplication.getCurrentFormOnlineJson().get((String)row.getTag()), (String)row.getTag());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
}
