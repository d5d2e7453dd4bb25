// Stand-in for the Telerik calendar event (Telerik is not served by any registry): a titled span
// of time with a colour, an all-day flag and a caller-chosen calendar id.
package com.telerik.widget.calendar.events;

import android.graphics.Color;

public class Event {

    private final String title;
    private final long startDate;
    private final long endDate;
    private boolean allDay;
    private int calendarId;
    private int eventColor = Color.BLUE;

    public Event(String title, long startDate, long endDate) {
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public int getEventColor() {
        return eventColor;
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }
}
