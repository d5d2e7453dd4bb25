/*
 * Exercises a job's detail page, the EventFragment inside EventActivity, for each action it
 * offers. After each press the test checks three places: the page's own views, the job as the stub
 * service recorded it, and the local database or MyApplication's calendar map. Helpers open a job
 * from its calendar day or from the unscheduled list, look views up inside the fragment's view,
 * and press only buttons that are visible, then wait for service replies. Rescheduling goes
 * through the page's pickers: date then time, for the start and then the end.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.fragments.EventFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import servicestub.Kept;

/** J18: a job's detail page: accept, reject, acknowledge, status, reschedule, check in/out, start its form record. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J18JobDetailTest extends CalendarAppTest {

    /**
     * Logs on and opens the job's day, then hands that day screen to the inherited two-argument
     * openJob to open the job itself.
     */
    private static EventActivity openJob(String user, String password, int itemId) throws Exception {
        MainActivity activity = openCalendar(user, password);
        EventActivity events = openDayOf(activity, itemId);
        openJob(events, itemId);
        return events;
    }

    private static View shown(EventActivity events, int id) {
        // The controls belong to the fragment placed in activitiesContainer, so lookups go through
        // its view rather than the activity.
        EventFragment page = (EventFragment) events.getSupportFragmentManager().findFragmentById(R.id.activitiesContainer);
        return page.getView().findViewById(id);
    }

    private static String text(EventActivity events, int id) {
        return ((TextView) shown(events, id)).getText().toString();
    }

    private static void press(EventActivity events, int id) {
        View button = shown(events, id);
        // Asserting visibility first makes a press on a hidden button fail with "button shown"
        // instead of clicking it anyway; waitForReplies then lets the service answer before any
        // assertion runs.
        assertEquals("button shown", View.VISIBLE, button.getVisibility());
        button.performClick();
        waitForReplies();
    }

    @Test
    public void openingAJobAcknowledgesItAndAcceptMakesItAnAppointment() throws Exception {
        EventActivity events = openJob("jsmith", "Survey123", 7002);
        // Opening the page alone marks the job acknowledged on the service.
        assertTrue(job(7002).acknowledged());
        assertEquals("Customer: Tom Hughes", text(events, R.id.customerNameTextView));
        assertEquals("Customer Ref 1: ACME-4480", text(events, R.id.custRef1TextView));

        press(events, R.id.acceptEventButton);

        // Accepting sets service status 2, shown as "User Accepted"; the accept button hides, the
        // start-form button appears, and the in-memory calendar entry carries the same status.
        assertEquals(2, job(7002).status());
        assertEquals("Status: User Accepted", text(events, R.id.statusTextView));
        assertEquals(View.GONE, shown(events, R.id.acceptEventButton).getVisibility());
        assertEquals(View.VISIBLE, shown(events, R.id.formInstanceButton).getVisibility());
        assertEquals(2, MyApplication.calendarEntries.get(7002).getStatus());
        picture(events, "job-accepted");
    }

    @Test
    public void rejectRemovesTheJobHereAndOnTheService() throws Exception {
        EventActivity events = openJob("jsmith", "Survey123", 7004);
        press(events, R.id.rejectEventButton);

        // Rejecting sets status 9, finishes the page and drops the entry from the map, and the
        // database lookup for 7004 then yields an entry with item id 0.
        assertEquals(9, job(7004).status());
        assertTrue(events.isFinishing());
        assertFalse(MyApplication.calendarEntries.containsKey(7004));
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        assertEquals(0, db.getEntry(7004).getItemId());
        assertNull("the job's address is deleted too", db.getCalAddress(3004));
        db.close();
    }

    @Test
    public void customerNotInUpdatesTheJobStatus() throws Exception {
        EventActivity events = openJob("jsmith", "Survey123", 7003);
        press(events, R.id.customerNotInButton);

        // The status description is stored on the service and shown on the page, and the button
        // that sent it is hidden.
        assertEquals("Customer Not In", job(7003).statusDescription());
        assertEquals("Status: Customer Not In", text(events, R.id.statusTextView));
        assertEquals(View.GONE, shown(events, R.id.customerNotInButton).getVisibility());
    }

    @Test
    public void checkInAndOutSendTheDevicePosition() throws Exception {
        // Both location permissions are granted and GPS is enabled with a last known fix, so
        // check-in has a position to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.7997);
        here.setLongitude(-1.5492);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        EventActivity events = openJob("jsmith", "Survey123", 7001);

        // One button toggles: after checking in its text becomes "Check Out", and the second press
        // sends the check-out and sets it back.
        press(events, R.id.checkInButton);
        assertEquals("Check Out", text(events, R.id.checkInButton));
        press(events, R.id.checkInButton);

        assertEquals("Check In", text(events, R.id.checkInButton));
        // The service keeps events in order, so index 0 is the check-in; job id 9001 belongs to
        // item 7001 opened above, and the latitude is compared within 1e-6.
        Kept.CheckEvent in = service.checkEvents().get(0);
        assertEquals("CheckIn", in.kind());
        assertEquals(53.7997, in.latitude(), 1e-6);
        assertEquals(9001, in.jobId());
        assertEquals("CheckOut", service.checkEvents().get(1).kind());
    }

    @Test
    public void checkInWithoutAPositionOffersTheLocationSettings() throws Exception {
        EventActivity events = openJob("jsmith", "Survey123", 7001);
        // The count before the click shows that nothing is sent; with no permission or fix set up
        // here, the page asks to open Location Settings instead.
        int sent = service.checkEvents().size();
        shown(events, R.id.checkInButton).performClick();

        assertEquals("Location Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(sent, service.checkEvents().size());
    }

    @Test
    public void startFormCreatesTheJobsRecordAtItsAddress() throws Exception {
        EventActivity events = openJob("jsmith", "Survey123", 7001);
        // Starting the form opens FormsActivity and creates a record for job 9001 at the job's
        // address, with two started forms; that record becomes the current one.
        press(events, R.id.formInstanceButton);

        Intent forms = shadowOf(events).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), forms.getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        FormRecord record = db.getFormRecordByJobId(9001);
        assertEquals("12 Park Row", db.getAddress(record.getAddressId()).getAddressLine1());
        assertEquals(2, db.getStartedForms(record.getId()).size());
        db.close();
        assertEquals(record.getId(), MyApplication.getCurrentFormRecord().getId());
    }

    @Test
    public void jobWithoutFormsLinksTheRecordOfTheChosenForm() throws Exception {
        // Item 7008 has no forms of its own, so the button shows a chooser dialog, which appears
        // only after the looper runs.
        EventActivity events = openJob("jsmith", "Survey123", 7008);
        shown(events, R.id.formInstanceButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView forms = (ListView) choose.findViewById(R.id.formsListView);
        // Choosing the first form and pressing OK creates the job's record with just that one
        // started form.
        shadowOf(forms).performItemClick(0);
        choose.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(FormsActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        FormRecord record = db.getFormRecordByJobId(9008);
        assertEquals("2 Quay Street", db.getAddress(record.getAddressId()).getAddressLine1());
        assertEquals(1, db.getStartedForms(record.getId()).size());
        db.close();
    }

    /**
     * Reaches the job through the unscheduled button, launching the queued intent before opening
     * the job.
     */
    private static EventActivity openUnscheduled(MainActivity activity, int itemId) throws Exception {
        activity.findViewById(R.id.unscheduledButton).performClick();
        EventActivity events = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
        openJob(events, itemId);
        return events;
    }

    /** Picks the date and then the time through the page's two pickers. */
    private static void pick(EventActivity events, int dateId, int timeId, Calendar when) {
        // Both Calendar.MONTH and the date picker count months from zero, so the value passes
        // straight through.
        shown(events, dateId).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker is opened only after the date is confirmed, and takes the 24-hour hour
        // from HOUR_OF_DAY.
        shown(events, timeId).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Only the hour and minute are set; the date, seconds and milliseconds keep the current time's
     * values.
     */
    private static Calendar todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    @Test
    public void unscheduledJobIsScheduledOntoTheCalendar() throws Exception {
        MainActivity activity = openCalendar("jsmith", "Survey123");
        EventActivity events = openUnscheduled(activity, 7005);
        assertTrue(job(7005).acknowledged());

        pick(events, R.id.startDateTextViewSpinner, R.id.startTimeTextViewSpinner, todayAt(8, 0));
        pick(events, R.id.endDateTextViewSpinner, R.id.endTimeTextViewSpinner, todayAt(8, 45));
        press(events, R.id.scheduleButton);

        // Expected values are today's date plus the picked time, for example day + "T08:00:00";
        // substring(0, 19) keeps up to the seconds and drops any fraction or offset the service
        // adds.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(todayAt(8, 0).getTime());
        assertEquals(day + "T08:00:00", job(7005).startDate().substring(0, 19));
        assertEquals(day + "T08:45:00", job(7005).endDate().substring(0, 19));
        assertEquals(View.GONE, shown(events, R.id.scheduleButton).getVisibility());
        // After scheduling, tapping today opens the day, and the selected-day list puts 7005 ahead
        // of 7001.
        EventActivity today = TestSupport.launch(tapDay(activity, System.currentTimeMillis()));
        assertEquals(7005, MyApplication.getSelectedDayEvents().get(0).getCalendarId());
        assertEquals(7001, MyApplication.getSelectedDayEvents().get(1).getCalendarId());
    }

    @Test
    public void refusedRescheduleLeavesTheJobUnscheduled() throws Exception {
        MainActivity activity = openCalendar("jsmith", "Survey123");
        EventActivity events = openUnscheduled(activity, 7006);

        pick(events, R.id.startDateTextViewSpinner, R.id.startTimeTextViewSpinner, todayAt(10, 0));
        // The end (09:00) is before the start (10:00), and the service refuses it: a toast
        // appears, the job stays unscheduled on the service, and the schedule button stays
        // visible.
        pick(events, R.id.endDateTextViewSpinner, R.id.endTimeTextViewSpinner, todayAt(9, 0));
        press(events, R.id.scheduleButton);

        assertEquals("Unsuccessful response from Service", ShadowToast.getTextOfLatestToast());
        assertFalse(job(7006).scheduled());
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        // The stored start date keeps the value checked here rather than taking the picked time.
        assertEquals("0001-01-01T00:00:00.0000000+00:00", db.getEntry(7006).getStartDate());
        db.close();
        assertEquals(View.VISIBLE, shown(events, R.id.scheduleButton).getVisibility());
    }
}
