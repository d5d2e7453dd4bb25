/*
 * Checks the calendar tab against the stub service's jobs: which job items end up in the
 * application-wide calendar maps, what opens when a day is tapped, what the tab shows offline from
 * the local cache, and the list behind the unscheduled button. Each test starts from openCalendar
 * with a user and password. Results are read both from the views and from the static collections
 * on MyApplication. The tests run in Robolectric's native graphics mode.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fendefen.captureit.activities.EventActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.helpers.MyApplication;
import com.telerik.widget.calendar.RadCalendarView;
import com.telerik.widget.calendar.events.Event;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** J17: the Calendar tab shows the user's jobs on their days, the day list and the unscheduled list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J17CalendarTest extends CalendarAppTest {

    /**
     * Builds each row from the events list adapter and reads its title text in adapter order, so a
     * test can compare the whole list at once.
     */
    private static List<String> titles(EventActivity events) {
        ListView list = (ListView) events.findViewById(R.id.eventsListView);
        List<String> out = new ArrayList<>();
        // getView with a null convert view makes a fresh view per position, so rows that are not
        // laid out on screen are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.eventTitleTextView)).getText().toString());
        return out;
    }

    @Test
    public void calendarShowsJobsOnTheirDaysAndTappedDayListsThem() throws Exception {
        MainActivity activity = openCalendar("jsmith", "Survey123");

        // one calendar and one button: the layout is inflated once
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.cal)).getChildCount());
        // job types other than 6 are not kept; unscheduled jobs are not on any day
        assertEquals("[7001, 7002, 7003, 7004, 7005, 7006, 7008]", new TreeSet<>(MyApplication.calendarEntries.keySet()).toString());
        // Addresses are keyed by address id 3001, separately from the job item ids above.
        assertEquals("Leeds", MyApplication.calendarAddresses.get(3001).getTownOrCity());

        // Opens job 7002's day; the action bar title is that day formatted as dd/MM/yyyy, and the
        // list holds that day's single job.
        EventActivity day = openDayOf(activity, 7002);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(startOf(7002)), day.getSupportActionBar().getTitle());
        assertEquals(List.of("Boiler survey - Piccadilly Gardens"), titles(day));
        picture(day, "calendar-day");
    }

    @Test
    public void offlineCalendarComesFromTheLocalCache() throws Exception {
        MainActivity activity = openCalendar("jsmith", "Survey123");
        showTab(activity, "tabDevice");
        goOffline();
        // Going offline and clearing the in-memory entries before returning to the tab means the
        // events shown must be reloaded from the database cache rather than taken from the map
        // filled online.
        MyApplication.calendarEntries.clear();
        showTab(activity, "tabCal");

        RadCalendarView calendar = (RadCalendarView) activity.findViewById(R.id.calendarView);
        // Events are looked up for job 7001's start date, and the first title is checked.
        List<Event> today = calendar.getEventAdapter().getEventsForDate(startOf(7001));
        assertEquals("Full property survey - 12 Park Row", today.get(0).getTitle());
        // The two unscheduled jobs are still available offline.
        assertEquals(2, MyApplication.getUnscheduledCalEvents().size());
    }

    @Test
    public void dayWithoutJobsOpensNothing() throws Exception {
        MainActivity activity = openCalendar("bwilson", "Password1");
        // For this user, tapping today yields no screen to open, and the unscheduled button stays
        // hidden.
        assertNull(tapDay(activity, System.currentTimeMillis()));
        assertEquals(View.GONE, activity.findViewById(R.id.unscheduledButton).getVisibility());
    }

    @Test
    public void unscheduledButtonListsUnscheduledJobs() throws Exception {
        MainActivity activity = openCalendar("jsmith", "Survey123");
        activity.findViewById(R.id.unscheduledButton).performClick();
        // The button queues an activity start; that intent is launched directly so its
        // EventActivity can be inspected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EventActivity events = TestSupport.launch(intent);

        assertEquals("Unscheduled Jobs", events.getSupportActionBar().getTitle());
        // The order of the two unscheduled titles is part of the check.
        assertEquals(List.of("Survey to book - 14 Park Row", "Evidence visit to book - Donegall Square"), titles(events));
    }
}
