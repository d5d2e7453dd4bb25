/*
 * Base drawable item that holds a start point and a paint; Draw does nothing here and subclasses
 * override it.
 */
package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawingObject{
    public int startX;
    public int startY;
    public Paint paint;

    public DrawingObject (int _startX, int _startY, Paint _paint){
        startX = _startX;
        startY = _startY;
        paint = _paint;
    }

    public void Draw(Canvas c){

    }
}
