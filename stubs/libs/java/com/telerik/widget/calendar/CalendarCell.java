// Stand-in for the Telerik calendar cell (Telerik is not served by any registry): the day a user
// tapped, as handed to RadCalendarView.OnCellClickListener.
package com.telerik.widget.calendar;

import com.telerik.widget.calendar.events.Event;

import java.util.List;

public class CalendarCell {

    private final long date;
    private final List<Event> events;

    CalendarCell(long date, List<Event> events) {
        this.date = date;
        this.events = events;
    }

    /**
     * Midnight at the start of the cell's day, in milliseconds.
     */
    public long getDate() {
        return date;
    }

    /**
     * The day's events as the calendar's EventAdapter gives them, or null when the day has none.
     */
    public List<Event> getEvents() {
        return events;
    }
}
