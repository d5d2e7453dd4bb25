package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Circle around the start point, which is its centre. Whether it is filled or outlined depends on
 * the paint style.
 */
public class Circle extends DrawingObject
{
    private int radius;

    public Circle(int _centreX, int _centreY, int _radius, Paint _paint)
    {
    	super(_centreX, _centreY, _paint);
    	this.radius = _radius;
    }

    public void Draw(Canvas canvas)
    {
        canvas.drawCircle(this.startX, this.startY, this.radius, this.paint);
    }
}
