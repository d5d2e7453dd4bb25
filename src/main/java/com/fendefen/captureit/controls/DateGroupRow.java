/*
 * A form row that shows one date as day/month/year text, starts on today's date and, unless
 * read-only, opens a date picker when the text is tapped. The TextView text is the row's only
 * state. The picker reads it to preset itself and writes the chosen date back. The submit, save
 * and summary getters split and reformat it, and the two setValue methods rebuild it from saved
 * (day-month-year) or online (month/day/year) strings. setWatcher recomputes registered summary
 * formulas on every text change and flags the form as changed. initialiseRow creates dateTextView,
 * so it must run before any other method.
 */
package com.fendefen.captureit.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateGroupRow extends CustomTableRow
{
	/**
	 * Holds the date as day/month/year separated by '/'; every reader splits on '/' and expects
	 * exactly that order with three parts.
	 */
	private TextView dateTextView;
	
	public DateGroupRow(Context context, String visibility) 
	{
	    super(context, visibility);
	}
	
	public DateGroupRow(Context context)
	{
	    super(context);
	}
	
	public void initialiseRow(Context context, boolean isReadOnly)
	{
		LayoutInflater vi = LayoutInflater.from(context);
		View view = vi.inflate(R.layout.date_group_row, null, false);
		
		if(view != null)
		{
			//Current Date
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, so +1 gives the displayed 1-12 month; March comes back as
			// 2 and is shown as "03".
			int currentMonth = cal.get(Calendar.MONTH) + 1;
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);
			
			dateTextView = (TextView) view.findViewById(R.id.dateTextView);
			if(!isReadOnly)
			{
				dateTextView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						TextView textView = (TextView) v;
						String date = textView.getText().toString();
						
						// The placeholder or empty text falls back to today; any other text must
						// split into three integer parts, or parseInt throws inside the click
						// handler.
						if(date.equals("Not set") || date.equals(""))
						{
							Calendar cal = Calendar.getInstance();
							int year = cal.get(Calendar.YEAR); 
							// showPickerDialog expects a 1-based month
							int month = cal.get(Calendar.MONTH) + 1; 
							int day = cal.get(Calendar.DAY_OF_MONTH); 
							
							showPickerDialog(year, month, day);
						}else
						{
							String[] dateSeperated = dateTextView.getText().toString().split("/");
							int day = Integer.parseInt(dateSeperated[0]);
							int month = Integer.parseInt(dateSeperated[1]);
							int year = Integer.parseInt(dateSeperated[2]);
							
							
							showPickerDialog(year, month, day);
						}
					}
				});
			}
			dateTextView.setText(formatForString(currentDay) + "/" + formatForString(currentMonth) + "/" + currentYear);
			
			this.addView(view);
		}
	}
	
	/**
	 * Left-pads one-digit values to two characters: 7 gives "07", while 12 stays "12".
	 */
	private String formatForString(int number)
	{
		if(number < 10)
		{
			return "0" + String.valueOf(number);
		}else
		{
			return String.valueOf(number);
		}
	}
	
	/**
	 * month is 1-based here and converted to the DatePicker's 0-based month by the updateDate call
	 * below.
	 */
	private void showPickerDialog(int year, int month, int day)
	{
		View view = View.inflate(getContext(), R.layout.picker_dialog, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker.setIs24HourView(true);
		
		// The shared picker_dialog layout holds both pickers; this row only ever shows the date
		// one.
		timePicker.setVisibility(View.GONE);
		datePicker.setVisibility(View.VISIBLE);
		
		datePicker.updateDate(year, month - 1, day);
			
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.DarkPopUpTheme);
		alert.setTitle("Select a Date");
		alert.setView(view);
		alert.setPositiveButton("Select",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				FormsActivity.setHasChanges(true);
				
				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				
				int year =  datePicker.getYear();
				String dayString = String.valueOf(day);
				if(day < 10)
					dayString = "0" + String.valueOf(day);
				
				String monthString = "";
				// DatePicker months are 0-based, so values below 9 (January to September) get a
				// leading zero after the +1: 8 becomes "09" and 9 becomes "10".
				if(month < 9)
				{
					monthString = "0" + String.valueOf(month + 1);
				}else
				{
					monthString = String.valueOf(month + 1);
				}
				
				String date = dayString + "/" + monthString + "/" + String.valueOf(year);
				dateTextView.setText(date);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		AlertDialog settingsDialog = alert.create();
		settingsDialog.show();
		// Window sizing is applied after show(), so the dialog wraps its content instead of the
		// theme's default width.
		settingsDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT); 
	}
	
	/**
	 * A SummaryInfo is stored only for a non-empty formula, but each call attaches another
	 * watcher. Each text change then reruns every summary held by this row (numeric or text
	 * according to its flag), and afterTextChanged marks the form as having unsaved changes.
	 */
	@Override
	public void setWatcher(String _formula, String _ref, boolean isNumeric)
	{
		if(!_formula.equals(""))
		{
			SummaryInfo summaryInfo = new SummaryInfo();
			summaryInfo.isNumeric = isNumeric;
			summaryInfo.formula = _formula;
			summaryInfo.ref = _ref;
			this.getSummaryInfos().add(summaryInfo);
		}
		dateTextView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				for(SummaryInfo summaryInfo : getSummaryInfos())
				{
					if(summaryInfo.isNumeric)
					{
						SummarySetup.setNumericSummary(summaryInfo.ref, summaryInfo.formula);
					}else
					{
						SummarySetup.setTextSummary(summaryInfo.ref, summaryInfo.formula);
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				FormsActivity.setHasChanges(true);
			}
		});
	}
	
	
	/**
	 * Returns the displayed text unchanged, including any zero padding.
	 */
	public String getDateForSummary()
	{
		return dateTextView.getText().toString();
	}
	
	/**
	 * Reorders to month/day/year, and parseInt drops the padding: "05/03/2024" becomes "3/5/2024".
	 */
	private String getDateString()
	{
		String[] dateSeperated = dateTextView.getText().toString().split("/");
		int day = Integer.parseInt(dateSeperated[0]);
		int month = Integer.parseInt(dateSeperated[1]);
		int year = Integer.parseInt(dateSeperated[2]);
		
		// FORMAT M/d/yyyy
		return month + "/" + day + "/" + String.valueOf(year);
	}
	
	@Override
	public JSONObject getSubmitValuesFromRow()
	{
		JSONObject jsonObject =  new JSONObject();
		try 
		{
			jsonObject.put("value" , getDateString() );
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Saves the displayed parts joined with '-', keeping their padding: "05/03/2024" becomes
	 * "05-03-2024". This is the form setValueForRow splits back apart.
	 */
	@Override
	public JSONObject getSaveValuesFromRow()
	{
		JSONObject jsonObject =  new JSONObject();
		try 
		{
        	String[] dateSeperated = dateTextView.getText().toString().split("/");
	        String day = dateSeperated[0];
	        String month = dateSeperated[1];
	        String year = dateSeperated[2];
	        
			jsonObject.put("date", day + "-" + month + "-" + year);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Any failure, such as a null date or fewer than three dash-separated parts, is caught and
	 * printed, and the row keeps its current text.
	 */
	@Override
	public void setValueForRow(FormItemData formItemData, String tag)
	{
		try
		{
			if(formItemData != null)
			{
				String date = formItemData.date;
				
				
				// An empty saved date leaves today's default in place.
				if(!date.equals(""))
				{
					String[] dateSeperated = date.split("-");
					String day = dateSeperated[0];
					String month = dateSeperated[1];
					String year = dateSeperated[2];
					
					dateTextView.setText(day + "/" + month + "/" + year);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Values that are not Strings are ignored. A string without three '/' parts throws here,
	 * because this method catches nothing.
	 */
	@Override
	public void setValueForRowOnlineForm(Object values, String tag) 
	{
		if(values instanceof String)
		{
			String date = (String) values;
			//MM/dd/yyyy
			
			
			if(!date.equals(""))
			{
				String[] dateSeperated = date.split("/");
				// Online dates put the month first, so parts 0 and 1 are swapped to rebuild the
				// day/month/year display.
				String day = dateSeperated[1];
				String month = dateSeperated[0];
				String year = dateSeperated[2];
				
				dateTextView.setText(day + "/" + month + "/" + year);
			}
		}
	}
	
}
