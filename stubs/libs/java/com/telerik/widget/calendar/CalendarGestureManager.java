// Stand-in for the Telerik calendar gesture manager (Telerik is not served by any registry).
package com.telerik.widget.calendar;

/**
 * Which swipes change the shown month or year. Display-mode swipes are stored only: the
 * stand-in has the month mode alone.
 */
public class CalendarGestureManager {
    boolean swipeHorizontalToChangeMonths = true;
    boolean swipeVerticalToChangeMonths;
    boolean swipeHorizontalToChangeYears;
    boolean swipeVerticalToChangeYears;
    private boolean swipeUpToChangeDisplayMode;
    private boolean swipeDownToChangeDisplayMode;

    CalendarGestureManager() {
    }

    public void setSwipeHorizontalToChangeMonths(boolean value) {
        swipeHorizontalToChangeMonths = value;
    }

    public void setSwipeVerticalToChangeMonths(boolean value) {
        swipeVerticalToChangeMonths = value;
    }

    public void setSwipeHorizontalToChangeYears(boolean value) {
        swipeHorizontalToChangeYears = value;
    }

    public void setSwipeVerticalToChangeYears(boolean value) {
        swipeVerticalToChangeYears = value;
    }

    public void setSwipeUpToChangeDisplayMode(boolean value) {
        swipeUpToChangeDisplayMode = value;
    }

    public void setSwipeDownToChangeDisplayMode(boolean value) {
        swipeDownToChangeDisplayMode = value;
    }
}
