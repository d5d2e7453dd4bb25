package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Straight line from the start point to the end point. The points are kept as floats, because
 * the inherited startX and startY are ints and would drop the fractions the preview was drawn
 * with.
 */
public class Line extends DrawingObject
{
    private float lineStartX;
    private float lineStartY;
    private float endX;
    private float endY;

    public Line(float _startX, float _startY, float _endX, float _endY, Paint _paint)
    {
    	super((int) _startX, (int) _startY, _paint);
    	this.lineStartX = _startX;
    	this.lineStartY = _startY;
    	this.endX = _endX;
    	this.endY = _endY;
    }

    public void Draw(Canvas canvas)
    {
        canvas.drawLine(this.lineStartX, this.lineStartY, this.endX, this.endY, this.paint);
    }
}
