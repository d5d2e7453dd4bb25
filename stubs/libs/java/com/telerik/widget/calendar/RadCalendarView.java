// Stand-in for the Telerik calendar widget (Telerik is not served by any registry): a small
// working month view. It can be built in code or inflated from XML, shows one month as a grid of
// day numbers with a mark on days that have events (taken from its EventAdapter), changes month
// by setDisplayDate or by swipes as its gesture settings allow, and reports a tapped day to its
// OnCellClickListener.
package com.telerik.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telerik.android.common.Function;
import com.telerik.widget.calendar.events.Event;
import com.telerik.widget.calendar.events.EventAdapter;
import com.telerik.widget.calendar.events.EventRenderer;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Draws one month on an eight-row grid (title, weekday names, six week rows) and turns touches
 * into month changes or day picks, all keyed on shownMonth, which setDisplayDate and swipes move
 * and which onDraw and onTap read. Each day's number is coloured by dateToColor and shown in bold
 * for today. The day equal to selectedDate gets a tint, and each day gets dots for the events its
 * adapter gives. A touch that ends more than three touch slops from where it began counts as a
 * swipe. A shorter touch is a tap, which selects the day under it and passes that day to the
 * listener.
 */
public class RadCalendarView extends View {

    /**
     * Told about a tap on a day of the shown month.
     */
    public interface OnCellClickListener {
        void onCellClick(CalendarCell cell);
    }

    private static final int WEEKS = 6;
    private static final int DAYS = 7;
    /** Title row + weekday row + six week rows. */
    private static final int ROWS = WEEKS + 2;

    private final Calendar calendar = Calendar.getInstance();
    /** Midnight on the first day of the shown month. */
    private final Calendar shownMonth = Calendar.getInstance();
    private final CalendarGestureManager gestureManager = new CalendarGestureManager();
    private final EventRenderer eventRenderer;
    private EventAdapter eventAdapter;
    private OnCellClickListener onCellClickListener;
    private Function<Long, Integer> dateToColor;
    private CalendarSelectionMode selectionMode = CalendarSelectionMode.Single;
    private long selectedDate = -1;

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private final RectF cellRect = new RectF();
    private final float density;
    private final int swipeDistance;
    private float downX;
    private float downY;

    public RadCalendarView(Context context) {
        this(context, null);
    }

    public RadCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density > 0 ? metrics.density : 1;
        swipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
        eventRenderer = new EventRenderer(context);
        eventAdapter = new EventAdapter(context, calendar, null);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        titlePaint.setTextSize(textSize * 1.2f);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.BLACK);
        dayNamePaint.setTextSize(textSize * 0.85f);
        dayNamePaint.setTextAlign(Paint.Align.CENTER);
        dayNamePaint.setColor(Color.GRAY);
        dayPaint.setTextSize(textSize);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(1);
        selectionPaint.setColor(0x3300A0E0);

        setClickable(true);
        setDisplayDate(System.currentTimeMillis());
    }

    // ---- settings -------------------------------------------------------------------------

    public void setSelectionMode(CalendarSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public CalendarGestureManager getGestureManager() {
        return gestureManager;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.onCellClickListener = listener;
    }

    /**
     * Shows the month holding the given time.
     */
    public void setDisplayDate(long date) {
        shownMonth.setTimeInMillis(CalendarTools.getDateStart(calendar, date));
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    /**
     * Colour of each day number: called with the day's midnight, in milliseconds.
     */
    public void setDateToColor(Function<Long, Integer> dateToColor) {
        this.dateToColor = dateToColor;
        invalidate();
    }

    /**
     * The calendar (time zone, first day of week) the view computes its days with.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public void setEventAdapter(EventAdapter eventAdapter) {
        this.eventAdapter = eventAdapter;
        invalidate();
    }

    public EventAdapter getEventAdapter() {
        return eventAdapter;
    }

    /**
     * Redraws the days after the adapter's events changed.
     */
    public void notifyDataChanged() {
        invalidate();
    }

    public CalendarDisplayMode getDisplayMode() {
        // Always Month, since this stub draws only month grids; Telerik's calendar also has week
        // and year modes and reports whichever one is set.
        return CalendarDisplayMode.Month;
    }

    // ---- layout and drawing ---------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (320 * density), widthMeasureSpec);
        int height = resolveSize(width * ROWS / DAYS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float rowHeight = getHeight() / (float) ROWS;
        float cellWidth = width / DAYS;
        if (width <= 0 || rowHeight <= 0)
            return;

        String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime());
        canvas.drawText(title, width / 2, baseline(titlePaint, rowHeight / 2), titlePaint);

        String[] dayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        for (int col = 0; col < DAYS; col++) {
            int dayOfWeek = (firstDayOfWeek - 1 + col) % DAYS + 1;
            canvas.drawText(dayNames[dayOfWeek], cellWidth * (col + 0.5f),
                    baseline(dayNamePaint, rowHeight * 1.5f), dayNamePaint);
        }
        for (int row = 0; row <= WEEKS; row++) {
            float y = rowHeight * (row + 2);
            canvas.drawLine(0, y, width, y, linePaint);
        }

        long today = CalendarTools.getDateStart(calendar, System.currentTimeMillis());
        Calendar day = (Calendar) shownMonth.clone();
        int month = shownMonth.get(Calendar.MONTH);
        int offset = firstCellOffset();
        while (day.get(Calendar.MONTH) == month) {
            int index = offset + day.get(Calendar.DAY_OF_MONTH) - 1;
            int row = index / DAYS;
            int col = index % DAYS;
            cellRect.set(cellWidth * col, rowHeight * (row + 2), cellWidth * (col + 1), rowHeight * (row + 3));
            long date = day.getTimeInMillis();

            if (date == selectedDate)
                canvas.drawRect(cellRect, selectionPaint);
            Integer color = dateToColor != null ? dateToColor.apply(date) : null;
            dayPaint.setColor(color != null ? color : Color.BLACK);
            dayPaint.setTypeface(date == today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cellRect.centerX(),
                    baseline(dayPaint, cellRect.top + rowHeight * 0.4f), dayPaint);
            eventRenderer.renderEvents(canvas, cellRect, eventsFor(date));

            day.add(Calendar.DATE, 1);
        }
    }

    private static float baseline(Paint paint, float centerY) {
        return centerY - (paint.descent() + paint.ascent()) / 2;
    }

    /** The column of the month's first day: 0 when it falls on the first day of the week. */
    private int firstCellOffset() {
        return (shownMonth.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + DAYS) % DAYS;
    }

    /** The day's events from the adapter, or null when it has none. */
    private List<Event> eventsFor(long date) {
        if (eventAdapter == null)
            return null;
        List<Event> events = eventAdapter.getEventsForDate(date);
        return events == null || events.isEmpty() ? null : events;
    }

    // ---- touch ----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > swipeDistance || Math.abs(dy) > swipeDistance) {
                    onSwipe(dx, dy);
                } else {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** A swipe towards the left or the top shows a later month (or year); the other way, earlier. */
    private void onSwipe(float dx, float dy) {
        boolean horizontal = Math.abs(dx) >= Math.abs(dy);
        int step = (horizontal ? dx : dy) < 0 ? 1 : -1;
        boolean months = horizontal ? gestureManager.swipeHorizontalToChangeMonths
                : gestureManager.swipeVerticalToChangeMonths;
        boolean years = horizontal ? gestureManager.swipeHorizontalToChangeYears
                : gestureManager.swipeVerticalToChangeYears;
        if (months)
            shownMonth.add(Calendar.MONTH, step);
        else if (years)
            shownMonth.add(Calendar.YEAR, step);
        else
            return;
        invalidate();
    }

    /** Finds the day under the tap; taps outside the shown month's days are ignored. */
    private void onTap(float x, float y) {
        float rowHeight = getHeight() / (float) ROWS;
        float cellWidth = getWidth() / (float) DAYS;
        if (rowHeight <= 0 || cellWidth <= 0 || y < rowHeight * 2)
            return;
        int row = (int) (y / rowHeight) - 2;
        int col = (int) (x / cellWidth);
        if (row < 0 || row >= WEEKS || col < 0 || col >= DAYS)
            return;
        int dayOfMonth = row * DAYS + col - firstCellOffset() + 1;
        if (dayOfMonth < 1 || dayOfMonth > shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
            return;

        Calendar day = (Calendar) shownMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        long date = day.getTimeInMillis();
        if (selectionMode == CalendarSelectionMode.Single) {
            selectedDate = date;
            invalidate();
        }
        if (onCellClickListener != null)
            onCellClickListener.onCellClick(new CalendarCell(date, eventsFor(date)));
    }
}
