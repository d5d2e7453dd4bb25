/*
 * Exercises the image editor end to end: a test opens a media record, opens the editor from an
 * image row's option, draws with touch events mapped from image pixels to view points, submits,
 * then decodes the saved file and checks pixels where shapes should or should not be. The fixed
 * screen qualifiers give a known layout size and native graphics mode makes drawing produce real
 * pixels. Submitting hands the editor's result intent back to the form, after which the row's
 * image view is checked for the saved path. Some tests drive the drawing view directly or run the
 * activity through a pause and resume.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fendefen.captureit.activities.EditImageActivity;
import com.fendefen.captureit.classes.DrawMode;
import com.fendefen.captureit.classes.TagPopupWindow;
import com.fendefen.captureit.controls.DrawableView;
import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** J11: the full-screen image editor: shapes, text, colour, tags, undo; signature mode. */
@Config(qualifiers = "w470dp-h1000dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J11ImageEditorTest extends J11MediaRowsTest {

    /**
     * Kept so a test can drive the editor's lifecycle after opening it.
     */
    private ActivityController<EditImageActivity> editorController;
    private EditImageActivity editor;
    private DrawableView canvas;
    /**
     * The intent that opened the editor; submit() answers it with the editor's result.
     */
    private Intent request;

    /** Opens the editor from a row's option, laid out at phone size (the view shows 2:1). */
    private void openEditor(String tag, String option) throws Exception {
        imageOf(row(tag, ImageRow.class)).performClick();
        choose(option);
        request = nextRequest();
        // The editor is built from the captured request by hand; setup() runs create, start and
        // resume.
        editorController = Robolectric.buildActivity(EditImageActivity.class, request).setup();
        editor = editorController.get();
        // The screenshot also lays the window out, so the drawing view has a size and image matrix
        // before any touch.
        TestSupport.screenshot(editor, "j11-editor-open");
        canvas = (DrawableView) editor.findViewById(R.id.editableDrawableView);
    }

    /** The view point that shows this point of the image. */
    private float[] at(float x, float y) {
        float[] point = {x, y};
        // The image matrix scales and offsets the image into the view; mapping through it gives
        // where a finger must touch, e.g. with scale 2 and no offset image point (25,25) becomes
        // view point (50,50).
        canvas.getImageMatrix().mapPoints(point);
        return point;
    }

    /** A finger drawn across the image, in image pixels. */
    private void drag(float x1, float y1, float x2, float y2) {
        float[] from = at(x1, y1);
        float[] to = at(x2, y2);
        // One MOVE between DOWN and UP, so even a free-hand stroke is a straight segment from
        // start to end.
        touch(canvas, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(canvas, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(canvas, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private void tap(int action, float x, float y) {
        float[] point = at(x, y);
        touch(canvas, action, point[0], point[1]);
    }

    private void tool(int id) {
        editor.findViewById(id).performClick();
    }

    /** Presses Submit and hands the editor's answer to the form. */
    private Intent submit() {
        tool(R.id.submitButton);
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        answer(request, result);
        return result;
    }

    /** Whether a pixel near (x, y) is dark. */
    private static boolean dark(Bitmap image, int x, int y) {
        // Searches a 7×7 block centred on (x, y) so strokes a few pixels off still count; dark
        // means all three channels below 90. The point must be at least 3 pixels inside the bitmap
        // or getPixel throws.
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -3; dy <= 3; dy++) {
                int c = image.getPixel(x + dx, y + dy);
                if (Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90)
                    return true;
            }
        return false;
    }

    private static boolean red(Bitmap image, int x, int y) {
        // Same 7×7 search, but for strong red with low green and blue: pure red 255,0,0 passes
        // while black and white both fail.
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -3; dy <= 3; dy++) {
                int c = image.getPixel(x + dx, y + dy);
                if (Color.red(c) > 160 && Color.green(c) < 100 && Color.blue(c) < 100)
                    return true;
            }
        return false;
    }

    @Test
    public void drawingModesAndColourReachTheSavedImage() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        File target = MyApplication.getCurrentMediaFile();

        tool(R.id.freeButton);
        drag(25, 25, 75, 25);
        tool(R.id.lineButton);
        drag(25, 75, 75, 75);
        tool(R.id.rectangleButton);
        drag(25, 125, 75, 150);
        tool(R.id.lineButton);
        drag(100, 175, 150, 175);                  // then undone
        // Undo removes only the last shape, the line at y=175, which the saved image must then
        // lack.
        tool(R.id.undoButton);

        tool(R.id.colourImageView);
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The picker's views come from a library layout, so its id is looked up by name at run
        // time.
        View satVal = picker.findViewById(editor.getResources().getIdentifier("ambilwarna_viewSatBri", "id", editor.getPackageName()));
        // A touch at the top-right of the saturation/brightness square; the later checks expect
        // red strokes after it.
        touch(satVal, MotionEvent.ACTION_DOWN, satVal.getMeasuredWidth(), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tool(R.id.circleButton);
        drag(125, 75, 150, 75);                    // red, centre (125,75), radius 25

        tool(R.id.textButton);
        // The tap at (25,200) opens the text dialog, which is the latest alert shown.
        tap(MotionEvent.ACTION_DOWN, 25, 200);
        tap(MotionEvent.ACTION_UP, 25, 200);
        AlertDialog text = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("WWWW");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.screenshot(editor, "j11-editor-drawn");
        submit();

        // Decoded from the file captured before Submit, so the checks test what was written rather
        // than the view.
        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        assertTrue("free line", dark(saved, 50, 25));
        assertTrue("line", dark(saved, 50, 75));
        assertTrue("rectangle", dark(saved, 25, 137) && dark(saved, 50, 150));
        // The rectangle is an outline: its left edge (25,137) and bottom edge (50,150) are dark
        // while its middle (50,137) is neither dark nor red.
        assertTrue("rectangle inside stays white", !dark(saved, 50, 137) && !red(saved, 50, 137));
        assertTrue("undone line", !dark(saved, 125, 175));
        // A circle centred (125,75) with radius 25 passes through (150,75), while its centre stays
        // clear.
        assertTrue("red circle", red(saved, 150, 75) && !red(saved, 125, 75));
        // The text's exact place is not checked: a 3-pixel grid around the tap point is scanned
        // for any red ink.
        boolean textInk = false;
        for (int x = 5; x < 230; x += 3)
            for (int y = 165; y < 300; y += 3)
                textInk |= red(saved, x, y);
        assertTrue("red text", textInk);
        // The row now points at the written file and marks it as media the user supplied.
        MyImageView view = imageOf(row("5", ImageRow.class));
        assertEquals(target.getAbsolutePath(), view.getFileLocation());
        assertTrue(view.isUserMediaLoaded());
    }

    @Test
    public void tagsReturnToTheRowButStayOutOfTheImage() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        tool(R.id.tagButton);
        tap(MotionEvent.ACTION_UP, 150, 200);     // a pin at (150,200)
        tap(MotionEvent.ACTION_UP, 160, 210);     // on the pin: its popup
        // Robolectric's application shadow records the latest popup shown, which is the pin's
        // TagPopupWindow.
        TagPopupWindow popup = (TagPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.txtTitle)).setText("Crack");
        ((EditText) popup.getContentView().findViewById(R.id.txtDescription)).setText("Wall above door");
        // Closing the popup keeps the typed title and description on the tag.
        popup.getContentView().findViewById(R.id.close).performClick();
        File target = MyApplication.getCurrentMediaFile();
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        // (150,220) lies in the pin's area yet must still be white: tags return as data, not as
        // ink in the file.
        int pin = saved.getPixel(150, 220);
        assertTrue("no pin in the image", Color.red(pin) > 200 && Color.green(pin) > 200 && Color.blue(pin) > 200);
        MyImageView view = imageOf(row("5", ImageRow.class));
        // Tags reach the row as a JSON array of objects with title and desc.
        assertEquals("Crack", view.tagListData.getJSONObject(0).getString("title"));
        assertEquals("Wall above door", view.tagListData.getJSONObject(0).getString("desc"));

        // Editing again brings the tag back into the editor.
        imageOf(row("5", ImageRow.class)).performClick();
        choose("Edit Photo");
        // Edit Photo hands the row's tags back to the editor in the tagListJSON extra.
        assertTrue(nextRequest().getStringExtra("tagListJSON").contains("Crack"));
    }

    /** What the view shows when it is next drawn. */
    private Bitmap shown() {
        // Draws the view into an offscreen bitmap of its size, so what is on screen can be checked
        // before anything is saved.
        Bitmap shot = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shot));
        return shot;
    }

    @Test
    public void aPlacedTagAndConfirmedTextShowAtOnce() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        tool(R.id.tagButton);
        tap(MotionEvent.ACTION_UP, 150, 200);
        // The pin is looked for at image point (175,225), offset from the tap at (150,200), then
        // mapped to view coordinates.
        float[] pin = at(175, 225);
        assertTrue("pin on screen", red(shown(), (int) pin[0], (int) pin[1]));

        tool(R.id.textButton);
        tap(MotionEvent.ACTION_DOWN, 25, 100);
        tap(MotionEvent.ACTION_UP, 25, 100);
        AlertDialog text = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("WWWW");
        // Cleared just before OK, so wasInvalidated can only come from confirming the text.
        shadowOf(canvas).clearWasInvalidated();
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("redrawn with the text", shadowOf(canvas).wasInvalidated());
    }

    @Test
    public void aTapInLineOrCircleModeDrawsNothingOfTheLastShape() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        File target = MyApplication.getCurrentMediaFile();
        tool(R.id.lineButton);
        drag(25, 75, 75, 75);
        // DOWN and UP without a MOVE; (100,125) is the midpoint between the last line's end
        // (75,75) and this tap (125,175), and must stay clear.
        tap(MotionEvent.ACTION_DOWN, 125, 175);
        tap(MotionEvent.ACTION_UP, 125, 175);
        tool(R.id.circleButton);
        drag(200, 75, 225, 75);
        // A circle of the last radius, 25, around (60,250) would pass through (85,250), which must
        // stay clear.
        tap(MotionEvent.ACTION_DOWN, 60, 250);
        tap(MotionEvent.ACTION_UP, 60, 250);
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        assertTrue("line and circle", dark(saved, 50, 75) && dark(saved, 225, 75));
        assertTrue("no line from the tap", !dark(saved, 100, 125));
        assertTrue("no circle round the tap", !dark(saved, 85, 250));
    }

    @Test
    public void preloadedImageIsSetOnceThoughTheViewResizes() throws Exception {
        DrawableView view = new DrawableView(context());
        // A 100×50 image in a 200×100 view fills it at twice the size, so view point (20,50) to
        // (180,50) is image y=25 and x 10 to 90.
        view.preloadedImage = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        view.preloadedImage.eraseColor(Color.WHITE);
        view.layout(0, 0, 200, 100);
        view.setDrawingMode(DrawMode.DRAW_LINE);
        touch(view, MotionEvent.ACTION_DOWN, 20, 50);
        touch(view, MotionEvent.ACTION_MOVE, 180, 50);
        touch(view, MotionEvent.ACTION_UP, 180, 50);
        // A new height must not reset the image from preloadedImage, or the line at image (50,25)
        // would be lost.
        view.layout(0, 0, 200, 120);
        view.draw(new Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)));
        assertTrue("the line stays", dark(view.getSavedBitmap(), 50, 25));
    }

    @Test
    public void signatureUsesTheSignaturePad() throws Exception {
        openMediaRecord();
        openEditor("13", "Take Signature");
        // Signature mode hides the tool row.
        assertEquals(View.GONE, editor.findViewById(R.id.buttonRow).getVisibility());
        drag(25, 25, 125, 40);
        File target = MyApplication.getCurrentMediaFile();
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        // The saved signature is 1000 by 160 pixels.
        assertEquals(1000, saved.getWidth());
        assertEquals(160, saved.getHeight());
        assertTrue(imageOf(row("13", ImageRow.class)).isUserMediaLoaded());
        assertEquals(target.getAbsolutePath(), imageOf(row("13", ImageRow.class)).getFileLocation());
    }

    @Test
    public void editorLeftAndResumedKeepsTheDrawing() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        tool(R.id.lineButton);
        drag(25, 75, 75, 75);
        File target = MyApplication.getCurrentMediaFile();
        // The user switches to another app and back.
        editorController.pause().stop().restart().start().resume();
        // The same view object survives, so the drawing was not rebuilt from scratch.
        assertSame(canvas, editor.findViewById(R.id.editableDrawableView));
        submit();
        assertTrue("line", dark(BitmapFactory.decodeFile(target.getAbsolutePath()), 50, 75));
    }

    @Test
    public void imageThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        openMediaRecord();
        // The floor plan template's download writes its own file first.
        waitUntil("the floor plan", () -> !"".equals(imageOf(row("4", ImageRow.class)).getFileLocation()));
        openEditor("5", "New Image");
        drag(25, 75, 75, 75);
        // The image's place cannot take a file: a folder of that name is there.
        MyApplication.getCurrentMediaFile().mkdirs();
        tool(R.id.submitButton);
        assertTrue(editor.isFinishing());
        // The editor still finishes but without RESULT_OK, so the row is not told a file was
        // saved.
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
