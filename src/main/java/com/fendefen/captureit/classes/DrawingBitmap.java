/*
 * Draws a bitmap with its top-left corner at the inherited start point, which the constructor sets
 * to the origin.
 */
package com.fendefen.captureit.classes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawingBitmap extends DrawingObject{
    private Bitmap bitmap;
    public DrawingBitmap(Bitmap _bitmap, Paint _paint){
        super(0,0,_paint);
        bitmap = _bitmap;
    }

    @Override
    public void Draw(Canvas c){
        // Android's Canvas.drawBitmap accepts a null paint, so _paint may be null.
        c.drawBitmap(bitmap, startX, startY, paint);
    }
}
