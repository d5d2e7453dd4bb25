package com.fendefen.captureit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.MyApplication;
import com.telerik.widget.calendar.RadCalendarView;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import servicestub.Kept;

/** Steps shared by the calendar and job tests: log on, open the Calendar tab, tap a day, open a job. */
public abstract class CalendarAppTest extends AppTest {

    @Before
    public void forgetEarlierCalendar() {
        MyApplication.setUnscheduledCalEvents(null);
        MyApplication.setSelectedDayEvents(null);
    }

    /** Logs on online (keeping the default theme when asked) and opens the Calendar tab. */
    protected static MainActivity openCalendar(String user, String password) throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, user, password);
        waitUntil("the forms list", () -> {
            AlertDialog theme = ShadowAlertDialog.getLatestAlertDialog();
            if (theme != null && theme.isShowing())
                theme.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return shownFragment(activity) instanceof FormsListFragment;
        });
        showTab(activity, "tabCal");
        return activity;
    }

    protected static void showTab(MainActivity activity, String tag) {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
        waitForReplies();
    }

    /** Waits until the latest progress dialog (calendar load or job response) is closed. */
    protected static void waitForReplies() {
        waitUntil("the service replies", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
    }

    /** Taps the day of the shown month that holds the time; returns the intent it started, if any. */
    protected static Intent tapDay(MainActivity activity, long time) throws Exception {
        TestSupport.screenshot(activity, "calendar");   // lays the window out at phone size
        RadCalendarView view = (RadCalendarView) activity.findViewById(R.id.calendarView);
        Calendar month = (Calendar) view.getCalendar().clone();
        month.setTimeInMillis(System.currentTimeMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar day = (Calendar) view.getCalendar().clone();
        day.setTimeInMillis(time);
        int index = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float x = view.getWidth() / 7f * (index % 7 + 0.5f);
        float y = view.getHeight() / 8f * (index / 7 + 2.5f);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Takes the screen's picture without the views that slide animations are still drawing. */
    protected static void picture(Activity activity, String name) throws Exception {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.activitiesContainer);
        if (container != null)
            container.clearDisappearingChildren();
        TestSupport.screenshot(activity, name);
    }

    /** The start of the job as the app stored it, in milliseconds. */
    protected static long startOf(int itemId) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .parse(MyApplication.calendarEntries.get(itemId).getStartDate()).getTime();
    }

    /** Taps the day of the job and opens the day list. */
    protected static EventActivity openDayOf(MainActivity activity, int itemId) throws Exception {
        Intent intent = tapDay(activity, startOf(itemId));
        assertNotNull("the day opens its list", intent);
        return TestSupport.launch(intent);
    }

    /** Taps the job's row in the shown list and waits for any automatic acknowledge. */
    protected static void openJob(EventActivity events, int itemId) {
        ListView list = (ListView) events.findViewById(R.id.eventsListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (MyApplication.getSelectedDayEvents().get(i).getCalendarId() == itemId) {
                shadowOf(list).performItemClick(i);
                waitForReplies();
                return;
            }
        }
        throw new AssertionError("job " + itemId + " is not in the list");
    }

    protected static Kept.Job job(int itemId) {
        return service.jobs().stream().filter(j -> j.itemId() == itemId).findFirst().get();
    }
}
