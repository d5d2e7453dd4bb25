package com.fendefen.captureit.adapters;

import android.content.Context;

import com.telerik.widget.calendar.CalendarTools;
import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventAdapter;
import com.telerik.widget.calendar.events.EventRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The adapter selects the events visible on a given day and sorts them by start date.
 */
public class EventsForDayAdapter extends EventAdapter {

    private Calendar calendar;
    private List<Event> events;
    private EventRenderer renderer;

    public EventsForDayAdapter(Context context, Calendar calendar) {
        this(context, calendar, null);
    }

    public EventsForDayAdapter(Context context, Calendar calendar, List<Event> events) {
        super(context, calendar, events);
        // Creates a copy of the Calendar
        this.calendar = (Calendar) calendar.clone();
        this.events = events;
        renderer = new EventRenderer(context);
    }

    @Override
    public List<Event> getEventsForDate(Long date) {
        List<Event> eventsForCurrentDate = null;

        if (events != null) {
            // Sets a clone of the Calendar with the correct day
            Calendar calendar = (Calendar) this.calendar.clone();

            // Gets the very beginning of the day
            Long day = CalendarTools.getDateStart(this.calendar, date);
            calendar.setTimeInMillis(day);

            // Shift the calendar by one day to later check whether event's start date is before the end date of the current day
            calendar.add(Calendar.DATE, 1);
            // Adding one DATE instead of 86,400,000 ms keeps the end at the next midnight across
            // daylight-saving days of 23 or 25 hours.
            Long endDate = calendar.getTimeInMillis();

            List<Event> filteredEvents = new ArrayList<Event>();

            for (Event event : events) {
                if (event != null) {
                    if (eventShouldBeVisible(event, day, endDate)) {
                        filteredEvents.add(event);
                    }
                }
            }

            eventsForCurrentDate = quicksort(filteredEvents);
        }

        return eventsForCurrentDate;
    }

    /**
     * @param event
     * @param startDate day, which should be shown in the calendar
     * @param endDate is one day ahead of the startDate
     * @return true if:
     * - 'event' is allDay, and its start date is between 'startDate' and 'endDate'
     * - 'event' is NOT allDay, and its span overlaps the day
     */
    private boolean eventShouldBeVisible(Event event, Long startDate, Long endDate) {

        // Both ranges are half-open. A timed event ending exactly at the day's start is excluded,
        // as is any event starting exactly at endDate. For example, an event from 23:00 to 00:00
        // is not shown on the following day.
        return (event.isAllDay() && event.getStartDate() >= startDate && event.getStartDate() < endDate) || (!event.isAllDay() && (startDate < event.getEndDate() && endDate > event.getStartDate()));
    }

    /**
     * Recursive quicksort by start date, ascending. Lists of size 0 or 1 are returned as given;
     * larger ones come back as new lists. The pivot index ceil(n / 2) is always valid for n >= 2:
     * n = 2 gives 1 and n = 5 gives 3. Events with the same start as the pivot go to the lower
     * side.
     */
    private List<Event> quicksort(List<Event> eventsList) {

        if (eventsList.size() > 1) {
            int firstIndex = (int) Math.ceil(eventsList.size() / 2.0);
            Event firstEvent = eventsList.get(firstIndex);

            List<Event> lessList = new ArrayList<Event>();
            List<Event> moreList = new ArrayList<Event>();

            for (int i = 0; i < eventsList.size(); i++) {
                if (eventsList.get(i).getStartDate() <= firstEvent.getStartDate()) {
                    if (i != firstIndex) {
                        lessList.add(eventsList.get(i));
                    }
                } else {
                    moreList.add(eventsList.get(i));
                }
            }

            eventsList = concatenate(quicksort(lessList),
                    firstEvent, quicksort(moreList));
        }

        return eventsList;
    }

    /**
     * Builds a new list of list1, then the pivot, then list2; the inputs are not changed.
     */
    private List<Event> concatenate(List<Event> list1, Event firstEvent, List<Event> list2) {
        List<Event> concatenated = new ArrayList<Event>();

        for (int i = 0; i < list1.size(); i++) {
            concatenated.add(list1.get(i));
        }

        concatenated.add(firstEvent);

        for (int i = 0; i < list2.size(); i++) {
            concatenated.add(list2.get(i));
        }

        return concatenated;
    }
}
