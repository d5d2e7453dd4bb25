/*
 * A form table row that shows an hour:minute time, starting at the current time, and lets the user
 * change it with a 24-hour TimePicker dialog unless the row is read-only. initialiseRow must run
 * first because it inflates the layout and assigns timeTextView, which the later methods read or
 * write. The displayed text is the row's only state. The picker, saved data and online data write
 * it, while the summary, save and submit methods read or parse it. setWatcher hooks that text so
 * each change recomputes the registered summaries and flags the form as changed.
 */
package com.fendefen.captureit.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TimeRow extends CustomTableRow {

    /**
     * Holds the displayed time; stays null until initialiseRow inflates the layout, so calls made
     * before that would fail.
     */
    private TextView timeTextView;

    public TimeRow(Context context, String visibility) {
        super(context, visibility);
    }

    public TimeRow(Context context) {
        super(context);
    }

    public void initialiseRow(Context context, boolean isReadOnly) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and attached to this row below with addView.
        View view = inflater.inflate(R.layout.time_row, null, false);
        if (view == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // The time view is looked up by the id dateTextView in the time_row layout.
        timeTextView = (TextView) view.findViewById(R.id.dateTextView);
        if (!isReadOnly) {
            timeTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    String timeValue = textView.getText().toString();
                    // "Not set" or empty text opens the picker at the current time; otherwise the
                    // text is split on the colon, so "9:05" opens it at hour 9, minute 5.
                    if (timeValue.equals("Not set") || timeValue.equals("")) {
                        Calendar cal = Calendar.getInstance();
                        int hours = cal.get(Calendar.HOUR_OF_DAY);
                        int minutes = cal.get(Calendar.MINUTE);
                        showPickerDialog(hours, minutes);
                    } else {
                        String[] components = timeValue.split(":");
                        showPickerDialog(Integer.parseInt(components[0]), Integer.parseInt(components[1]));
                    }
                }
            });
        }
        // The hour is left unpadded and the minute is padded, so 9:05 shows as "9:05" and 14:30 as
        // "14:30".
        timeTextView.setText(hours + ":" + formatForString(minutes));
        this.addView(view);
    }

    /**
     * Pads single-digit numbers with a leading zero: 7 gives "07", 42 gives "42".
     */
    private String formatForString(int number) {
        String compString = String.valueOf(number);
        if (number < 10) {
            compString = "0" + compString;
        }
        return compString;
    }

    public String getTimeForSummary() {
        return timeTextView.getText().toString();
    }

    private void showPickerDialog(final int hours, final int minutes) {
        // The shared picker_dialog layout holds both a date and a time picker; the date picker is
        // hidden so only the time is chosen.
        View view = inflate(getContext(), R.layout.picker_dialog, null);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker.setIs24HourView(true);
        datePicker.setVisibility(View.GONE);
        timePicker.setVisibility(View.VISIBLE);
        timePicker.setCurrentHour(hours);
        timePicker.setCurrentMinute(minutes);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.DarkPopUpTheme);
        alert.setTitle("Select a time");
        alert.setView(view);
        alert.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The form is marked changed on every Select, even if the user picks the time
                // already shown.
                FormsActivity.setHasChanges(true);
                String hoursString = String.valueOf(timePicker.getCurrentHour());
                String minutesString = String.valueOf(timePicker.getCurrentMinute());
                // The minute is padded as in formatForString, keeping the "H:mm" shape that later
                // parsing expects.
                if (Integer.parseInt(minutesString) < 10) {
                    minutesString = "0" + minutesString;
                }
                timeTextView.setText(hoursString + ":" + minutesString);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        // The window size is set after show(), once the dialog's window exists.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rebuilds the text with a padded minute, so "9:5" becomes "9:05", or "9:05:00" when seconds
     * are requested; the hour is never padded.
     */
    private String getTimeString(boolean includeSeconds) {
        int hours = Integer.parseInt(timeTextView.getText().toString().split(":")[0]);
        int minutes = Integer.parseInt(timeTextView.getText().toString().split(":")[1]);
        String minutesString = String.valueOf(minutes);
        if (minutes < 10) {
            minutesString = "0" + minutesString;
        }
        String timeString;
        if (includeSeconds) {
            timeString = String.valueOf(hours) + ":" + minutesString + ":00";
        } else {
            timeString = String.valueOf(hours) + ":" + minutesString;
        }
        return timeString;
    }

    @Override
    public void setWatcher(String formula, String summaryRef, boolean isNumeric) {
        // An empty formula registers no summary, but the text listener below is still added.
        if (!formula.equals("")) {
            SummaryInfo summaryInfo = new SummaryInfo();
            summaryInfo.isNumeric = isNumeric;
            summaryInfo.formula = formula;
            summaryInfo.ref = summaryRef;
            getSummaryInfos().add(summaryInfo);
        }
        // Each call adds another listener, so calling this twice runs the summary updates twice
        // per change.
        timeTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes every summary registered on this row, including those from earlier
                // calls, numeric or text according to the flag.
                for (SummaryInfo summInfo : getSummaryInfos()) {
                    if (summInfo.isNumeric) {
                        SummarySetup.setNumericSummary(summInfo.ref, summInfo.formula);
                    } else {
                        SummarySetup.setTextSummary(summInfo.ref, summInfo.formula);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change, including one made by setValueForRow, marks the form as
                // changed.
                FormsActivity.setHasChanges(true);
            }
        });
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {
        JSONObject timeObject = new JSONObject();
        try {
            // Submission uses the seconds form, for example "14:30:00".
            timeObject.put("value", getTimeString(true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeObject;
    }

    @Override
    public JSONObject getSaveValuesFromRow() {
        JSONObject timeObject = new JSONObject();
        try {
            // Saves the text exactly as displayed, under the key "time".
            timeObject.put("time", timeTextView.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeObject;
    }

    @Override
    public void setValueForRow(FormItemData data, String tag) {
        if (data != null) {
            try {
                String savedTime = data.time;
                // An empty saved time keeps the current-time default; a value without a colon
                // throws, which is caught and printed, leaving the text unchanged.
                if (!savedTime.equals("")) {
                    String[] timeComponents = savedTime.split(":");
                    String hoursString = timeComponents[0];
                    String minutesString = timeComponents[1];
                    // Only the first two parts are kept, so "08:15:00" shows as "08:15" with the
                    // hour's leading zero kept.
                    timeTextView.setText(hoursString + ":" + minutesString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setValueForRowOnlineForm(Object data, String tag) {
        // Non-String data is ignored; for a String any seconds are dropped, so "14:30:00" shows as
        // "14:30", and a value without a colon throws an uncaught exception.
        if (data instanceof String) {
            String timeString = (String) data;
            if (!timeString.equals("")) {
                String[] components = timeString.split(":");
                String hours = components[0];
                String minutes = components[1];
                timeTextView.setText(hours + ":" + minutes);
            }
        }
    }
}
