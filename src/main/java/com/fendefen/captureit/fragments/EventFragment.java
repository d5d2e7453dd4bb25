/*
 * Shows one calendar entry, taken from MyApplication's in-memory maps by the "itemID" argument,
 * with its customer details and the actions that fit its status and the unscheduled flag. Accept,
 * reject, acknowledge, customer-absent, customer-cancelled and schedule all go through
 * respondToJob, which builds a request map and hands it to the respondServiceCalendar background
 * task. On a successful reply that task clears the cached entries and addresses. It then either
 * deletes the local entry and finishes the host activity, or stores the changed entry and replaces
 * this fragment with a fresh EventFragment. Check in and out use GPS coordinates and the separate
 * checkInService task, which flips the current user's check-in state. Form records are saved to
 * the local database and opened in FormsActivity; onActivityResult handles their results.
 */
package com.fendefen.captureit.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.CalUserInfo;
import com.fendefen.captureit.classes.CalendarAddress;
import com.fendefen.captureit.classes.CalendarEntry;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.GPSTracker;
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads four arguments in onCreateView: "start date" and "end date" in epoch milliseconds,
 * "unscheduled", and "itemID". A fragment created without an arguments Bundle fails there. Its
 * host must be an EventActivity, because refreshCurrentEventFragment casts getActivity() to it.
 */
public class EventFragment extends Fragment {

    /**
     * Request code 1. It is passed both to startActivityForResult for FormsActivity and to the
     * form-selection dialog as its target request code. onActivityResult handles it apart from
     * request code 8.
     */
    private final static int         FORMS_FRAGMENT     = 1;
    /**
     * Formats the day shown on the detail lines and on the date spinners as weekday, two-digit
     * day, short month and four-digit year, in the default locale.
     */
    private final SimpleDateFormat   simpleDateFormat   = new SimpleDateFormat("EEE, dd MMM yyyy");
    /**
     * 24-hour hour and minute, used for the detail lines, the time spinners and the labels set by
     * the time picker.
     */
    private final SimpleDateFormat   simpleTimeFormat   = new SimpleDateFormat("HH:mm");
    /**
     * The entry looked up by itemID in init. respondToJob and updateCalendarEntry change this same
     * object in place before it is written to the database.
     */
    private CalendarEntry            event;
    /**
     * Customer address for the entry, keyed by the entry's calendar address ID. It feeds the
     * detail text, the FormAddress saved for a form record, and the check-in parameters.
     */
    private CalendarAddress          address;
    /**
     * Set to the moment init runs, not to the argument dates. The date pickers open on these
     * values. dateSetListener does not update them, so every date picker opens on the creation
     * day.
     */
    private Date                     eventStartDateSpinner;
    private Date                     eventEndDateSpinner;
    /**
     * The four spinner views stay hidden unless the fragment is in unscheduled mode. Both time
     * views share one click listener and both date views share another.
     */
    private TextView                 startTimeTextViewSpinner;
    private TextView                 startDateTextViewSpinner;
    private TextView                 endTimeTextViewSpinner;
    private TextView                 endDateTextViewSpinner;
    /**
     * Address summary built in saveFormRecordToDb and shown in the toast in onActivityResult. It
     * stays null until saveFormRecordToDb runs in this fragment instance.
     */
    private String                   addressSum;
    /**
     * Kept as a field so checkInService can relabel the button after the service replies.
     */
    private Button                   checkInButton;
    private View                     view               = null;
    /**
     * Both start as the moment the fragment is created and hold what the Schedule button sends.
     * The date and time listeners edit them in place; picking a time also clears the seconds and
     * milliseconds.
     */
    private Calendar                 scheduleStart      = Calendar.getInstance();
    private Calendar                 scheduleEnd        = Calendar.getInstance();
    /**
     * Filled by the Schedule button just before respondToJob reads them into the event's start and
     * end dates.
     */
    private String                   scheduleStartString;
    private String                   scheduleEndString;
    /**
     * Set from getBoolean, which gives false when the key is absent. It is unboxed by the if in
     * init.
     */
    private Boolean                  isUnscheduled;
    /**
     * Key into MyApplication.calendarEntries. init expects an entry for it; otherwise the event
     * lookup yields nothing and the next call on it throws.
     */
    private int                      itemID;
    /**
     * Built in saveFormRecordToDb and then replaced by the object insertAddress returns.
     * setUpNewFormRecord reads its ID, so the insert must come first.
     */
    private FormAddress              currentAddress;
    /**
     * One dialog shared by both background tasks. Each task's onPreExecute replaces it with a new
     * one, and onPostExecute dismisses it.
     */
    private ProgressDialog           progress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getLong gives 0 for a missing key, which would show the epoch instant on the detail
        // lines.
        long longStartDate = getArguments().getLong("start date");
        long longEndDate = getArguments().getLong("end date");
        isUnscheduled = getArguments().getBoolean("unscheduled");
        itemID = getArguments().getInt("itemID");

        // Without a container nothing is inflated, init is skipped, and null is returned, so no
        // listeners are wired.
        if (container != null) {
            view = inflater.inflate(R.layout.fragment_event_details, container, false);
            init(longStartDate, longEndDate);
        }

        return view;
    }

    /**
     * Fills the detail views, wires every button, decides visibility in three passes (defaults,
     * local form record, then status), tints the buttons, and may send an acknowledge. The status
     * pass runs after the form-record pass, so unscheduled mode can hide a form button the earlier
     * pass showed.
     */
    private void init(long startdate, long enddate) {
        event = MyApplication.calendarEntries.get(itemID);
        address = MyApplication.calendarAddresses.get(event.getCalAddId());
        Date eventStartDate = new Date(startdate);
        Date eventEndDate = new Date(enddate);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startdate);
        long eventStartTime = eventStartDate.getTime();
        long eventEndTime = eventEndDate.getTime();
        // Both spinner dates are "now". The spinner labels therefore show the current time and day
        // until the user picks other values.
        eventStartDateSpinner = new Date();
        eventEndDateSpinner = new Date();


        startTimeTextViewSpinner = (TextView)view.findViewById(R.id.startTimeTextViewSpinner);
        startTimeTextViewSpinner.setText(simpleTimeFormat.format(eventStartDateSpinner));
        startTimeTextViewSpinner.setTextColor(Color.BLACK);
        startTimeTextViewSpinner.setOnClickListener(timeTextViewOnclickListener());
        // Hidden here and shown again only in the unscheduled branch further down.
        startTimeTextViewSpinner.setVisibility((View.GONE));

        startDateTextViewSpinner = (TextView)view.findViewById(R.id.startDateTextViewSpinner);
        startDateTextViewSpinner.setText(simpleDateFormat.format(eventStartDateSpinner));
        startDateTextViewSpinner.setTextColor(Color.BLACK);
        startDateTextViewSpinner.setOnClickListener(dateTextViewOnclickListener());
        startDateTextViewSpinner.setVisibility((View.GONE));

        endTimeTextViewSpinner = (TextView)view.findViewById(R.id.endTimeTextViewSpinner);
        endTimeTextViewSpinner.setText(simpleTimeFormat.format(eventEndDateSpinner));
        endTimeTextViewSpinner.setTextColor(Color.BLACK);
        endTimeTextViewSpinner.setOnClickListener(timeTextViewOnclickListener());
        endTimeTextViewSpinner.setVisibility((View.GONE));

        endDateTextViewSpinner = (TextView)view.findViewById(R.id.endDateTextViewSpinner);
        endDateTextViewSpinner.setText(simpleDateFormat.format(eventEndDateSpinner));
        endDateTextViewSpinner.setTextColor(Color.BLACK);
        endDateTextViewSpinner.setOnClickListener(dateTextViewOnclickListener());
        endDateTextViewSpinner.setVisibility((View.GONE));


        // Time comes before day: an entry starting at 09:30 reads "09:30 " followed by the
        // formatted day.
        String startDate = simpleTimeFormat.format(eventStartTime) + " " + simpleDateFormat.format(eventStartDate);
        String endDate = simpleTimeFormat.format(eventEndTime) + " " + simpleDateFormat.format(eventEndDate);
        String custName = address.getCustomerFirstName() + " " + address.getCustomerLastName();
        // All four parts are joined with ", " even when one is empty, so a blank second line gives
        // two commas in a row. saveFormRecordToDb builds its summary differently and skips blank
        // parts.
        String custAddress = address.getAddressLine1() + ", " + address.getAddressLine2() + ", " + address.getTownOrCity() + ", " + address.getPostcode();
        String custPhone = address.getCustomerPhone();
        String custEmail = address.getEmail();
        String custRef1 = event.getCustomerReference1();
        String custRef2 = event.getCustomerReference2();
        String notes = event.getNotes();


        TextView unscheduledStart = (TextView)view.findViewById(R.id.unscheduledStart);
        TextView unscheduledEnd = (TextView)view.findViewById(R.id.unscheduledEnd);
        // Hidden by default; the unscheduled branch shows these labels next to the pickers.
        unscheduledStart.setVisibility(View.GONE);
        unscheduledEnd.setVisibility(View.GONE);

        TextView startDateTextView = (TextView)view.findViewById(R.id.startDateTextView);
        startDateTextView.setText(new StringBuilder().append(getString(R.string.time_start)).append(" ").append(startDate).toString());

        TextView endDateTextView = (TextView)view.findViewById(R.id.endDateTextView);
        endDateTextView.setText(new StringBuilder().append(getString(R.string.time_end)).append(" ").append(endDate).toString());

        TextView customerNameTextView = (TextView)view.findViewById(R.id.customerNameTextView);
        customerNameTextView.setText(new StringBuilder().append(getString(R.string.customer)).append(" ").append(custName).toString());

        TextView addressTextView = (TextView)view.findViewById(R.id.addressTextView);
        addressTextView.setText(new StringBuilder().append(getString(R.string.address)).append(" ").append(custAddress).toString());

        TextView phoneTextView = (TextView)view.findViewById(R.id.phoneTextView);
        phoneTextView.setText(new StringBuilder().append(getString(R.string.phone_no)).append(" ").append(custPhone).toString());

        TextView emailTextView = (TextView)view.findViewById(R.id.emailTextView);
        emailTextView.setText(new StringBuilder().append(getString(R.string.email)).append(" ").append(custEmail).toString());

        TextView custRef1TextView = (TextView)view.findViewById(R.id.custRef1TextView);
        custRef1TextView.setText(new StringBuilder().append(getString(R.string.cust_ref_1)).append(" ").append(custRef1).toString());

        TextView custRef2TextView = (TextView)view.findViewById(R.id.custRef2TextView);
        custRef2TextView.setText(new StringBuilder().append(getString(R.string.cust_ref_2)).append(" ").append(custRef2).toString());

        TextView notesTextView = (TextView)view.findViewById(R.id.notes);
        notesTextView.setText(new StringBuilder().append("Notes: ").append(notes).toString());

        TextView statusTextView = (TextView)view.findViewById(R.id.statusTextView);
        statusTextView.setVisibility(View.GONE);

        // Accept, like the other response buttons, shows a toast and sends nothing when
        // MyApplication reports no network connection.
        Button acceptEventButton = (Button)view.findViewById(R.id.acceptEventButton);
        acceptEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Accept/Reject Jobs", Toast.LENGTH_LONG);
                    return;
                }

                respondToJob(event, respondType.Accept);

            }
        });

        Button rejectEventButton = (Button)view.findViewById(R.id.rejectEventButton);

        Button ackEventButton = (Button)view.findViewById(R.id.ackEventButton);


        Button formInstanceButton = (Button)view.findViewById(R.id.formInstanceButton);

        Button openInstanceButton = (Button)view.findViewById(R.id.openInstanceButton);

        Button customerNotInButton = (Button)view.findViewById(R.id.customerNotInButton);

        Button customerCancelledButton = (Button)view.findViewById(R.id.customerCancelledButton);

        Button scheduleButton = (Button)view.findViewById(R.id.scheduleButton);

        checkInButton = (Button) view.findViewById(R.id.checkInButton);

        // Default visibility before the form-record and status passes below decide what to show.
        customerCancelledButton.setVisibility((View.GONE));
        customerNotInButton.setVisibility((View.GONE));
        scheduleButton.setVisibility((View.GONE));
        openInstanceButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.GONE);


        // Starts as an empty FormRecord, so the job ID check below still runs when the database
        // cannot be opened or the lookup throws. The exception is only printed.
        FormRecord formRecord = new FormRecord();
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            if (dbHelper.open()) {
                formRecord = dbHelper.getLocalFormByJobID(event.getJobId());

                // Viewing the entry makes whatever this lookup returned the application's current
                // form record, before any form button is pressed.
                MyApplication.setCurrentFormRecord(formRecord);

                dbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A nonzero job ID means a local form record already exists for this job, so "open"
        // replaces "create". Without one, "create" is offered only at status 2, the value
        // updateCalendarEntry writes after AcceptJob.
        if (formRecord.getJobID() != 0){
            formInstanceButton.setVisibility(View.GONE);
            openInstanceButton.setVisibility(View.VISIBLE);
        } else {
            if (event.getStatus() == 2) {
                formInstanceButton.setVisibility((View.VISIBLE));
            }
        }


        // Formats the two schedule Calendars into the strings respondToJob copies into the event.
        // Nothing is sent offline.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Schedule Jobs", Toast.LENGTH_LONG);
                    return;
                }
                // Picking 09:30 sends "...T09:30:00.000".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                scheduleStartString = sdf.format(scheduleStart.getTime());
                scheduleEndString = sdf.format(scheduleEnd.getTime());

                respondToJob(event, respondType.Schedule);
            }
        });

        rejectEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Accept/Reject Jobs", Toast.LENGTH_LONG);
                    return;
                }
                respondToJob(event, respondType.Reject);

            }
        });

        ackEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Acknowledge Jobs", Toast.LENGTH_LONG);
                    return;
                }

                respondToJob(event, respondType.Acknowledge);

            }
        });


        customerNotInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Respond", Toast.LENGTH_LONG);
                    return;
                }

                respondToJob(event, respondType.Absent);

            }
        });

        // The fade animation plays before the network check, so it runs even when the toast then
        // blocks the response.
        customerCancelledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha);
                v.startAnimation(animAlpha);

                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Respond", Toast.LENGTH_LONG);
                    return;
                }

                respondToJob(event, respondType.Cancelled);
            }
        });

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( ! MyApplication.networkConnectionFound(getActivity())) {
                    updateUser("Please sign-in online to Check In/Out", Toast.LENGTH_LONG);
                    return;
                }
                // checkIn needs a location fix as well. Without one it shows the location settings
                // alert instead of sending.
                checkIn();

            }
        });




        formInstanceButton.setOnClickListener(formInstanceOnClickListener());
        openInstanceButton.setOnClickListener(openInstanceOnClickListener());

        // Unscheduled mode hides every response and form button, including one the form-record
        // pass may have shown. It swaps the fixed start and end lines for the four pickers and the
        // Schedule button.
        if (isUnscheduled) {

            acceptEventButton.setVisibility(View.GONE);
            rejectEventButton.setVisibility(View.GONE);
            ackEventButton.setVisibility(View.GONE);
            customerCancelledButton.setVisibility((View.GONE));
            customerNotInButton.setVisibility((View.GONE));
            openInstanceButton.setVisibility((View.GONE));
            formInstanceButton.setVisibility((View.GONE));

            startDateTextView.setVisibility((View.GONE));
            endDateTextView.setVisibility((View.GONE));
            startTimeTextViewSpinner.setVisibility((View.VISIBLE));
            endTimeTextViewSpinner.setVisibility((View.VISIBLE));
            startDateTextViewSpinner.setVisibility((View.VISIBLE));
            endDateTextViewSpinner.setVisibility((View.VISIBLE));

            unscheduledStart.setVisibility(View.VISIBLE);
            unscheduledEnd.setVisibility(View.VISIBLE);
            scheduleButton.setVisibility(View.VISIBLE);

        }
//      setup buttons if we have an appointment
        else if (event.getStatus() == 2) {

            acceptEventButton.setVisibility(View.GONE);
            rejectEventButton.setVisibility(View.GONE);
            ackEventButton.setVisibility(View.GONE);
            statusTextView.setVisibility((View.VISIBLE));
            statusTextView.setText(getString(R.string.status) + " " + event.getStatusDescription());
            customerCancelledButton.setVisibility((View.VISIBLE));
            customerNotInButton.setVisibility((View.VISIBLE));
            // Check-in ID 0 gives "Check In". An ID equal to this job's gives "CheckOut". An ID
            // from any other job leaves the button hidden, so only one job can be checked in at a
            // time from this screen.
            if ((event.getJobId() == MyApplication.getCurrentUser().getCheckInID()) || MyApplication.getCurrentUser().getCheckInID() == 0) {
                if(MyApplication.getCurrentUser().getCheckInID() == 0){
                    checkInButton.setText("Check In");
                } else {
                    checkInButton.setText("CheckOut");
                }
                checkInButton.setVisibility((View.VISIBLE));
            }


        }
//      setup buttons if we have an accept or reject status
        else if (event.getStatus() == 1 || event.getStatus() == 10) {

                acceptEventButton.setVisibility(View.VISIBLE);
                rejectEventButton.setVisibility(View.VISIBLE);
                ackEventButton.setVisibility(View.GONE);
                statusTextView.setVisibility((View.VISIBLE));
                statusTextView.setText(getString(R.string.status) + " " + event.getStatusDescription());
        } else {
//            hide the response buttons for any other status
            acceptEventButton.setVisibility(View.GONE);
            rejectEventButton.setVisibility(View.GONE);
            ackEventButton.setVisibility(View.GONE);
            statusTextView.setVisibility((View.VISIBLE));
            statusTextView.setText(getString(R.string.status) + " " + event.getStatusDescription());
        }


        // MULTIPLY tints each button background by the theme's button colour when the user theme
        // is on, or by a fixed colour otherwise.
        Drawable acceptEventDrawable = acceptEventButton.getBackground();
        Drawable rejectEventDrawable = rejectEventButton.getBackground();
        Drawable ackEventDrawable = ackEventButton.getBackground();
        Drawable formInstanceDrawable = formInstanceButton.getBackground();
        Drawable openInstanceDrawable = openInstanceButton.getBackground();
        Drawable customerNotInDrawable = customerNotInButton.getBackground();
        Drawable customerCancelledDrawable = customerCancelledButton.getBackground();
        Drawable scheduleButtonDrawable    = scheduleButton.getBackground();
        Drawable checkInButtonDrawable    = checkInButton.getBackground();

        if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
            acceptEventDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            rejectEventDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            ackEventDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            formInstanceDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            openInstanceDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            customerNotInDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            customerCancelledDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            scheduleButtonDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
            checkInButtonDrawable.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
        } else {
            acceptEventDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            rejectEventDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            ackEventDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            formInstanceDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            openInstanceDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            customerNotInDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            customerCancelledDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            scheduleButtonDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
            checkInButtonDrawable.setColorFilter(Color.parseColor("#A4C639"), PorterDuff.Mode.MULTIPLY);
        }



        // Automatically acknowledge a calendar entry, if it has not been done
        if ( event.getIsAck() == 0 ) {
            // Runs while the view is being built, with no network check, and shows the progress
            // dialog at once. On success updateCalendarEntry sets isAck to 1 and the fragment is
            // replaced, so the new instance does not send it again. On a failed reply isAck stays
            // 0, and each later opening retries.
            respondToJob(event, respondType.Acknowledge);
        }

    }

    /**
     * Each value chooses the method respondToJob sends. Accept sends AcceptJob, Reject sends
     * RejectJob, Acknowledge sends AcknowledgeCalendarEntry, Absent and Cancelled both send
     * UpdateJobStatus with different progress values, and Schedule sends RescheduleJob.
     */
    public enum respondType {
        Accept,
        Reject,
        Acknowledge,
        Absent,
        Cancelled,
        Schedule
    }

    /**
     * Creates a form record for the job in one of two ways. With no forms attached, only the
     * address is stored and the user picks forms in a dialog. With forms attached, the record and
     * a started form per assigned form are stored, and FormsActivity opens straight away.
     */
    private View.OnClickListener formInstanceOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record here is not inserted (saveFormRecordToDb(false)), so it has no stored
                // ID yet. It goes to the selection dialog as built in memory.
                if (event.getFormIDList().equals("")){
                    // Save address and form record to database
                    FormRecord newFormRecord = saveFormRecordToDb(false);
                    // Set this as the currentFormRecord
                    MyApplication.setCurrentFormRecord(newFormRecord);
                    // Launch form selection for no assigned forms
                    showFormSelection(FORMS_FRAGMENT, newFormRecord);
                } else {
                    // Goes ahead only if at least one listed form is assigned to the current user
                    // in the local database.
                    if (checkForAvailableForms(event.getFormIDList())){
                        // Save form record to database
                        FormRecord newFormRecord = saveFormRecordToDb(true);
                        // Set this as the currentFormRecord
                        MyApplication.setCurrentFormRecord(newFormRecord);
                        // Save user forms that have been assigned
                        saveUserFormsToDb(event.getFormIDList(), newFormRecord);
                        // Reads the record back from the database by job ID, so it depends on the
                        // insert above having succeeded.
                        openFormRecord();
                    } else {
                        updateUser("Forms attached to Job may not be assigned to User", Toast.LENGTH_SHORT );
                    }
                }
            }
        };
    }

    /**
     * Splits the comma-separated ID list and opens and closes the database once per ID. It returns
     * true when at least one ID matches a form for the current user. For "12,15" with only form 15
     * assigned, the result is true. Any exception, such as parseInt rejecting a token with a
     * space, makes the result false even if earlier IDs matched.
     */
    private boolean checkForAvailableForms (String formList){

        boolean availableForms = false;

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

            String [] formIDs = formList.split(",");


            ArrayList<UserForm> userForms = new ArrayList<>();
            for (String formID : formIDs) {

                if (dbHelper.open()) {
                    UserForm userForm = dbHelper.getUserFormByFormID(Integer.parseInt(formID), MyApplication.getCurrentUser().getUserId());

                    if (userForm != null) {
                        userForms.add(userForm);
                    }
                    dbHelper.close();
                }

            }
            if (userForms.size() > 0) {
                availableForms = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableForms;
    }

    /**
     * Repeats the lookup from checkForAvailableForms, then inserts one StartedForm per matched
     * form. Each is tied to the record's ID, with empty saved JSON, offline, and filled-form ID 0.
     * An exception stops the loop, but forms already inserted remain.
     */
    private void saveUserFormsToDb(String formList, FormRecord formRecord){

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

            String [] formIDs = formList.split(",");


            ArrayList<UserForm> userForms = new ArrayList<>();
            for (String formID : formIDs) {

                if (dbHelper.open()) {
                    UserForm userForm = dbHelper.getUserFormByFormID(Integer.parseInt(formID), MyApplication.getCurrentUser().getUserId());

                    if (userForm != null) {
                        userForms.add(userForm);
                    }
                    dbHelper.close();
                }

            }

            for (UserForm userForm: userForms) {

                StartedForm currentStartedForm = new StartedForm();
                currentStartedForm.setFormId(userForm.getForm_id());
                currentStartedForm.setSavedFormJson("");
                // The record's ID comes from insertedFormRecord in saveFormRecordToDb(true). This
                // link is what lets the started forms belong to that record.
                currentStartedForm.setFormRecordId(formRecord.getId());
                currentStartedForm.setOnlineForm(false);
                currentStartedForm.setFilledFormID(0);


                // Insert StartedForm
                if (dbHelper.open()) {
                    dbHelper.insertStartedForm(currentStartedForm);
                    dbHelper.close();


                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener openInstanceOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormRecord();
            }
        };
    }

    /**
     * Loads the job's form record and its address from the local database and attaches the address
     * to the record. FormsActivity is started only when the record ends up with a non-null
     * address; otherwise a toast is shown.
     */
    private void openFormRecord(){

        FormRecord localFormRecord = new FormRecord();
        FormAddress localFormRecordAddress = new FormAddress();

        // For form setup
        try {
            //get local form record
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

            // Get form record details from local db
            if (dbHelper.open()) {

                // Looked up by job ID, the same key setUpNewFormRecord stores.
                localFormRecord = dbHelper.getFormRecordByJobId(event.getJobId());

                if (localFormRecord != null) {
                    localFormRecordAddress = dbHelper.getAddress(localFormRecord.getAddressId());
                }

                dbHelper.close();
            }
            if (localFormRecordAddress != null) {
                localFormRecord.setFormAddress(localFormRecordAddress);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        if (localFormRecord.getFormRecordAddress() != null) {
            // Must precede setUpNavigationDrawerItems, which reads the started forms from the
            // current form record.
            MyApplication.setCurrentFormRecord(localFormRecord);
            // Set up navigation drawer
            setUpNavigationDrawerItems();
            Intent intent = new Intent(view.getContext(), FormsActivity.class);
            // When FormsActivity returns under FORMS_FRAGMENT, onActivityResult finishes the host
            // activity.
            startActivityForResult(intent, FORMS_FRAGMENT);
        } else {
            updateUser("Unable to Open Local Record", Toast.LENGTH_LONG );
        }


    }

    /**
     * One listener serves both date views. It tells them apart by identity, and any view other
     * than the start view is treated as the end. Errors are cleared on both first.
     */
    private View.OnClickListener dateTextViewOnclickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateTextViewSpinner.setError(null);
                endDateTextViewSpinner.setError(null);

                if (view == startDateTextViewSpinner) {
                    showDatePickerDialog(true);
                }
                else {
                    showDatePickerDialog(false);
                }
            }
        };
    }

    /**
     * Same pattern for the two time views: the start view by identity, anything else as the end.
     */
    private View.OnClickListener timeTextViewOnclickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimeTextViewSpinner.setError(null);
                endTimeTextViewSpinner.setError(null);

                if (view == startTimeTextViewSpinner) {
                    showTimePickerDialog(true);
                }
                else {
                    showTimePickerDialog(false);
                }
            }
        };
    }

    /**
     * Seeds the dialog from the creation-time spinner dates, not from scheduleStart or
     * scheduleEnd. A date picked earlier is not the starting point when the dialog reopens.
     */
    private void showDatePickerDialog(boolean eventStart) {
        Calendar calendar = Calendar.getInstance();
        if (eventStart) {
            calendar.setTime(eventStartDateSpinner);
        }
        else {
            calendar.setTime(eventEndDateSpinner);
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, and DatePickerDialog takes the same 0-based month.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener(eventStart), year, month, day);
        // Shows only the spinner form of the date picker, without the calendar grid.
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
        // Width is set after show(): 600 pixels wide, with the height fitting the content.
        dialog.getWindow().setLayout(600, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * Seeds from scheduleStart or scheduleEnd, so a time picked earlier reappears when the dialog
     * reopens. The 12- or 24-hour mode follows the device setting.
     */
    private void showTimePickerDialog(boolean eventStart) {

        int hour;
        int minute;

        if (eventStart){
            hour = scheduleStart.get(Calendar.HOUR_OF_DAY);
            minute = scheduleStart.get(Calendar.MINUTE);
        } else {
            hour = scheduleEnd.get(Calendar.HOUR_OF_DAY);
            minute = scheduleEnd.get(Calendar.MINUTE);
        }

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), timeSetListener(eventStart), hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.show();
        dialog.getWindow().setLayout(600, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * The local cal exists only to format the label. scheduleStart and scheduleEnd change only
     * their year, month and day, keeping their time. A start holding 14:05 stays 14:05 on the
     * newly picked day.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener(final boolean eventStart) {
        return new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear, selectedMonth, selectedDay);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                Date date = cal.getTime();
                String dateString = simpleDateFormat.format(date);

                if (eventStart) {
                    startDateTextViewSpinner.setText(dateString);
                    scheduleStart.set(selectedYear, selectedMonth, selectedDay);
                }
                else {
                    endDateTextViewSpinner.setText(dateString);
                    scheduleEnd.set(selectedYear, selectedMonth, selectedDay);
                }
            }
        };
    }

    /**
     * The label comes from a Time holding just the picked hour and minute, which formats back to
     * the same HH:mm. Only scheduleStart or scheduleEnd carries the value that is sent.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener(final boolean eventStart) {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Time time = new Time();
                time.hour = hourOfDay;
                time.minute = minute;
                long timeLong = time.toMillis(false);

                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, hourOfDay, minute, 0);

                Date date = new Date(timeLong);
                String timeString = simpleTimeFormat.format(date);
                if (eventStart) {
                    startTimeTextViewSpinner.setText(timeString);
                    scheduleStart.set(Calendar.HOUR_OF_DAY,hourOfDay);
                    scheduleStart.set(Calendar.MINUTE, minute);
                    // Zeroing seconds and milliseconds makes the scheduled string end in ":00.000"
                    // rather than in the seconds left over from creation.
                    scheduleStart.set(Calendar.SECOND, 0);
                    scheduleStart.set(Calendar.MILLISECOND, 0);
                }
                else {
                    endTimeTextViewSpinner.setText(timeString);
                    scheduleEnd.set(Calendar.HOUR_OF_DAY,hourOfDay);
                    scheduleEnd.set(Calendar.MINUTE, minute);
                    scheduleEnd.set(Calendar.SECOND, 0);
                    scheduleEnd.set(Calendar.MILLISECOND, 0);
                }
            }
        };
    }

    private FormRecord saveFormRecordToDb(boolean saveFormRecord){

        FormRecord newRecord = new FormRecord();
        addressSum = address.getAddressLine1() + ", ";
        if (!address.getAddressLine2().equals("")) {
            addressSum += address.getAddressLine2() + ", ";
        }
        if (!address.getTownOrCity().equals("")) {
            addressSum += address.getTownOrCity() + ", ";
        }
        addressSum += address.getPostcode();

        currentAddress = new FormAddress();
        currentAddress.setAddressLine1(address.getAddressLine1());
        currentAddress.setAddressLine2(address.getAddressLine2());
        currentAddress.setAddressLine3("");
        currentAddress.setCity(address.getTownOrCity());
        currentAddress.setPostcode(address.getPostcode());
        currentAddress.setCountry(address.getCountry());
        currentAddress.setPropertyId(0);
        currentAddress.setUprn(address.getuPRN());
        currentAddress.setAddressSummary(addressSum);

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        if(dbHelper.open()){
            // Insert address
            try {
                // The returned address carries the ID that setUpNewFormRecord copies into the
                // record.
                currentAddress = dbHelper.insertAddress(currentAddress);
                newRecord = setUpNewFormRecord();
                if (saveFormRecord){
                    // Now add new form record
                    newRecord = dbHelper.insertedFormRecord(newRecord);
                }
                dbHelper.close();
            } catch (SQLiteException e) {
                updateUser(getString(R.string.get_address_db_error), Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
        return newRecord;
    }

    /**
     * Ties the record to the current user, the inserted address and the job ID;
     * getLocalFormByJobID and getFormRecordByJobId later find it by that job ID. The offline flag
     * records whether a network connection was missing at creation.
     */
    private FormRecord setUpNewFormRecord(){

        FormRecord newFormRecord = new FormRecord();

        newFormRecord.setUserId(MyApplication.getCurrentUser().getUserId());
        newFormRecord.setAddressId(currentAddress.getId());
        newFormRecord.setInstanceId(0);
        newFormRecord.setCountry(address.getCountry());
        newFormRecord.setDateCreated(new Date());
        newFormRecord.setFormAddress(currentAddress);
        newFormRecord.setOffline(!MyApplication.networkConnectionFound(getActivity()));
        newFormRecord.setJobID(event.getJobId());

        return newFormRecord;
    }

    /**
     * Builds one drawer entry per started form of the current form record. Each entry takes the
     * form ID and label from the current user's copy of that form, plus the started form's status.
     */
    private void setUpNavigationDrawerItems(){
        // Setup navigation drawer
        ArrayList<NavigationDrawerItem> drawerItems = new ArrayList<>();

        for (StartedForm startedForm: MyApplication.getCurrentFormRecord().getStartedForms()) {
            UserForm userForm = MyApplication.getCurrentUser().getForm(startedForm.getFormId());
            NavigationDrawerItem navigationDrawerItem = new NavigationDrawerItem(userForm.getForm_id(), userForm.getLabel(),startedForm.getStatus());
            drawerItems.add(navigationDrawerItem);
        }

        MyApplication.setNavigationDrawerItems(drawerItems);
    }

    /**
     * Every request has the same shape: "params" holds the serialized user info, "method" names
     * the service call, and "id" is "ServiceCal". The user info goes under "AcceptJob" for Accept
     * and under "Job" for everything else. Only Reject sets isRejecting, which makes the reply
     * handler delete the entry instead of refreshing.
     */
    private void respondToJob(CalendarEntry event, respondType response) {

        CalUserInfo userInfo = new CalUserInfo();
        userInfo.setUsername(MyApplication.getCurrentUser().getUsername());
        userInfo.setPassword(MyApplication.getCurrentUser().getHashedPassword());
        // A fresh encryption value is generated on every call.
        userInfo.setEncrypt(EncryptionClass.encryptTransactionId());
        userInfo.setAssessorNo(MyApplication.getCurrentUser().getFendefenNo());
        userInfo.setTransactionId("YOUR_TRANSACTION_ID");


        userInfo.setItemId(event.getItemId());
        Gson gson = new Gson();
        Map<String, Object> requestHashMap = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        // Holds an empty "address" map. Only the Schedule branch uses it, as the event's data.
        Map<String, Object> address = new HashMap<>();
        address.put("address", new HashMap<String, Object>());

        boolean isRejecting = false;


        if (response == respondType.Accept) {
            params.put("AcceptJob", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "AcceptJob");
        }
        else if (response == respondType.Acknowledge) {
            // Acknowledge also sends the scheduled flag set to true.
            userInfo.setScheduled(true);
            params.put("Job", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "AcknowledgeCalendarEntry");
        }
        else if (response == respondType.Reject) {
            params.put("Job", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "RejectJob");
            isRejecting = true;

        }
        else if (response == respondType.Absent) {
            // Absent and Cancelled both call UpdateJobStatus; only the job progress value tells
            // them apart.
            userInfo.setJobProgress(MyApplication.JobProgress.CustomerNotIn);
            params.put("Job", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "UpdateJobStatus");

        }
        else if (response == respondType.Cancelled) {
            userInfo.setJobProgress(MyApplication.JobProgress.CustomerCancelledTheAppointment);
            params.put("Job", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "UpdateJobStatus");
        }
        else if (response == respondType.Schedule) {

            // The in-memory event carries the new start and end from this point, even before the
            // service answers. The database gets them only through updateCalendarEntry after a
            // successful reply.
            event.setStartDate(scheduleStartString);
            event.setEndDate(scheduleEndString);
            event.setData(address);
            userInfo.setScheduled(true);
            userInfo.setEntries(event);


            params.put("Job", gson.toJson(userInfo));
            requestHashMap.put("params", params);
            requestHashMap.put("method", "RescheduleJob");

        }
        requestHashMap.put("id", "ServiceCal");
        (new respondServiceCalendar(requestHashMap, getActivity(), isRejecting)).execute();

    }

    /**
     * Removes the local entry for the current user, keyed by the entry's item ID and calendar
     * address ID. A failure is only printed.
     */
    private void deleteEntryAndAddress() {

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        try {
            if (dbHelper.open()) {

                dbHelper.deleteCalendarInfoById(MyApplication.getCurrentUser().getUserId(), event.getItemId(), event.getCalAddId());
                dbHelper.close();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Sets method-specific fields first: AcceptJob gives status 2 and "User Accepted", and
     * AcknowledgeCalendarEntry gives isAck 1. A "status" in the reply then overrides them, so an
     * AcceptJob reply carrying status 3 stores 3. Other methods change status only through the
     * reply, and the whole event is written afterwards.
     */
    private void updateCalendarEntry(String method, JSONObject result) {

        switch (method) {
            case "AcceptJob":
                event.setStatus(2);
                event.setStatusDescription("User Accepted");
                break;
            case "AcknowledgeCalendarEntry":
                event.setIsAck(1);
                break;
        }
        if (result.has("status")) {
            event.setStatus(result.optInt("status"));
            event.setStatusDescription(result.optString("statusDescription"));
        }

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        try {
            if (dbHelper.open()) {

                dbHelper.updateEntry(event);
                dbHelper.close();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the arguments from the event's stored start and end strings and swaps in a new
     * EventFragment for the same item. If either string fails to parse, nothing is replaced and
     * the exception is only printed.
     */
    private void refreshCurrentEventFragment() {

        try {
            Date startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(event.getStartDate());
            Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(event.getEndDate());

            Bundle args = new Bundle();
            args.putLong("start date", startDate.getTime());
            args.putLong("end date", endDate.getTime());
            args.putInt("itemID", event.getItemId());
            // The refreshed page stays unscheduled while the entry keeps the unscheduled start (as
            // after the automatic acknowledge), and is shown as scheduled after a RescheduleJob reply.
            args.putBoolean("unscheduled", event.getStartDate().equals("0001-01-01T00:00:00.0000000+00:00"));

            Fragment eventFragment = new EventFragment();
            eventFragment.setArguments(args);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

            // The new fragment runs init again, which reads MyApplication.calendarEntries by
            // itemID. That map must hold the entry again by the time the transaction executes.
            transaction.replace(R.id.activitiesContainer, eventFragment);
            // Commit the transaction
            transaction.commit();
            ActionBar actionBar = ((EventActivity) getActivity()).getSupportBar();
            actionBar.setTitle("Event Details");
            actionBar.setDisplayShowHomeEnabled(true);



        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dismisses the progress dialog if it is showing
     */
    public void dismissProgress() {

        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
    }

    private EventFragment getInstance() {
        return this;
    }



    /**
     * Sends the check-in or check-out request. After the reply it toggles the current user's
     * checked-in state, check-in job ID and button label. The toggle happens whether or not the
     * service reported success; an unsuccessful reply only adds a toast.
     */
    private class checkInService
            extends AsyncTask<String, String, JSONObject> {

        Map<String, Object> reqHashMap = new HashMap<>();
        Context context;


        /**
         * Initialises the new class
         *
         * @param reqHashMap the request parameters
         * @param context    the context of the calling activity
         */

        public checkInService(Map<String, Object> reqHashMap, Context context) {
            this.reqHashMap = reqHashMap;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Allocate new progress dialog and show it

            progress = new ProgressDialog(context, R.style.DarkPopUpTheme);
            progress.setTitle(getString(R.string.please_wait));
            progress.setMessage("Responding to Event....");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_CHECK_IN);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // Cancel loading progress (spinner)
            progress.dismiss();

            // Tests the whole JSON text for "result" before reading it as an object. The success
            // flag is read with optBoolean, so a missing flag counts as false.
            if (jsonObject.toString().contains("result")) {
                try {
                    JSONObject result = jsonObject.getJSONObject("result");

                    boolean success = result.optBoolean("success");

                    if (!success) {
                        updateUser("Unsuccessful response from Service", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A checked-in user becomes checked out with ID 0 and "Check In". Otherwise the user
            // is checked in to this job with "Check Out".
            if(MyApplication.getCurrentUser().isCheckedIn()){
                MyApplication.getCurrentUser().setCheckedIn(false);
                checkInButton.setText("Check In");
                MyApplication.getCurrentUser().setCheckInID(0);
            }else{
                MyApplication.getCurrentUser().setCheckedIn(true);
                checkInButton.setText("Check Out");
                MyApplication.getCurrentUser().setCheckInID(event.getJobId());
            }

        }
    }




    /**
     * Sends the request built by respondToJob and, only on a successful reply, updates or deletes
     * the local entry.
     */
    private class respondServiceCalendar
            extends AsyncTask<String, String, JSONObject> {

        boolean isRejecting;
        Map<String, Object> reqHashMap = new HashMap<>();
        Context context;


        /**
         * Initialises the new class
         *
         * @param reqHashMap the request parameters
         * @param context    the context of the calling activity
         */

        public respondServiceCalendar(Map<String, Object> reqHashMap, Context context, boolean isRejecting) {
            this.reqHashMap = reqHashMap;
            this.context = context;
            this.isRejecting = isRejecting;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Allocate new progress dialog and show it

            progress = new ProgressDialog(context, R.style.DarkPopUpTheme);
            progress.setTitle(getString(R.string.please_wait));
            progress.setMessage("Responding to Event....");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_CALENDAR);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // Cancel loading progress (spinner)
            progress.dismiss();
            // Nothing changes locally unless the service confirms the response.
            JSONObject result = jsonObject == null ? null : jsonObject.optJSONObject("result");
            // optString turns a boolean true into "true", so both a boolean and a string success
            // value pass.
            if (result == null || !result.optString("success").equals("true")) {
                updateUser("Unsuccessful response from Service", Toast.LENGTH_SHORT);
                return;
            }
            // Both caches are emptied before getOfflineCalendarEvents is called on the current
            // calendar view.
            MyApplication.getCalendarEntries().clear();
            MyApplication.getCalendarAddresses().clear();

            // Rejection removes the entry locally and closes the host activity instead of
            // refreshing this page.
            if (isRejecting){
                deleteEntryAndAddress();
                getActivity().finish();
                MyApplication.getCurrentCalendarView().getOfflineCalendarEvents();
            } else {
                // AcceptJob and AcknowledgeCalendarEntry set fields in updateCalendarEntry, and a
                // reply that carries the job's status sets it. For RescheduleJob the new start and
                // end strings were already written into event by respondToJob, so this write
                // stores them.
                updateCalendarEntry((String)reqHashMap.get("method"), result);
                // Remove fragment and replace with another - to refresh page
                MyApplication.getCurrentCalendarView().getOfflineCalendarEvents();
                refreshCurrentEventFragment();
            }

        }


    }

    private void checkIn() {

        Gson gson = new Gson();

        HashMap<String, Object> security = new HashMap<>();
        security.put("Encryption", "'" + EncryptionClass.encryptTransactionId() + "'");
        security.put("Password", "'" + MyApplication.getCurrentUser().getHashedPassword() + "'");
        security.put("TransactionId", "YOUR_TRANSACTION_ID");
        security.put("UserID", MyApplication.getCurrentUser().getUserId());
        security.put("Username", "'" + MyApplication.getCurrentUser().getUsername() + "'");

        GPSTracker gpsTracker = new GPSTracker(getActivity());

        if (gpsTracker.canGetLocation()) {
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();

            Map<String, Object> requestHashMap = new HashMap<>();
            Map<String, Object> params = new HashMap<>();

            params.put("security", gson.toJson(security));
            params.put("longitude", "'" + String.valueOf(longitude) + "'");
            params.put("latitude", "'" + String.valueOf(latitude) + "'");
            params.put("addressLine1", "'" + address.getAddressLine1() + "'");
            params.put("postcode", "'" + address.getPostcode() + "'");
            String dateTime = "/Date("+String.valueOf(new Date().getTime())+")/";
            params.put("dateTime", "'" + dateTime + "'");
            // This put replaces the JSON string stored under "security" above, so the request
            // carries the map itself.
            params.put("security", security);
            requestHashMap.put("params", params);
            if (MyApplication.getCurrentUser().isCheckedIn()){
                requestHashMap.put("method", "CheckOut");
            }else{
                requestHashMap.put("method", "CheckIn");
            }

            requestHashMap.put("id", "ServiceCal");

            new checkInService(requestHashMap, getActivity()).execute();
        } else {
            gpsTracker.showSettingsAlert();
        }

        // Runs in both branches, after any coordinates have been read.
        gpsTracker.stopUsingGPS();
    }

    private void updateUser(String message, int messageLength) {
        Toast.makeText(getActivity(), message, messageLength).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // FORMS_FRAGMENT is the request code both for FormsActivity and for the form-selection
        // dialog's target. A result under either finishes the host activity. Code 8 carries a
        // serialized "formRecord" extra.
        if (requestCode == FORMS_FRAGMENT) {
            getActivity().finish();
        } else if (requestCode == 8) {

            // Request code 8 expects a non-null Intent; its extras, when present, hold the
            // serialized "formRecord".
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                MyApplication.setCurrentFormRecord((FormRecord) bundle.getSerializable("formRecord"));
                // Set up navigation drawer
                setUpNavigationDrawerItems();

                // addressSum is set only if saveFormRecordToDb ran in this instance.
                updateUser("Form Instance: " + addressSum + " has been created", Toast.LENGTH_LONG);
                // Now to call forms and assigned
                Intent intent = new Intent(view.getContext(), FormsActivity.class);
                startActivityForResult(intent, FORMS_FRAGMENT);
            }
        }

    }

    /**
     * Removes any existing "dialog" fragment in a back-stacked transaction, then shows the
     * selection dialog through a separate new transaction. The dialog cannot be cancelled, and its
     * result reaches onActivityResult under the given request code.
     */
    private void showFormSelection(int request, FormRecord formRecord){
        if (getFragmentManager() != null) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            DialogFragment dialogFrag = MultiSelectFormFragment.newInstance(formRecord);
            dialogFrag.setTargetFragment(this, request);
            dialogFrag.setCancelable(false);
            dialogFrag.show(getFragmentManager().beginTransaction(), "dialog");
        }
    }
}
