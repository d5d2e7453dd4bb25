/*
 * Displays an image and lets the user annotate it with freehand strokes, rectangles, circles,
 * lines, text and tags, pan and pinch-zoom it, undo and redo, and save what is on screen as a
 * JPEG. setDrawingMode installs one touch listener at a time. Listeners map view touches into
 * bitmap pixels through the inverse image matrix and preview the shape in progress on a
 * transparent layer. On finish they append a DrawingObject carrying its own copy of the brush to
 * an ordered list. onDraw repaints the displayed bitmap from that list, the tags and the preview.
 * setSavedImage must run before any drawing, because it creates the bitmaps and canvases the other
 * methods use; onSizeChanged calls it.
 */
package com.fendefen.captureit.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.Circle;
import com.fendefen.captureit.classes.DrawMode;
import com.fendefen.captureit.classes.DrawingBitmap;
import com.fendefen.captureit.classes.DrawingObject;
import com.fendefen.captureit.classes.FreeDraw;
import com.fendefen.captureit.classes.ImageTag;
import com.fendefen.captureit.classes.Line;
import com.fendefen.captureit.classes.Rectangle;
import com.fendefen.captureit.classes.TagPopupWindow;
import com.fendefen.captureit.classes.Text;
import com.fendefen.captureit.helpers.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawableView extends ImageView{

	//private variables
	private int paintColor = 0xFF000000;
	/**
	 * The current brush shared by every tool; each committed object gets a copy through Paint.set,
	 * so later colour or width changes do not restyle shapes already drawn.
	 */
	private Paint drawPaint;
	/**
	 * moveX, moveY, downX and downY are view coordinates, not bitmap pixels, shared by the line,
	 * circle and text listeners between touch events.
	 */
	private int moveX;
	private int moveY;
	private int downX;
	private int downY;
	/**
	 * Transparent layer the size of savedBitmap that holds only the shape being drawn; it is
	 * cleared after each commit and composited on top in onDraw.
	 */
	private Bitmap projectionBitmap;
	/**
	 * The bitmap the view displays and the target of scaledCanvas; onDraw rebuilds its contents on
	 * every frame.
	 */
	private Bitmap savedBitmap;
	/**
	 * Mutable copy of the loaded image, wrapped as the first entry of drawInputArrayList so that
	 * clear and Undo keep the picture under the drawings.
	 */
	private Bitmap backgroundImage;

	/**
	 * Circle radius in bitmap pixels, measured between mapped points, so zoom does not change it.
	 */
	private int radius;

	private Canvas projectionCanvas;
	private Canvas scaledCanvas;
	private Path drawPath;
	/**
	 * Bitmap-space anchor shared between a listener and its drawing helper; set on ACTION_DOWN for
	 * rectangles and lines, and overwritten on every event in free draw.
	 */
	private float[] startPoint ;
	private PointF startPt;

	/**
	 * Tags are kept apart from the drawing list, so Undo and Redo never touch them and onDraw can
	 * leave them out.
	 */
	public ArrayList<ImageTag> drawTagArrayList;
	/**
	 * Ordered list replayed by onDraw; index 0 is the background once setSavedImage has run.
	 */
	private ArrayList<DrawingObject> drawInputArrayList;
	/**
	 * Undone objects, newest last; drawing a new object leaves this list as it is.
	 */
	private ArrayList<DrawingObject> drawRedoInputArrayList;
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; drag and zoom rebuild from it on each move,
	 * so movement is measured from the press and not compounded.
	 */
	private Matrix savedMatrix =  new Matrix();
	DrawMode currentDrawMode;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int mode = NONE;
	private PointF mStartPoint = new PointF();
	private PointF mMiddlePoint = new PointF();
	/**
	 * Finger spacing when the second finger went down; zoom divides the current spacing by it.
	 */
	private float oldDist = 1f;
	/**
	 * Scratch buffer of nine entries for Matrix.getValues.
	 */
	private float[] matrixValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Image that onSizeChanged loads if no image has been set yet.
	 */
	public Bitmap preloadedImage;
	/**
	 * When false, onDraw skips the tags; cleanTags sets it.
	 */
	public boolean drawTags = true;

	public DrawableView(Context context) {
		super(context);
		init();
	}

	public DrawableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The three-argument constructor has already called init; init runs again here and replaces
	 * the paint, path and lists with new empty ones before any image is set.
	 */
	public DrawableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	/**
	 * Paints a white 200 by 45 box at the top left of savedBitmap and writes the current date in
	 * the brush colour at baseline 20 with size 18. It needs scaledCanvas, so setSavedImage must
	 * have run, and the stamp is not added to drawInputArrayList.
	 */
	public void addTimeStamp(){
		Paint paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setTextSize(18);
		paint.setStyle(Style.FILL);
		paint.setColor(getResources().getColor(R.color.text_colour_white));
		scaledCanvas.drawRect(0, 0, 200, 45, paint);
		paint.setColor(paintColor);
		paint.setStyle(Style.STROKE);
		scaledCanvas.drawText(new Date().toString(), 10, 20, paint);
	}

    /**
     * Default brush is opaque black, a 3 pixel stroke with round joins and text size 30; starting
     * in FREE_DRAW installs the freehand listener straight away.
     */
    private void init(){

        drawPath = new Path();
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setColor(paintColor);
		drawPaint.setStyle(Style.STROKE);
		drawPaint.setStrokeWidth(3);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setTextSize(30);

		drawInputArrayList = new ArrayList<DrawingObject>();
		drawRedoInputArrayList = new ArrayList<DrawingObject>();
		drawTagArrayList = new ArrayList<ImageTag>();


		startPt = new PointF();
		setDrawingMode(DrawMode.FREE_DRAW);
	}

    /**
     * Empties the drawing, redo and tag lists and wipes the preview, then re-adds the background
     * as a new DrawingBitmap, so the list again holds only its base entry. It needs
     * projectionCanvas, so setSavedImage must have run.
     */
    public void clear(){
        drawInputArrayList.clear();
        drawRedoInputArrayList.clear();
		drawTagArrayList.clear();
        projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //Add back our image
        DrawingObject dObject = new DrawingBitmap(backgroundImage, drawPaint);
        drawInputArrayList.add(dObject);

        invalidate();
    }

    /**
     * Both scale factors reduce to 1 / MSCALE_X because current size equals MSCALE_X times the
     * original size, so the image returns to scale 1. For example, scale 0.5 with offset (40, 20)
     * becomes scale 1 with offset (80, 40) after postScale(2, 2).
     */
    public void resetScale(){
        //Get the image location and size information
        matrix.getValues(matrixValues);
        float origHeight = savedBitmap.getHeight();
        float origWidth = savedBitmap.getWidth();
        float currWidth  = matrixValues[Matrix.MSCALE_X] * origWidth;
        float currHeight = matrixValues[Matrix.MSCALE_X] * origHeight;
        matrix.postScale(origWidth/currWidth, origHeight/currHeight);
        setImageMatrix(matrix);
        // The offset is read again after scaling because postScale also scales the existing
        // translation; subtracting it moves the image to the origin, (80, 40) to (0, 0) in the
        // example.
        matrix.getValues(matrixValues);

       float dx = matrixValues[Matrix.MTRANS_X] * -1;//undo the current x offset
       float dy = matrixValues[Matrix.MTRANS_Y]  * -1; //undo the current y offset
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * The brush setters affect only shapes drawn afterwards, because committed objects keep their
     * own paint copies.
     */
    public void setBrushWidth(int width){
        drawPaint.setStrokeWidth(width);
    }

    /**
     * Text mode switches the shared brush to FILL when its dialog is confirmed; this puts it back
     * to STROKE for outline shapes.
     */
    public void setStroke(){
        drawPaint.setStyle(Style.STROKE);
    }
    public void setTextSize(int size){
        drawPaint.setTextSize(size);
    }

    public void setBrushColour(int colour){
        paintColor = colour;
        drawPaint.setColor(paintColor);
    }

    /**
     * Creates the folder under the media storage directory if needed and renders the view through
     * its drawing cache. That is the on-screen picture at view size with the current pan and zoom,
     * not savedBitmap at full size. It writes it as imageName.jpg at quality 100 and returns the
     * absolute path. The result is "" when a file error is caught or when both bitmaps are null.
     */
    public String getSaveImageLocation(String imageName, String imageFileLocation){
        File storageLocation;
        String imageLocation = "";
        try {
            storageLocation = new File(MyApplication.getMediaStorageDirectory() + imageFileLocation);
            if(!storageLocation.exists()) {
                storageLocation.mkdirs();
            }
            File filename = new File(storageLocation, imageName + ".jpg");
            Bitmap bitmap = getViewBitmap(this);
            // If the cache gives no bitmap but savedBitmap is set, the path is still returned
            // although this call writes no file.
            if(bitmap != null || this.savedBitmap != null){
                FileOutputStream fileOutputStream = null;
                if(bitmap != null){
                    fileOutputStream = new FileOutputStream(filename);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }

                imageLocation = filename.getAbsolutePath();
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
        return imageLocation;
    }

    /**
     * Turns on drawing caching with a transparent background, builds the cache and takes a bitmap
     * from it. It then destroys the cache and restores the earlier caching flag and background
     * colour. It returns null when getDrawingCache gives null.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
        // A cache built with another background colour is dropped so the rebuild uses the
        // transparent one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        Bitmap bitmap;
        if (cacheBitmap == null) {
            bitmap = null;
        } else {
            bitmap = Bitmap.createBitmap(cacheBitmap);
            v.destroyDrawingCache();
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
        }
        return bitmap;
    }

	/**
	 * Returns the live displayed bitmap, which onDraw repaints on every frame.
	 */
	public Bitmap getSavedBitmap(){
		return savedBitmap;
	}

	/**
	 * Loads an image as the background, sets up the displayed and preview bitmaps and the initial
	 * scale, and appends tags read from JSON. Repeated calls append another background entry and
	 * more tags to the existing lists.
	 */
	public void setSavedImage(Bitmap selectedImage, String tagListJSON, boolean userImage){
		// An image over 4096 on either side becomes exactly 4096 by 4096 without keeping its
		// aspect ratio, so 6000 by 3000 turns into 4096 by 4096. Smaller images are used as given,
		// so savedBitmap must be mutable for the Canvas made from it below.
		this.savedBitmap = (selectedImage.getHeight() > 4096 || selectedImage.getWidth() > 4096) ? Bitmap.createScaledBitmap(selectedImage, 4096, 4096, false):selectedImage;
		this.backgroundImage = savedBitmap.copy(savedBitmap.getConfig(), true);
		DrawingObject dObject = new DrawingBitmap(backgroundImage, drawPaint);
		projectionBitmap = Bitmap.createBitmap(savedBitmap.getWidth(), savedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		projectionCanvas = new Canvas(projectionBitmap);
		setImageBitmap(savedBitmap);

		// figure out the scale needed
		float scaleWidth = 2;
		// Images up to 1080 tall are shown at double size; taller ones are fitted to 1080, so a
		// height of 2160 gives scale 0.5. postScale multiplies onto the existing matrix, so a
		// second call compounds the scale.
		if( backgroundImage.getHeight() > 1080){
			scaleWidth = 1080.0f / backgroundImage.getHeight();
		}
		matrix.postScale(scaleWidth, scaleWidth);
		drawInputArrayList.add(dObject);

		//Set the canvas
		scaledCanvas = new Canvas(this.savedBitmap);
		setImageMatrix(matrix);
		
		// A null string leaves an empty array, and a malformed one is printed and ignored, so no
		// tags are added.
		JSONArray tagListJSONArray = new JSONArray();
		if(tagListJSON != null){
			try {
				tagListJSONArray = new JSONArray(tagListJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		for(int i = 0; i < tagListJSONArray.length(); i++){
			try {
				JSONObject JSONObj = tagListJSONArray.getJSONObject(i);
				// Each entry needs integer x and y plus title and desc strings in bitmap pixels;
				// an entry missing any of them is printed and skipped.
				ImageTag tag = new ImageTag(getContext(), JSONObj.getInt("x"), JSONObj.getInt("y"), JSONObj.getString("title"), JSONObj.getString("desc"), drawPaint);
				drawTagArrayList.add(tag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        invalidate();
	}

	/**
	 * Converts a view touch point into bitmap pixels by inverting the current image matrix and
	 * then adding the scroll offset. For example, with scale 2 and offset (100, 50), a touch at
	 * (300, 250) maps to (100, 100). Callers cast the touch to int first, so fractions of a view
	 * pixel are dropped.
	 */
	final float[] getPointerCoords(ImageView view, int x, int y) {
		float[] coords = {x, y};
		Matrix matrix = new Matrix();
		Matrix invertMatrix = new Matrix();
     // Save the ImageView's current matrix
		matrix = view.getImageMatrix();
     // Invert the matrix
		matrix.invert(invertMatrix);
		invertMatrix.postTranslate(view.getScrollX(), view.getScrollY());
     // Convert the touch coordinates
		invertMatrix.mapPoints(coords);
		return coords;
	}

    /**
     * Each call installs a new listener that replaces the previous one, so only one tool responds
     * to touches; currentDrawMode records which one.
     */
    public void setDrawingMode( DrawMode drawMode){
        switch (drawMode){
            case DRAW_TEXT:
                setOnTouchListener(textDrawListener());
                currentDrawMode = DrawMode.DRAW_TEXT;
                break;

            case FREE_DRAW:
                setOnTouchListener(freeDrawListener());
                currentDrawMode = DrawMode.FREE_DRAW;
                break;

            case DRAW_RECTANGLE:
                setOnTouchListener(rectangleDrawListener());
                currentDrawMode = DrawMode.DRAW_RECTANGLE;
                break;

            case DRAW_CIRCLE:
                setOnTouchListener(circleDrawListener());
                currentDrawMode = DrawMode.DRAW_CIRCLE;
                break;

            case DRAW_LINE:
                setOnTouchListener(lineDrawListener());
                currentDrawMode = DrawMode.DRAW_LINE;
                break;

            case ZOOM:
                setOnTouchListener(zoomListener());
                currentDrawMode = DrawMode.ZOOM;
                break;
			case TAG:
				setOnTouchListener(tagDrawListener());
				currentDrawMode = DrawMode.TAG;
				break;
            default:
                throw new IllegalStateException("Unknown MotionMode " + drawMode);
        }
    }

    /**
     * Moves the newest object to the redo list but never removes the last remaining entry, the
     * background. The preview layer is wiped whether or not anything was undone. Tags are not
     * affected.
     */
    public void Undo(){
        if ((drawInputArrayList != null) && (drawInputArrayList.size() > 1)) {
            DrawingObject object = drawInputArrayList.get(drawInputArrayList.size() - 1);
            drawRedoInputArrayList.add(object);
            drawInputArrayList.remove(drawInputArrayList.size() - 1);
            invalidate();
        }
        projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Moves the most recently undone object back onto the drawing list; with an empty redo list it
     * does nothing.
     */
    public void Redo(){
        if ((drawRedoInputArrayList != null) && (drawRedoInputArrayList.size() > 0)){
            DrawingObject object  = drawRedoInputArrayList.get(drawRedoInputArrayList.size()-1);
            drawInputArrayList.add(object);
            drawRedoInputArrayList.remove(drawRedoInputArrayList.size()-1);
            invalidate();
        }
    }

	/**
	 * Ignores points outside the view's own bounds in view pixels. Otherwise it redraws the
	 * preview rectangle from startPoint to the mapped point, and on finish commits it with a paint
	 * copy and corners truncated to ints. A lift outside the view skips the whole block, so
	 * nothing is committed and the last preview stays on the layer.
	 */
	private void drawOnRectProjectedBitMap(View iv, int x, int y, boolean finish){
		if ((x >= 0 ) && (y >= 0) && (x <= iv.getWidth()) && (y <= iv.getHeight()) ) {
			float[] endPoint = getPointerCoords(this, x, y);
			projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			projectionCanvas.drawRect(startPoint[0], startPoint[1], endPoint[0], endPoint[1],  drawPaint);
			if(finish == true){
				Paint newPaint = new Paint();
				newPaint.set(drawPaint);
				Rectangle rectangle = new Rectangle((int)startPoint[0], (int)startPoint[1], newPaint , (int)endPoint[0], (int)endPoint[1]);
				this.drawInputArrayList.add(rectangle);
				projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			invalidate();
		}
	}

	/**
	 * Set false once a freehand or line stroke leaves the bitmap; the listeners then ignore that
	 * gesture until ACTION_UP sets it back to true.
	 */
	private boolean validLine = true;
	/**
	 * Extends one path across the whole gesture and draws it onto the preview each move,
	 * committing it on finish or as soon as it leaves the bitmap. After a commit a new Path is
	 * started, so the committed FreeDraw does not share a path with the next stroke.
	 */
	private void drawFreeDrawProjectedBitMap(View iv, MotionEvent event, float x, float y, boolean finish){
		if ((!(x < 0 )) && (!(y < 0)) && (!(x > iv.getWidth())) && (!(y > iv.getHeight())) ) {

			// Points the system batched since the last move are added in order first, so fast
			// strokes keep their shape instead of becoming long straight segments.
			final int historySize = event.getHistorySize();
			for (int h = 0; h < historySize; h++) {
				float historicalX = event.getHistoricalX(h);
				float historicalY = event.getHistoricalY(h);
                startPoint =  getPointerCoords((ImageView)iv, (int)historicalX, (int)historicalY);
				drawPath.lineTo(startPoint[0], startPoint[1]);
			}

			float[] lastTouch = getPointerCoords((ImageView)iv, (int)x, (int)y);
			drawPath.lineTo(lastTouch[0], lastTouch[1]);
			projectionCanvas.drawPath(drawPath, drawPaint);
			// This check is in bitmap pixels, unlike the view check above: when zoomed out or
			// panned, a touch inside the view can still fall outside the image.
			if(lastTouch[1] < 0 || lastTouch[0] < 0
			  || lastTouch[1] > scaledCanvas.getHeight()
			  || lastTouch[0] > scaledCanvas.getWidth()){
				validLine = false;
				finish = true;
			}
			if(finish == true){

				Paint newPaint = new Paint();
                newPaint.set(drawPaint);
				FreeDraw freeDraw = new FreeDraw (drawPath, newPaint);
				this.drawInputArrayList.add(freeDraw);
				drawPath = new Path();
				projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			invalidate();
		}
	}

	/**
	 * Same flow as rectangles, but the preview is cleared before drawing and the line keeps float
	 * end points. startPoint must already hold the mapped press point from ACTION_DOWN.
	 */
	private void drawOnLineProjectedBitMap(View iv, int x, int y, boolean finish){
		if ((x >= 0 ) && (y >= 0) && (x <= iv.getWidth()) && (y <= iv.getHeight()) ) {
		    projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			//Get the x,y cords as they will appear on the canvas after translations, zooms etc
            float[] endPoint = getPointerCoords(this, x, y);
            projectionCanvas.drawLine(startPoint[0], startPoint[1], endPoint[0], endPoint[1], drawPaint);

            // If the line leaves the canvas, finish it here; validLine is reset on the up action
			if(endPoint[1] < 0 || endPoint[0] < 0
					|| endPoint[1] > scaledCanvas.getHeight()
					|| endPoint[0] > scaledCanvas.getWidth()){
				validLine = false;
				finish = true;
			}
            if(finish == true){
				Paint newPaint = new Paint();
				newPaint.set(drawPaint);
				Line line = new Line(startPoint[0], startPoint[1], endPoint[0], endPoint[1], newPaint);
				this.drawInputArrayList.add(line);
				projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			invalidate();
		}
	}

	/**
	 * x and y are the press point in view pixels, mapped again on each call; the local startPoint
	 * hides the field. radius1 is already in bitmap pixels, and the centre is truncated to ints
	 * when the circle is committed.
	 */
	private void drawOnCircleProjectedBitMap(View iv, int x, int y, int radius1, boolean finish){
		if ((x >= 0 ) && (y >= 0) && (x <= iv.getWidth()) && (y <= iv.getHeight()) ) {

			float[] startPoint = getPointerCoords(this, x, y);

			projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			projectionCanvas.drawCircle(startPoint[0],startPoint[1], radius1,
					drawPaint);
			if(finish == true){
				Paint newPaint = new Paint();
				newPaint.set(drawPaint);
				Circle circle = new Circle((int)startPoint[0], (int)startPoint[1], radius1, newPaint );
				this.drawInputArrayList.add(circle);
				projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}
			invalidate();
		}
	}

	float touchX = 0;
	float touchY = 0;
	/**
	 * Adds a tag with empty title and description at the mapped point with a copy of the brush;
	 * invalidate runs even when the point is outside the view and nothing is added.
	 */
	private void drawTag(View iv, int x, int y){
		if ((x >= 0 ) && (y >= 0) && (x <= iv.getWidth()) && (y <= iv.getHeight()) ) {
			float[] clickLoc = getPointerCoords((ImageView) iv, x, y);

			Paint newPaint = new Paint();
			newPaint.set(drawPaint);
			ImageTag tag = new ImageTag(iv.getContext(), (int)clickLoc[0], (int)clickLoc[1], "", "", newPaint);
			this.drawTagArrayList.add(tag);
			projectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		invalidate();
	}
	
	/**
	 * Each frame rebuilds savedBitmap from scratch: white fill, then every committed object in
	 * order, then tags, then the live preview layer on top, and only then shows it. Anything drawn
	 * straight onto scaledCanvas between frames is painted over on the next redraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		scaledCanvas.drawColor(0xffffffff);



		if(drawInputArrayList.size() > 0){
			for (DrawingObject drawingObject : drawInputArrayList) {
				drawingObject.Draw(scaledCanvas);
			}
		}
		
		if(this.drawTags == true){
			if(this.drawTagArrayList.size() > 0){
				for (ImageTag drawingObject : drawTagArrayList) {
					drawingObject.Draw(scaledCanvas);
				}
			}
		}

		// The preview is composited through the current brush paint after all committed content,
		// so the shape in progress always appears on top.
		scaledCanvas.drawBitmap(projectionBitmap, 0, 0, drawPaint);
		// The superclass draws savedBitmap through the image matrix onto the given canvas; the
		// canvas is used nowhere else here, which cleanTags relies on.
		super.onDraw(canvas);

	}

	/**
	 * A zero width or height is replaced by 1920 or 1080 before any bitmap is made. Both branches
	 * run only while savedBitmap is null, so later resizes keep the current image and drawings.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
		
		if(w == 0) w = 1920;
		if(h == 0) h = 1080;

        // A preloaded image takes priority, set once while there is no image yet. A blank bitmap
        // of the view size is only created when there is still no image.
        if(this.preloadedImage != null && this.savedBitmap == null){
			setSavedImage(this.preloadedImage, null, false);
		}
		
		if(this.savedBitmap == null){
			// A blank transparent bitmap of the view size; onDraw fills it white on the first
			// frame.
			this.savedBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			setSavedImage(this.savedBitmap, null, false);
		}
    }

    /**
     * Drops the three image references and asks for garbage collection; scaledCanvas and
     * projectionCanvas keep their own references. Because savedBitmap is null again, the next
     * onSizeChanged creates a new image.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.backgroundImage = null;
        this.savedBitmap = null;
        this.projectionBitmap = null;
        System.gc();
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; fingers at (0, 0) and (30, 40) are 50 apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Fingers at (100, 200) and (300, 400) give the midpoint (200, 300).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Holds the dialog text only between reading it and creating the Text object, and is then set
     * back to null.
     */
    String value;
    final View.OnTouchListener freeDrawListener(){

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float eventx = event.getX();
                float eventy = event.getY();
                // Every event maps the touch into startPoint first, so ACTION_DOWN starts the path
                // at the press point in bitmap pixels.
                startPoint = getPointerCoords((ImageView) v, (int) eventx, (int) eventy);
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if (validLine) {
                            drawPath.moveTo(startPoint[0], startPoint[1]);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (validLine) {
                            // Stops the grandparent view from taking the move for scrolling while
                            // a stroke is drawn.
                            if (getParent() != null)
                                getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            drawFreeDrawProjectedBitMap(v, event, eventx, eventy, false);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
						if(validLine){
							drawFreeDrawProjectedBitMap(v, event, eventx, eventy, true);
						}
						// Reset on every lift, so a stroke ended early by leaving the bitmap does
						// not block the next gesture.
						validLine = true;
                        break;
                    default:
                        // Actions other than down, move and up are not consumed and cause no
                        // redraw.
                        return false;
                }
                invalidate();
                return true;
            }
        };
    }

	/**
	 * Maps the press point once on ACTION_DOWN; each move redraws the preview, and the lift
	 * commits at the lift position.
	 */
	final View.OnTouchListener rectangleDrawListener(){

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				final int x = (int) event.getX();
	        	final int y = (int) event.getY();

				switch (action) {
	            	case MotionEvent.ACTION_DOWN: {
						    startPoint = getPointerCoords((ImageView) v, x, y);
						    startPt.set(x, y);
		            	    break;
		            	}

		            case MotionEvent.ACTION_MOVE:
						if (getParent() != null)
				            getParent().getParent().requestDisallowInterceptTouchEvent(true);
		                	drawOnRectProjectedBitMap(v, x, y, false);
				            break;

		            case MotionEvent.ACTION_UP:
            			drawOnRectProjectedBitMap(v, x, y, true);
		        		break;
					default:
		            	break;
     			}
                return true;
            }
        };
    }

    /**
     * Records the press point in view and bitmap pixels; moves update moveX and moveY and redraw
     * the preview line.
     */
    final View.OnTouchListener lineDrawListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				final int x = (int) event.getX();
	        	final int y = (int) event.getY();

				switch (action) {
	            	case MotionEvent.ACTION_DOWN:
						if(validLine){
							downX = (int) event.getX();
			            	downY = (int) event.getY();
							moveX = downX;
							moveY = downY;
				            startPoint = getPointerCoords((ImageView) v, x, y);
						}
		            	    break;

		            case MotionEvent.ACTION_MOVE:
						if(validLine){
							if(getParent() != null)
				            	getParent().getParent().requestDisallowInterceptTouchEvent(true);
								moveX = (int) event.getX();
				        		moveY = (int) event.getY();
								drawOnLineProjectedBitMap(v, moveX, moveY, false);
                        }
				        break;

		            // The line is committed at the last move position, not at the lift position; a tap
		            // without a move ends it where it started.
		            case MotionEvent.ACTION_UP:
            			if(validLine){
							drawOnLineProjectedBitMap(v, moveX, moveY, true);
						}
						validLine = true;
		        		break;
					default:
		            	break;
     			}
                return true;
            }
        };
    }

	/**
	 * The radius is measured in bitmap pixels between the mapped press and move points. At scale
	 * 2, a drag of 60 view pixels gives a radius of 30. A tap without a move commits a circle of
	 * radius 0.
	 */
	final View.OnTouchListener circleDrawListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();

				switch (action) {
	            	case MotionEvent.ACTION_DOWN:
				    	downX = (int) event.getX();
		            	downY = (int) event.getY();
		            	radius = 0;
		            	    break;

		            case MotionEvent.ACTION_MOVE:
						if(getParent() != null)
				            getParent().getParent().requestDisallowInterceptTouchEvent(true);
		               	moveX = (int) event.getX();
					    moveY = (int) event.getY();
                        // Both points are mapped again on every move, so the radius follows the
                        // current matrix.
                        float[] coords1 = getPointerCoords((ImageView) v, downX, downY);
                        float[] coords2 = getPointerCoords((ImageView) v, moveX, moveY);
                        radius = (int) Math.sqrt(Math.pow(coords2[0] - coords1[0], 2) + Math.pow(coords2[1] - coords1[1], 2));
					    drawOnCircleProjectedBitMap(v, downX, downY, radius, false);
				        break;

		            case MotionEvent.ACTION_UP:
            			drawOnCircleProjectedBitMap(v, downX, downY, radius, true);
		        		break;
					default:
		            	break;
     			}
                return true;
            }
        };
    }

	/**
	 * Remembers the press point and on lift opens a dialog for the text. The text is placed only
	 * when OK is pressed, at the press point mapped with the matrix as it is at that moment.
	 * Cancel adds nothing.
	 */
	final View.OnTouchListener textDrawListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    	downX = (int) event.getX();
                   		downY = (int) event.getY();
                        drawPath.moveTo(touchX, touchY);
                        handled = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(getParent() != null)
                            getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Add Text...");

                        // Set an EditText view to get user input
						final EditText input = new EditText(getContext());
                        builder.setView(input);

                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // This changes the shared brush, so shapes drawn later are also
                                // filled with width 2 until setStroke or setBrushWidth is called.
                                drawPaint.setStrokeWidth(2);
                                drawPaint.setStyle(Style.FILL);
                        		value = input.getText().toString();
                        		float[] coords1 = getPointerCoords((ImageView) v, downX, downY);
                     		    if(drawInputArrayList == null){
                            		drawInputArrayList = new ArrayList<DrawingObject>();
                        		}
                        		Paint newPaint = new Paint();
                				newPaint.set(drawPaint);
                				Text txt = new Text((int) coords1[0], (int) coords1[1], value, newPaint);
                        		drawInputArrayList.add(txt);
                        		value = null;
                        		invalidate();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });
                        builder.create();
                        builder.show();
                        handled = true;
                        break;
                    default:
                    	return false;
                }
                invalidate();
                return handled;
            }
        };
    }

    /**
     * ACTION_MASK strips the pointer index so second-finger down and up events match their cases.
     * One finger drags; two fingers zoom.
     */
    final View.OnTouchListener zoomListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        mStartPoint.set(event.getX(), event.getY());
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        // Fingers closer than 10 pixels are ignored for zoom, since a tiny
                        // starting distance would make newDist / oldDist jump.
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(mMiddlePoint, event);
                            mode = ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture, so after a pinch the remaining finger
                    // does not pan until a new press.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) { 
                            drag(event);
                        } else if (mode == ZOOM) {
                            zoom (event);
                        }
                        break;
                }
                return true;
            }
        };
    }

	/**
	 * The offset is measured from the press, not the last move. A press at (100, 100) now at (130,
	 * 90) translates the snapshot by (30, -10).
	 */
	public void drag(MotionEvent event) {
        //Always start with the saved matrix and then append in the transformations you want to perform otherwise you will start from where you left off.
        matrix.set(savedMatrix);
        float dx = (event.getX() - mStartPoint.x);//x distance moved since the drag started
        float dy = (event.getY() - mStartPoint.y); //y distance moved since the drag started
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * The ratio of current to starting finger spacing scales the snapshot about the starting
     * midpoint; spacing going from 100 to 150 gives scale 1.5.
     */
    public void zoom(MotionEvent event) {
        matrix.getValues(matrixValues);
        float newDist = spacing(event);
        matrix.set(savedMatrix);
        float scale = newDist / oldDist;
        matrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
        setImageMatrix(matrix);
    }
	
	/**
	 * Acts only on ACTION_UP. The tap defines a 50 by 50 square in bitmap pixels. If it overlaps
	 * any existing tag no tag is added, and each overlapping tag whose bounds contain the tap
	 * opens its popup. Otherwise drawTag adds a tag there.
	 */
	final View.OnTouchListener tagDrawListener(){
        return new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {

				int X = (int)event.getX();  
				int Y = (int)event.getY(); 
				boolean canDraw = true;
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					//Check if click was on existing marker
					float[] clickLoc = getPointerCoords((ImageView) v, X, Y);
					Rect newTagBounds = new Rect((int)clickLoc[0],(int)clickLoc[1],(int)clickLoc[0] + 50,(int)clickLoc[1] + 50);
					for (ImageTag item : drawTagArrayList) {
						if(Rect.intersects(item.bounds, newTagBounds)){
							canDraw = false;
							if(item.bounds.contains((int)clickLoc[0],(int)clickLoc[1])){
								clickLoc[0] = event.getX() ;
								// The popup is placed at the raw view position, 100 pixels below
								// the tap.
								clickLoc[1] = event.getY() + 100 ;
								initiatePopupWindow(item.titleText, item.descText, clickLoc, item);
							}
						}
					}
					if(canDraw == true)
					{
						drawTag(v, X, Y);
					}
				} 
                return true;
            }
        };
    }
	
	
	
	/**
	 * Tags are hidden and the image is repainted without them at once, so a save straight after
	 * leaves them out; the list itself is kept.
	 */
	public void cleanTags(){
		// onDraw is called directly with a throwaway 1 by 1 canvas only to repaint savedBitmap
		// without tags. Setting drawTags back to true shows them again on the next redraw.
		this.drawTags = false;
		onDraw(new Canvas(Bitmap.createBitmap(1, 1, Config.ARGB_8888)));
	}

	/**
	 * The tags as the JSON array setSavedImage reads: {"x", "y", "title", "desc"} each.
	 */
	public String getTagListJSON(){
		JSONArray tags = new JSONArray();
		try {
			for (ImageTag tag : drawTagArrayList) {
				// startX and startY go out as x and y, the bitmap-pixel position the ImageTag
				// constructor takes back in setSavedImage, so the output round-trips. On a
				// JSONException the tags added so far are still returned.
				tags.put(new JSONObject().put("x", tag.startX).put("y", tag.startY).put("title", tag.titleText).put("desc", tag.descText));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tags.toString();
	}

    // The popup that is currently displayed for a tag.
    private TagPopupWindow popupWindow;

    /**
     * Inflates the popup layout, shows a 200 by 200 TagPopupWindow bound to the tag at the given
     * position, fills in its title and description, and wires the close and move buttons. Any
     * exception is printed and the popup may stay partly set up.
     */
    private void initiatePopupWindow(String _titleText, String _descText, float[] _clickLoc, ImageTag _tag){
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View layout = inflater.inflate(R.layout.popup_layout,
                    (ViewGroup) findViewById(R.id.popup_element));
            popupWindow = new TagPopupWindow(layout, 200, 200, _tag);
            popupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, (int)_clickLoc[0], (int)_clickLoc[1]);
			EditText titleText = (EditText)layout.findViewById(R.id.txtTitle);
			titleText.setText(_titleText);
			EditText descText = (EditText)layout.findViewById(R.id.txtDescription);
			descText.setText(_descText);
			Button cancelButton = (Button)layout.findViewById(R.id.close);
			cancelButton.setOnClickListener(cancel_button_click_listener);
			Button moveButton = (Button)layout.findViewById(R.id.move);
			moveButton.setOnTouchListener(moveButtonClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Only this button writes the edited title and description back to the popup's tag before
	 * dismissing; the fields are found from the button's root view, which is the popup content.
	 */
	private OnClickListener cancel_button_click_listener = new OnClickListener() {
        public void onClick(View v) {
			View parent = v.getRootView();
			EditText titleText = (EditText)parent.findViewById(R.id.txtTitle);
			EditText descText = (EditText)parent.findViewById(R.id.txtDescription);
			popupWindow.imageTag.titleText = titleText.getText().toString();
			popupWindow.imageTag.descText = descText.getText().toString();
            popupWindow.dismiss();
        }
    };

	/**
	 * On press it records where the finger sits inside the button. On move it places the popup at
	 * the raw screen position minus that offset, so the popup follows the finger. Passing -1 for
	 * width and height keeps the popup size.
	 */
	private OnTouchListener moveButtonClickListener = new OnTouchListener() {
        int orgX, orgY;
        int offsetX, offsetY;
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                orgX = (int) event.getX();
                orgY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offsetX = (int) event.getRawX() - orgX;
                offsetY = (int) event.getRawY() - orgY;
                popupWindow.update(offsetX, offsetY, -1, -1, true);
                break;            
            }
            return true;
        }
    };
	
	
}
