/*
 * A form row that shows a date and time as "day/month/year hour:minute" text, defaulting to now.
 * Unless read-only, a tap opens a dialog that holds both a date picker and a time picker. The
 * neutral button toggles between the two pickers by swapping its own click listener between
 * timeListener and dateListener. Those listeners reach the dialog through the shared dialog field,
 * which showPickerDialog sets. As in the date-only row, the TextView text is the single state: it
 * is parsed for the pickers, reformatted for submit and save, rebuilt by the setValue methods, and
 * watched for summary recalculation.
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

public class DateTimeRow extends CustomTableRow
{
	private TextView dateTextView;
	/**
	 * The dialog most recently built by showPickerDialog; the toggle listeners read it, so it must
	 * be assigned before the neutral button can be pressed.
	 */
	private AlertDialog dialog;
	
	public DateTimeRow(Context context, String visibility) 
	{
	    super(context, visibility);
	}
	
	public DateTimeRow(Context context)
	{
	    super(context);
	}
	
	public void initialiseRow(Context context, boolean isReadOnly)
	{
		
		LayoutInflater vi = LayoutInflater.from(context);
		View view = vi.inflate(R.layout.date_time_row, null, false);
		
		if(view != null)
		{
			//Current Date
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			// Kept 0-based here; the +1 is added when the text is built below.
			int currentMonth = cal.get(Calendar.MONTH);
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			
			dateTextView = (TextView) view.findViewById(R.id.dateTextView);
			if(!isReadOnly)
			{
				dateTextView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						showPickerDialog();
					}
				});
			}
			// The hour is not padded but the minute is: 9:05 on 5 March 2024 gives "05/03/2024
			// 9:05".
			dateTextView.setText(formatForString(currentDay) + "/" + formatForString(currentMonth + 1) + "/" + currentYear + " " 
					+ (currentHour) + ":" + formatForString(currentMinute));
			
			this.addView(view);
		}
	}
	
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
	 * Parses the current text by splitting on the space, then on '/' and ':'. Text lacking a date
	 * part, a time part, or three date fields makes the parsing throw before the dialog is built.
	 */
	private void showPickerDialog()
	{
		
		
		String[] dateAndTime = dateTextView.getText().toString().split(" ");
		
		String[] dateSeperated = dateAndTime[0].split("/");
		int day = Integer.parseInt(dateSeperated[0]);
		int month = Integer.parseInt(dateSeperated[1]);
		int year = Integer.parseInt(dateSeperated[2]);
		
		String[] timeSeperated = dateAndTime[1].split(":");
		
		int hour = Integer.parseInt(timeSeperated[0]);
		int minute = Integer.parseInt(timeSeperated[1]);
		
		
		View view = View.inflate(getContext(), R.layout.picker_dialog, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Text months are 1-based; DatePicker expects 0-based.
		datePicker.updateDate(year, month - 1, day);
			
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.DarkPopUpTheme);
		alert.setTitle("Select a Date");
		alert.setView(view);
		alert.setPositiveButton("Select",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				FormsActivity.setHasChanges(true);
				// The hour stays unpadded and the minute is padded to two digits (7 gives "07"),
				// matching the initial text format.
				String hour = String.valueOf(timePicker.getCurrentHour());
				String minute = String.valueOf(timePicker.getCurrentMinute());
				if(Integer.parseInt(minute) < 10)
					minute = "0" + minute;

				
				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				
				int year =  datePicker.getYear();
				String dayString = String.valueOf(day);
				if(day < 10)
					dayString = "0" + String.valueOf(day);
				
				String monthString = "";
				// A 0-based month below 9 means January to September, which get a leading zero
				// after the +1.
				if(month < 9)
				{
					monthString = "0" + String.valueOf(month + 1);
				}else
				{
					monthString = String.valueOf(month + 1);
				}
				
				String date = dayString + "/" + monthString + "/" + String.valueOf(year);
				dateTextView.setText(date + " " + hour + ":" + minute);
			}
		});
		
		// Real handler is attached after show() so the dialog stays open when toggling
		alert.setNeutralButton("Time",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		dialog = alert.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Time");
		// The first press switches to the time picker. Later presses alternate because each
		// listener installs the other.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(timeListener(datePicker, timePicker));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT); 
	}
	
	/**
	 * Hides the date picker, shows the time picker, retitles the dialog and rebinds the neutral
	 * button to dateListener. A fresh listener is created on every toggle, but each one captures
	 * the same two pickers. A hidden picker therefore keeps its value, and Select reads both
	 * pickers whichever one is visible.
	 */
	private View.OnClickListener timeListener(final DatePicker datePicker, final TimePicker timePicker)
	{
		return new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Date");
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(dateListener(datePicker, timePicker));
				dialog.setTitle("Select a Time");
				datePicker.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);
			}
		};
	}
	
	/**
	 * The mirror of timeListener: it brings back the date picker and rebinds the neutral button to
	 * the time view.
	 */
	private View.OnClickListener dateListener(final DatePicker datePicker, final TimePicker timePicker)
	{
		return new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Time");
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(timeListener(datePicker, timePicker));
				dialog.setTitle("Select a Date");
				datePicker.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.GONE);
			}
		};
	}
	

	/**
	 * Stores a SummaryInfo only for a non-empty formula, yet adds a new watcher on every call.
	 * Each text change reruns all of this row's summaries and flags unsaved changes.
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
	
	public String getDateForSummary()
	{
		return dateTextView.getText().toString();
	}

	
	/**
	 * Drops padding through parseInt and appends zero seconds: "05/03/2024 9:05" becomes "3/5/2024
	 * 9:5:00".
	 */
	private String getDateString()
	{
		String[] dateAndTime = dateTextView.getText().toString().split(" ");
		
		String[] dateSeperated = dateAndTime[0].split("/");
		int day = Integer.parseInt(dateSeperated[0]);
		int month = Integer.parseInt(dateSeperated[1]);
		int year = Integer.parseInt(dateSeperated[2]);
		
		String[] timeSeperated = dateAndTime[1].split(":");
		
		int hour = Integer.parseInt(timeSeperated[0]);
		int minute = Integer.parseInt(timeSeperated[1]);
		
		// FORMAT M/d/yyyy H:m:ss
		return month + "/" + day + "/" + year + " " + hour + ":" + minute + ":00";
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
	 * Only the slashes are replaced: "05/03/2024 9:05" is saved as "05-03-2024 9:05".
	 * setValueForRow can then split it on the space, '-' and ':'.
	 */
	@Override
	 public JSONObject getSaveValuesFromRow()
	 {
		 JSONObject jsonObject =  new JSONObject();
		 try 
		 {
				jsonObject.put("datetime", dateTextView.getText().toString().replace("/", "-"));
		 } catch (JSONException e) 
		 {
			e.printStackTrace();
		 }
		return jsonObject;
	}

	/**
	 * A null datetime, a missing time part or too few fields throws; the exception is caught and
	 * printed, and the current text is left unchanged.
	 */
	@Override
	public void setValueForRow(FormItemData formItemData, String tag) 
	{
		try
		{
			if(formItemData != null)
			{
				String datetime = formItemData.datetime;
				String[] datetimeArray = datetime.split(" ");
				
				String date = datetimeArray[0];
				String time = datetimeArray[1];
				
				if(!date.equals("") && !time.equals(""))
				{
					String[] dateSeperated = date.split("-");
					String day = dateSeperated[0];
					String month = dateSeperated[1];
					String year = dateSeperated[2];
					
					String[] timeSeperated = time.split(":");
					
					String hour = timeSeperated[0];
					String minute = timeSeperated[1];
					
					dateTextView.setText(day + "/" + month + "/" + year + " " + hour + ":" + minute);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void setValueForRowOnlineForm(Object values, String tag) 
	{
		if(values instanceof String)
		{
			String datetime = (String) values;
			
			// An empty value keeps the default text. A non-empty value without a space, or with
			// too few fields, throws an uncaught exception here.
			if(!datetime.equals(""))
			{
				String[] datetimeArray = datetime.split(" ");
				String date = datetimeArray[0];
				String time = datetimeArray[1];
				
				if(!date.equals("") && !time.equals(""))
				{
					//MM/dd/yyyy hh:mm
					String[] dateSeperated = date.split("/");
					// The online date puts the month first, so parts 0 and 1 are swapped; the time
					// parts are copied as given.
					String day = dateSeperated[1];
					String month = dateSeperated[0];
					String year = dateSeperated[2];
					
					String[] timeSeperated = time.split(":");
					
					String hour = timeSeperated[0];
					String minute = timeSeperated[1];
					
					dateTextView.setText(day + "/" + month + "/" + year + " " + hour + ":" + minute);
					
				}
			}
		}
	}
}
