// Stand-in for the Telerik calendar selection mode (Telerik is not served by any registry). The
// app only uses single-day selection, so Single is the only mode.
package com.telerik.widget.calendar;

public enum CalendarSelectionMode {
    Single
}
