/*
 * A drawable tag marker that carries a title and a description. The label drawable is decoded and
 * scaled to 50 by 50 pixels. It is drawn at the start point with a red outline around it.
 */
package com.fendefen.captureit.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fendefen.captureit.R;

public class ImageTag extends DrawingObject
{
    public String titleText = "Enter Title....";
	public String descText = "Enter description here...";
    private Bitmap pinImage;
    private Paint boundsPaint = new Paint();
    public Rect bounds;
    
    public ImageTag(Context _context, int _startX, int _startY, String _titleText, String _descText, Paint _paint)
    {
    	super(_startX,_startY, _paint);
    	startX = _startX;
    	startY = _startY;
    	this.paint = _paint;
        this.titleText = _titleText;
        this.descText = _descText;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;

        // Initialize the bitmap, tell the factory where it is.
        Bitmap original = BitmapFactory.decodeResource(_context.getResources(), R.drawable.label, opts);
        // Fixed 50 by 50 size without filtering, the same size the bounds use below.
        this.pinImage = Bitmap.createScaledBitmap(original, 50, 50, false);
        
        // Bounds match the scaled pin, e.g. start 100,200 gives a rectangle from 100,200 to
        // 150,250; they are not recomputed later from startX or startY.
        this.bounds = new Rect(startX,startY,startX+50,startY+50);

        boundsPaint.setColor(Color.RED);
        boundsPaint.setStyle(Paint.Style.STROKE);
    }
    
    public void Draw(Canvas canvas)
    {
        // Null paint draws the bitmap unchanged.
        canvas.drawBitmap(this.pinImage, this.startX, this.startY, null);
        canvas.drawRect(this.bounds, boundsPaint);
    }
}
