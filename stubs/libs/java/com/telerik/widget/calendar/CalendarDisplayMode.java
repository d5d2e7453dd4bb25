// Stand-in for the Telerik calendar display mode (Telerik is not served by any registry). The
// stand-in calendar only shows whole months, so Month is its only mode.
package com.telerik.widget.calendar;

public enum CalendarDisplayMode {
    Month
}
