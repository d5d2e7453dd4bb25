// Stand-in for the Telerik calendar date helpers (Telerik is not served by any registry).
package com.telerik.widget.calendar;

import java.util.Calendar;

public final class CalendarTools {

    private CalendarTools() {
    }

    /**
     * Midnight at the start of the day holding the given time, in the calendar's time zone. The
     * calendar passed in is not changed.
     */
    public static long getDateStart(Calendar calendar, long date) {
        Calendar day = (Calendar) calendar.clone();
        day.setTimeInMillis(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
