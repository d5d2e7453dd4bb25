/*
 * A rectangle shape drawn from its start corner to its end corner with the inherited paint.
 */
package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Rectangle extends DrawingObject
{
    private int endX;
	private int endY;
    
    public Rectangle(int _startX, int _startY, Paint _paint, int _endX, int _endY)
    {
    	super(_startX, _startY, _paint);
    	this.endX = _endX;
    	this.endY = _endY;
    }
    
    public void Draw(Canvas canvas)
    {
        // The paint's style decides whether it is filled or outlined.
        canvas.drawRect(this.startX, this.startY, this.endX, this.endY, this.paint);
    }
}
