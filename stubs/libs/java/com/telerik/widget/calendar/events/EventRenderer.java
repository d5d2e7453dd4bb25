// Stand-in for the Telerik calendar event renderer (Telerik is not served by any registry): draws
// the marks that show a day has events, one small dot per event in the event's colour.
package com.telerik.widget.calendar.events;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class EventRenderer {

    private static final int MAX_MARKS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public EventRenderer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * (density > 0 ? density : 1);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws up to three dots along the bottom of the cell, centred. Nothing for no events.
     */
    public void renderEvents(Canvas canvas, RectF cell, List<Event> events) {
        if (events == null || events.isEmpty())
            return;
        int count = Math.min(events.size(), MAX_MARKS);
        float step = radius * 3;
        float x = cell.centerX() - step * (count - 1) / 2f;
        float y = cell.bottom - radius * 2.5f;
        for (int i = 0; i < count; i++) {
            paint.setColor(events.get(i).getEventColor());
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
