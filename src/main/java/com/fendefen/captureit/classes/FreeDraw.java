/*
 * A freehand stroke that draws its stored Path with the paint inherited from DrawingObject.
 */
package com.fendefen.captureit.classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class FreeDraw extends DrawingObject
{
    private Path path;
    
    public FreeDraw(Path _path, Paint _paint)
    {
    	// Start is 0,0 because the Path holds its own coordinates.
    	super(0,0, _paint);
    	path = _path;
    }
    
    public void Draw(Canvas canvas)
    {
        canvas.drawPath(path, this.paint);
    } 
}
