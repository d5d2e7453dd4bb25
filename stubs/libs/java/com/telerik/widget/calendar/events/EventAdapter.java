// Stand-in for the Telerik calendar event adapter (Telerik is not served by any registry): holds
// the events a RadCalendarView shows and picks those of one day. The app subclasses it and
// overrides getEventsForDate.
package com.telerik.widget.calendar.events;

import android.content.Context;

import com.telerik.widget.calendar.CalendarTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventAdapter {

    private final Calendar calendar;
    private List<Event> events;

    /**
     * @param events may be null (no events)
     */
    public EventAdapter(Context context, Calendar calendar, List<Event> events) {
        this.calendar = (Calendar) calendar.clone();
        this.events = events;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * The events shown on the day holding the given time, in list order, or null when the
     * adapter has no events. A timed event is shown on every day its span overlaps; an all-day
     * event on the day it starts.
     */
    public List<Event> getEventsForDate(Long date) {
        if (events == null)
            return null;
        long dayStart = CalendarTools.getDateStart(calendar, date);
        Calendar next = (Calendar) calendar.clone();
        next.setTimeInMillis(dayStart);
        next.add(Calendar.DATE, 1);
        long dayEnd = next.getTimeInMillis();

        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (event == null)
                continue;
            boolean visible = event.isAllDay()
                    ? event.getStartDate() >= dayStart && event.getStartDate() < dayEnd
                    : event.getStartDate() < dayEnd && event.getEndDate() > dayStart;
            if (visible)
                result.add(event);
        }
        return result;
    }
}
