/*
 * Drawing object that paints a fixed string with its paint, using startX as the left edge and
 * startY as the text baseline.
 */
package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Text extends DrawingObject
{
	private String text;
	
	public Text(int startX, int startY, String text, Paint paint)
	{
		super(startX, startY, paint);
		this.text = text;
	}
	
	@Override
	public void Draw(Canvas canvas)
	{
		canvas.drawText(this.text, this.startX, this.startY, this.paint);
	}
}
