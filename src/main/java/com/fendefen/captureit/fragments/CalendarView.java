/*
 * Loads the signed-in user's calendar jobs and draws them on a month calendar, with scheduled jobs
 * placed on their dates and unscheduled ones kept in a shared list behind a button. When online it
 * first deletes the user's stored calendar data. It then runs an asynchronous chain: fetch
 * scheduled entries, fetch each entry's details and store the qualifying ones, then do the same
 * for unscheduled entries. The chain ends in getOfflineCalendarEvents, which rebuilds the calendar
 * from the local database; when offline, that method is called directly. State shared across the
 * steps sits in customJobCounter, unscheduledProgress and the static collections on MyApplication.
 */
package com.fendefen.captureit.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.adapters.EventsForDayAdapter;
import com.fendefen.captureit.classes.CalUserInfo;
import com.fendefen.captureit.classes.CalendarAddress;
import com.fendefen.captureit.classes.CalendarEntry;
import com.fendefen.captureit.classes.Range;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;
import com.telerik.android.common.Function;
import com.telerik.widget.calendar.CalendarCell;
import com.telerik.widget.calendar.CalendarDisplayMode;
import com.telerik.widget.calendar.CalendarSelectionMode;
import com.telerik.widget.calendar.RadCalendarView;
import com.telerik.widget.calendar.events.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarView extends LinearLayout {
    /**
     * Number of per-entry detail requests still outstanding in the current phase. ServiceCalendar
     * sets it to the entry count and each getEntryInfo result decrements it. The phase's next step
     * runs only when it reaches zero.
     */
    private int customJobCounter;
    private RadCalendarView calendarView;
    Button unscheduledButton;
    /**
     * Created by ServiceCalendar only when a progress dialog is requested.
     * getOfflineCalendarEvents dismisses it at the end of the chain if it is still showing.
     */
    ProgressDialog unscheduledProgress;
    /**
     * Formats the request range bounds as year-month-day with no time part.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Passes defStyle 0, so every constructor ends in init().
     */
    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the calendar layout, sets the needed functions on click
     * listeners and makes the desired custom changes.
     */
    private void init() {
        // Inflation has to come first, because the findViewById calls below and in setUpCalendar
        // look up views inside this layout.
        inflate(getContext(), R.layout.fragment_calendar, this);

        unscheduledButton = (Button) findViewById(R.id.unscheduledButton);
        unscheduledButton.setOnClickListener(unscheduledOnClickListener());
        // Hidden by default and shown for users allowed to schedule calendar jobs.
        // getOfflineCalendarEvents may hide it again when no unscheduled entries are found.
        unscheduledButton.setVisibility(GONE);
        if (MyApplication.getCurrentUser().isCanScheduleCalJobs())
            unscheduledButton.setVisibility(VISIBLE);

        setUpCalendar();
    }

    /**
     * Click listener to direct the user to a list of unscheduled events.
     *
     * @return View.OnClickListener
     */
    private View.OnClickListener unscheduledOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared selected-day list is replaced before the activity starts. This launch
                // sets the boolean "unscheduled" extra, whereas the cell click listener sets a
                // "date" extra.
                MyApplication.setSelectedDayEvents(MyApplication.unscheduledCalEvents);

                Intent eventsIntent = new Intent(getContext(), EventActivity.class);
                eventsIntent.putExtra("unscheduled", true);
                getContext().startActivity(eventsIntent);
            }
        };
    }

    /**
     * Queries the database and retrieve all entries for the current user.
     */
    private void getEntries() {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            // If open() returns false the read is skipped without notice, and any exception is
            // printed and swallowed. The return value of getAllEntries is not kept; the caller
            // reads MyApplication.calendarEntries afterwards.
            if (dbHelper.open()) {
                dbHelper.getAllEntries(MyApplication.getCurrentUser().getUserId());
                dbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the database and retrieve all addresses for the current user.
     */
    private void getAddresses() {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            // Same pattern as getEntries, for addresses. Failures are printed and swallowed, so
            // the caller cannot tell an empty result from a failed one.
            if (dbHelper.open()) {
                dbHelper.getAllAddresses(MyApplication.getCurrentUser().getUserId());
                dbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize the needed calendar settings and declaring variables for
     * it's use.
     */
    private void setUpCalendar() {
        calendarView = (RadCalendarView) findViewById(R.id.calendarView);
        if (calendarView != null) {
            // A single day can be selected at a time. Months and years change only by vertical
            // swipe, and swipes never change the display mode.
            calendarView.setSelectionMode(CalendarSelectionMode.Single);
            calendarView.getGestureManager().setSwipeHorizontalToChangeMonths(false);
            calendarView.getGestureManager().setSwipeVerticalToChangeMonths(true);
            calendarView.getGestureManager().setSwipeHorizontalToChangeYears(false);
            calendarView.getGestureManager().setSwipeVerticalToChangeYears(true);

            calendarView.getGestureManager().setSwipeUpToChangeDisplayMode(false);
            calendarView.getGestureManager().setSwipeDownToChangeDisplayMode(false);

            calendarView.setOnCellClickListener(calendarOnCellClickListener());
            // Opens on the month containing the current time.
            calendarView.setDisplayDate(new Date().getTime());

            // Colours dates: Sundays red, all other days black. The Calendar is created once for
            // this function and reused for every date asked about. For example, a millisecond
            // value that falls on a Sunday in the device time zone returns Color.RED.
            calendarView.setDateToColor(new Function<Long, Integer>() {
                Calendar calendar = Calendar.getInstance();

                @Override
                public Integer apply(Long aLong) {
                    calendar.setTimeInMillis(aLong);
                    return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? Color.RED : Color.BLACK;
                }
            });
        }
    }

    /**
     * Retrieves locally stored calendar entries and puts them into a list and
     * sent back to the calendar view for population. If no unscheduled
     * entries are available the user is notified.
     */
    public void getOfflineCalendarEvents() {
        // The shared maps are cleared before reloading from the database so entries from an
        // earlier load are not counted twice.
        MyApplication.calendarEntries.clear();
        MyApplication.calendarAddresses.clear();
        getEntries();
        getAddresses();

        List<Event> scheduledEvents = new ArrayList<>();
        List<Event> unscheduledEvents = new ArrayList<>();
        // Each stored entry becomes one calendar Event, with its map key used as the Event's
        // calendar id.
        for (Map.Entry<Integer, CalendarEntry> entry : MyApplication.calendarEntries.entrySet()) {
            int key = entry.getKey();
            CalendarEntry calEntry = entry.getValue();
            String start = calEntry.getStartDate();
            String end = calEntry.getEndDate();
            String description = calEntry.getItemDescription();

            try {
                // If either date string fails to parse, the exception is caught below and only
                // that entry is skipped; the loop carries on.
                Date startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(start);
                Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(end);
                long eventStart = startDate.getTime();
                // The end gets one extra millisecond, so an entry whose start and end strings are
                // equal still ends after it starts.
                long eventEnd = endDate.getTime() + 1;

                Event event = new Event(description, eventStart, eventEnd);
                event.setAllDay(calEntry.getAllDay());
                event.setCalendarId(key);
                event.setEventColor(getResources().getColor(R.color.android_green));

                // An event goes to the unscheduled list only when its start string matches this
                // exact value; every other start that parsed counts as scheduled.
                if (!start.equals("0001-01-01T00:00:00.0000000+00:00"))
                    scheduledEvents.add(event);
                else
                    unscheduledEvents.add(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only scheduled events reach the calendar adapter; unscheduled ones are held separately.
        // notifyDataChanged redraws the view with the new events.
        EventsForDayAdapter eventsForDayAdapter = new EventsForDayAdapter(getContext(), calendarView.getCalendar(), scheduledEvents);
        calendarView.setEventAdapter(eventsForDayAdapter);
        calendarView.getEventAdapter().setEvents(scheduledEvents);
        calendarView.notifyDataChanged();

        // When unscheduled events exist, the shared list is replaced but the button's visibility
        // is left as is. When there are none, the button is hidden and a toast is shown, even for
        // users who may schedule jobs.
        if (!unscheduledEvents.isEmpty())
            MyApplication.setUnscheduledCalEvents(unscheduledEvents);
        else {
            unscheduledButton.setVisibility(GONE);
            updateUser("No Unscheduled Jobs in Calendar", Toast.LENGTH_LONG);
        }

        // This method ends both the offline and the online path, so it closes whichever progress
        // indicator is open: this view's dialog if it is showing, otherwise the current event
        // fragment's.
        if (unscheduledProgress != null && unscheduledProgress.isShowing())
            unscheduledProgress.dismiss();
        else if (MyApplication.getCurrentEventFragment() != null)
            MyApplication.getCurrentEventFragment().dismissProgress();
    }

    /**
     * Checking for a connection, if no connection is found the locally stored
     * calendar entries are retrieved and populated. If a connection is found
     * the local database is flushed of all calendar data then connection is
     * established.
     * @param showProgress boolean - show progress dialog here
     */
    public void getCalendarEvents(boolean showProgress) {
        MyApplication.calendarEntries.clear();
        MyApplication.calendarAddresses.clear();

        // Offline, the calendar is filled from whatever is stored locally. Online, the user's
        // stored calendar data is deleted before the request. If the request chain fails, that
        // data is not restored, and the final offline read shows only what was stored during this
        // run.
        if (!MyApplication.networkConnectionFound(getContext()))
            getOfflineCalendarEvents();
        else {
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                if (dbHelper.open()) {
                    dbHelper.deleteCalendarInfo(MyApplication.getCurrentUser().getUserId());
                    dbHelper.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Starts the asynchronous chain: scheduled entries, then per-entry details, then
            // unscheduled entries and their details, and finally getOfflineCalendarEvents draws
            // the calendar from the database.
            getScheduledEvents(showProgress);
        }
    }

    /**
     * Retrieves all calendar entries available for the user currently signed in
     */
    private void getScheduledEvents(boolean showProgress) {
        CalUserInfo userInfo = new CalUserInfo();

        // Adding 90 days and then subtracting 180 leaves the start 90 days before today. For a
        // given day D, the range sent is D-90 to D+90.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, 90);
        Date endDate = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -180);
        Date startDate = cal.getTime();

        userInfo.setUsername(MyApplication.getCurrentUser().getUsername());
        userInfo.setPassword(MyApplication.getCurrentUser().getHashedPassword());
        userInfo.setEncrypt(EncryptionClass.encryptTransactionId());
        userInfo.setJobToAssessorNo(MyApplication.getCurrentUser().getFendefenNo());
        userInfo.setTransactionId("TRANSACTION_ID_PLACEHOLDER");
        userInfo.setRange(new Range(df.format(startDate), df.format(endDate)));

        Gson gson = new Gson();
        Map<String, Object> requestHashMap = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        // Gson turns the credentials into JSON text, so UserCredentials is nested inside params as
        // a string, not as an object.
        params.put("UserCredentials", gson.toJson(userInfo));
        requestHashMap.put("params", params);
        requestHashMap.put("method", "UserCalendars");
        requestHashMap.put("id", "ServiceCal");

        // scheduled is true, so once every detail request for this phase has finished, the chain
        // moves on to getUnscheduledEvents.
        new ServiceCalendar(requestHashMap, getContext(), showProgress, true).execute();
    }

    /**
     * Retrieves all available unscheduled calendar entries for the current
     * user.
     */
    private void getUnscheduledEvents() {
        CalUserInfo userInfo = new CalUserInfo();

        // Same arithmetic as the scheduled range, but wider: +180 then -360 gives D-180 to D+180.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, 180);
        Date endDate = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -360);
        Date startDate = cal.getTime();

        userInfo.setUsername(MyApplication.getCurrentUser().getUsername());
        userInfo.setPassword(MyApplication.getCurrentUser().getHashedPassword());
        userInfo.setEncrypt(EncryptionClass.encryptTransactionId());
        userInfo.setJobToAssessorNo(MyApplication.getCurrentUser().getFendefenNo());
        userInfo.setTransactionId("TRANSACTION_ID_PLACEHOLDER");
        userInfo.setRange(new Range(df.format(startDate), df.format(endDate)));

        Gson gson = new Gson();
        Map<String, Object> unscheduledRequestHashMap = new HashMap<>();
        Map<String, Object> unscheduledParams = new HashMap<>();
        unscheduledParams.put("UserCredentials", gson.toJson(userInfo));
        // Asks for page 1 with a page size of 30; no further pages are requested here.
        unscheduledParams.put("pageSize", 30);
        unscheduledParams.put("requestedPage", 1);
        unscheduledRequestHashMap.put("params", unscheduledParams);
        unscheduledRequestHashMap.put("method", "GetUnscheduledJobs");
        unscheduledRequestHashMap.put("id", "ServiceCal");

        // No progress dialog is shown, and scheduled is false, so this phase ends the chain with
        // getOfflineCalendarEvents.
        new ServiceCalendar(unscheduledRequestHashMap, getContext(), false, false).execute();
    }

    /**
     * Requests the full details of a single calendar entry.
     *
     * @param entry     CalendarEntry, used in getEntryInfo class
     * @param scheduled boolean
     */
    private void getCustomJobInfo(CalendarEntry entry, boolean scheduled) {
        CalUserInfo userInfo = new CalUserInfo();
        userInfo.setUsername(MyApplication.getCurrentUser().getUsername());
        userInfo.setPassword(MyApplication.getCurrentUser().getHashedPassword());
        userInfo.setEncrypt(EncryptionClass.encryptTransactionId());
        userInfo.setJobToAssessorNo(MyApplication.getCurrentUser().getFendefenNo());
        userInfo.setTransactionId("TRANSACTION_ID_PLACEHOLDER");
        // This request carries the entry's item id instead of a date range.
        userInfo.setItemId(entry.getItemId());

        Gson gson = new Gson();
        Map<String, Object> requestHashMap = new HashMap<>();
        Map<String, Object> unscheduledParams = new HashMap<>();
        unscheduledParams.put("Job", gson.toJson(userInfo));
        requestHashMap.put("params", unscheduledParams);
        requestHashMap.put("method", "GetCalendarEntryById");
        requestHashMap.put("id", "ServiceCal");
        // The entry and the phase flag travel with the task, so its result can store this entry
        // and pick the next step.
        new getEntryInfo(requestHashMap, getContext(), entry, scheduled).execute();
    }

    /**
     * Method used throughout this class to send messages to the user in the
     * form of a Toast notification
     * @param message String
     * @param messageLength int, LENGTH_SHORT = 0 or LENGTH_LONG = 1
     */
    private void updateUser(String message, int messageLength) {
        Toast.makeText(getContext(), message, messageLength).show();
    }

    /**
     * Class to retrieve a single calendar entry and store it locally, along
     * with its address and form IDs, when it qualifies.
     */
    private class getEntryInfo extends AsyncTask<String, String, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();
        Context context;
        CalendarEntry entry;
        boolean scheduled;

        public getEntryInfo(Map<String, Object> reqHashMap, Context context, CalendarEntry entry, boolean scheduled) {
            this.reqHashMap = reqHashMap;
            this.context = context;
            this.entry = entry;
            this.scheduled = scheduled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // Runs off the main thread; the response is handled in onPostExecute on the main
            // thread.
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_CALENDAR);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The decrement comes before any parsing, so a null, malformed or failed response
            // still counts as finished and the counter can still reach zero. All onPostExecute
            // calls run on the main thread, so decrements from parallel tasks do not interleave.
            customJobCounter--;

            try {
                // A null response throws here and is caught below. The check is a text search over
                // the whole response, so "result" anywhere in it, even inside a value, passes.
                if (jsonObject.toString().contains("result")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                    // optString turns a JSON boolean true into the text "true", so both a boolean
                    // and a string success value match.
                    if (resultJsonObject.optString("success").equals("true")) {
                        JSONObject calendarEntryJsonObject = resultJsonObject.optJSONObject("calendarEntry");
                        JSONArray jobDetails = calendarEntryJsonObject.optJSONArray("jobTypesDetail");

                        boolean addEntry;
                        // An entry is kept only when its first job type has fendefenTypeId 6 or when
                        // it has no job types. Other job types are never stored.
                        if (jobDetails.length() > 0) {
                            if (jobDetails.getJSONObject(0).optInt("fendefenTypeId", 0) == 6)
                                addEntry = true;
                            else
                                addEntry = false;
                        } else
                            addEntry = true;

                        if (addEntry) {
                            // An entry with no m_CalendarForms array is not stored, even when it
                            // passed the job type check.
                            JSONArray formIDJsonArray = calendarEntryJsonObject.optJSONArray("m_CalendarForms");
                            if (formIDJsonArray != null) {
                                String formIDList = "";
                                for (int i = 0; i < formIDJsonArray.length(); i++) {
                                    int formID = formIDJsonArray.getJSONObject(i).getInt("m_FormID");
                                    // Builds a comma-separated list, adding a comma after every id
                                    // except the last. For example, form ids 4, 7 and 9 give
                                    // "4,7,9".
                                    formIDList += i + 1 == formIDJsonArray.length() ? String.valueOf(formID) : String.valueOf(formID) + ",";
                                }

                                CalendarAddress calendarAddress = entry.getAddress();
                                // The entry's address is stored before the entry itself.
                                addAddress(calendarAddress);

                                entry.setFormIDList(formIDList);
                                // The entry returned by insertEvent replaces the one held by the
                                // task.
                                entry = addEvent(entry);
                            }
                        }
                    } else
                        updateUser("Success Error", Toast.LENGTH_LONG);
                } else
                    updateUser("Result Error", Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the result that brings the counter to zero starts the next step: the
            // unscheduled fetch after the scheduled phase, or the final database read after the
            // unscheduled phase.
            if (customJobCounter == 0) {
                if (scheduled)
                    getUnscheduledEvents();
                else
                    getOfflineCalendarEvents();
            }
        }
    }

    /**
     * Class to retrieve the calendar entries, this class retrieves all
     * available events for the current user from Service Calendar.
     */
    private class ServiceCalendar extends AsyncTask<String, String, JSONObject> {
        Map<String, Object> reqHashMap = new HashMap<>();
        Context context;
        boolean showProgress;
        boolean scheduled;

        public ServiceCalendar(Map<String, Object> reqHashMap, Context context, boolean showProgress, boolean scheduled) {
            this.reqHashMap = reqHashMap;
            this.context = context;
            this.showProgress = showProgress;
            this.scheduled = scheduled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user and stays up until
            // getOfflineCalendarEvents dismisses it at the end of the chain.
            if (showProgress) {
                unscheduledProgress = new ProgressDialog(context, R.style.DarkPopUpTheme);
                unscheduledProgress.setTitle(R.string.please_wait);
                unscheduledProgress.setMessage("Populating Calendar...");
                unscheduledProgress.setCancelable(false);
                unscheduledProgress.show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_CALENDAR);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            List<CalendarEntry> jobEntries = new ArrayList<>();

            try {
                // A null response throws here and is caught, leaving jobEntries empty so the chain
                // still continues below.
                if (jsonObject.toString().contains("result")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                    String successString = resultJsonObject.optString("success");
                    // Reads result.calendarEntires.calendars[0].entries, so only the first
                    // calendar is used. A missing key throws and skips every entry. These are read
                    // before the success check, so a failed response that lacks them ends in the
                    // catch with no toast.
                    JSONObject calEntriesJsonObject = resultJsonObject.getJSONObject("calendarEntires");
                    JSONArray calendarsJsonArray = calEntriesJsonObject.getJSONArray("calendars");
                    JSONObject calJsonObject = calendarsJsonArray.getJSONObject(0);
                    JSONArray entryJsonArray = calJsonObject.getJSONArray("entries");

                    if (successString.equals("true")) {
                        for (int i = 0; i < entryJsonArray.length(); i++) {
                            JSONObject entriesJsonObject = entryJsonArray.getJSONObject(i);
                            JSONObject dataJsonObject = entriesJsonObject.getJSONObject("data");
                            JSONObject addressJsonObject = dataJsonObject.getJSONObject("address");

                            CalendarEntry event = new CalendarEntry();
                            // The address comes from the nested data.address object, but its user
                            // id is taken from the entry.
                            CalendarAddress address = new CalendarAddress(entriesJsonObject.optInt("userId"), addressJsonObject.optInt("addressID"), addressJsonObject.optString("addressLine1"),
                                    addressJsonObject.optString("addressLine2"), addressJsonObject.optInt("country"), addressJsonObject.optString("customerFirstName"),
                                    addressJsonObject.optString("customerLastName"), addressJsonObject.optString("customerPhone"), addressJsonObject.optString("email"),
                                    addressJsonObject.optString("postcode"), addressJsonObject.optString("title"), addressJsonObject.optString("townOrCity"),
                                    addressJsonObject.optString("uPRN"));

                            event.setActive(entriesJsonObject.optBoolean("active"));
                            event.setAllDay(entriesJsonObject.optBoolean("allDay"));
                            event.setAssessmentType(entriesJsonObject.optInt("assessmentType"));
                            event.setAssessmentTypeId(entriesJsonObject.optInt("assessmentTypeId"));
                            event.setCalendarId(entriesJsonObject.optInt("calandarId"));
                            event.setCustomType(entriesJsonObject.optInt("customType"));
                            event.setCustomerReference1(entriesJsonObject.optString("customerReference1"));
                            event.setCustomerReference2(entriesJsonObject.optString("customerReference2"));
                            event.setCustomerReference3(entriesJsonObject.optString("customerReference3"));
                            event.setAddress(address);
                            event.setEndDate(entriesJsonObject.optString("endDate"));
                            // The acknowledgement flag is stored as 1 or 0.
                            event.setIsAck(entriesJsonObject.optBoolean("isAknowledge") ? 1 : 0);
                            event.setItemDescription(entriesJsonObject.optString("itemDescription"));
                            event.setItemId(entriesJsonObject.optInt("itemId"));
                            event.setJobId(entriesJsonObject.optInt("jobId"));
                            event.setJobToAssessorNo(entriesJsonObject.optString("jobToAssessorNo"));
                            event.setLastUpdated(entriesJsonObject.optString("lastUpdated"));
                            event.setNotes(entriesJsonObject.optString("notes"));
                            event.setRdSAPID(entriesJsonObject.optInt("rdSAPID"));
                            event.setStartDate(entriesJsonObject.optString("startDate"));
                            event.setStatus(entriesJsonObject.optInt("status"));
                            event.setStatusDescription(entriesJsonObject.optString("statusDescription"));
                            event.setType(entriesJsonObject.optInt("type"));
                            event.setUserId(entriesJsonObject.optInt("userId"));
                            // Links the entry to its address record by the address id.
                            event.setCalAddId(addressJsonObject.optInt("addressID"));

                            jobEntries.add(event);
                        }
                    } else
                        updateUser("Success Error", Toast.LENGTH_LONG);
                } else
                    updateUser("Result Error", Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A phase with no entries, whether the list was empty, the response was an error or
            // parsing failed, skips the detail requests and goes straight to its next step, so the
            // chain still ends in getOfflineCalendarEvents.
            if (jobEntries.size() > 0) {
                // The counter is set before any request starts. Their results arrive on the main
                // thread after this method returns, so none can decrement it too early.
                customJobCounter = jobEntries.size();

                for (CalendarEntry entry : jobEntries)
                    getCustomJobInfo(entry, scheduled);
            } else {
                if (scheduled)
                    getUnscheduledEvents();
                else
                    getOfflineCalendarEvents();
            }
        }
    }

    /**
     * Runs the needed command to add an entry to the database.
     *
     * @param cal CalendarEntry, to be added to the database
     * @return CalendarEntry, added locally
     */
    private CalendarEntry addEvent(CalendarEntry cal) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            if (dbHelper.open()) {
                // If the database cannot be opened or the insert throws, the entry passed in is
                // returned unchanged.
                cal = dbHelper.insertEvent(cal);
                dbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cal;
    }

    /**
     * Runs the needed command to add an address to the database.
     *
     * @param address CalendarAddress, to be added to the database
     */
    private void addAddress(CalendarAddress address) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            if (dbHelper.open()) {
                // Failures are printed and swallowed; the entry is still stored afterwards by the
                // caller.
                dbHelper.insertCalAddress(address);
                dbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener set to populate a list of events available on the selected date
     *
     * @return RadCalendarView.OnCellClickListener
     */
    private RadCalendarView.OnCellClickListener calendarOnCellClickListener() {
        return new RadCalendarView.OnCellClickListener() {
            @Override
            public void onCellClick(CalendarCell calendarCell) {
                // Taps act only in month display mode; in other modes they are ignored.
                if (calendarView.getDisplayMode() == CalendarDisplayMode.Month) {
                    if (calendarCell.getEvents() != null) {
                        // The cell's events are sorted by start time and stored as the shared
                        // selected-day list before EventActivity opens with the cell's date.
                        MyApplication.setSelectedDayEvents(quicksort(calendarCell.getEvents()));

                        Intent eventsIntent = new Intent(getContext(), EventActivity.class);
                        eventsIntent.putExtra("date", calendarCell.getDate());
                        getContext().startActivity(eventsIntent);
                    } else
                        updateUser("No jobs available for selected date", Toast.LENGTH_SHORT);
                }
            }
        };
    }

    /**
     * Simple quick sort method implementation for sorting the list of events
     * of a selected date. The main determining factor when sorting the
     * list is the time the event starts.
     *
     * @param events List<Event>, unsorted
     * @return List<Event>, sorted
     */
    private List<Event> quicksort(List<Event> events) {
        // A list of zero or one events is returned as is: the same list object, not a copy.
        if (events.size() > 1) {
            // The pivot is at index ceil(n/2), which stays inside the list for n of at least 2.
            // For n = 2 that index is 1; for n = 3 it is 2.
            int middle = (int) Math.ceil((double) events.size() / 2);
            Event pivotEvent = events.get(middle);

            List<Event> less = new ArrayList<>();
            List<Event> greater = new ArrayList<>();

            for (int i = 0; i < events.size(); i++) {
                // Events that start at the same time as the pivot go to the less list. The pivot
                // itself is skipped by index, so it appears exactly once. Trace for start times
                // 30, 10, 20: the pivot is 20 at index 2, 30 goes to greater and 10 to less,
                // giving 10, 20, 30.
                if (events.get(i).getStartDate() <= pivotEvent.getStartDate()) {
                    if (i == middle)
                        continue;
                    less.add(events.get(i));
                } else
                    greater.add(events.get(i));
            }
            // Each recursive level returns a new list built by concatenate.
            return concatenate(quicksort(less), pivotEvent, quicksort(greater));
        } else
            return events;
    }

    /**
     * Joins the lower list, the pivot event and the higher list, in that
     * order, into a new list.
     *
     * @param less       List<Event>, low time
     * @param pivotEvent Event
     * @param greater    List<Event>, high time
     * @return List<Event>, sorted
     */
    private List<Event> concatenate(List<Event> less, Event pivotEvent, List<Event> greater) {
        // A fresh list is built, so neither input list is changed.
        List<Event> list = new ArrayList<>();
        for (int i = 0; i < less.size(); i++)
            list.add(less.get(i));

        list.add(pivotEvent);

        for (int i = 0; i < greater.size(); i++)
            list.add(greater.get(i));

        return list;
    }
}
