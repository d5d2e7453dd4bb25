package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fendefen.captureit.activities.EditImageActivity;
import com.fendefen.captureit.classes.TagPopupWindow;
import com.fendefen.captureit.controls.DrawableView;
import com.fendefen.captureit.controls.ImageRow;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** J11: the full-screen image editor: shapes, text, colour, tags, undo; signature mode. */
@Config(qualifiers = "w400dp-h630dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J11ImageEditorTest extends J11MediaRowsTest {

    private EditImageActivity editor;
    private DrawableView canvas;
    private Intent request;

    /** Opens the editor from a row's option, laid out at phone size (the view shows 2:1). */
    private void openEditor(String tag, String option) throws Exception {
        imageOf(row(tag, ImageRow.class)).performClick();
        choose(option);
        request = nextRequest();
        editor = Robolectric.buildActivity(EditImageActivity.class, request).setup().get();
        TestSupport.screenshot(editor, "j11-editor-open");
        canvas = (DrawableView) editor.findViewById(R.id.editableDrawableView);
    }

    /** The view point that shows this point of the image. */
    private float[] at(float x, float y) {
        float[] point = {x, y};
        canvas.getImageMatrix().mapPoints(point);
        return point;
    }

    /** A finger drawn across the image, in image pixels. */
    private void drag(float x1, float y1, float x2, float y2) {
        float[] from = at(x1, y1);
        float[] to = at(x2, y2);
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

    private static boolean dark(Bitmap image, int x, int y) {
        int c = image.getPixel(x, y);
        return Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90;
    }

    @Test
    public void drawingModesAndColourReachTheSavedImage() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        File target = MyApplication.getCurrentMediaFile();

        tool(R.id.freeButton);
        drag(50, 50, 150, 50);
        tool(R.id.lineButton);
        drag(50, 150, 150, 150);
        tool(R.id.rectangleButton);
        drag(50, 250, 150, 300);
        tool(R.id.lineButton);
        drag(200, 350, 300, 350);                  // then undone
        tool(R.id.undoButton);

        tool(R.id.colourImageView);
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View satVal = picker.findViewById(editor.getResources().getIdentifier("ambilwarna_viewSatBri", "id", editor.getPackageName()));
        touch(satVal, MotionEvent.ACTION_DOWN, satVal.getMeasuredWidth(), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tool(R.id.circleButton);
        drag(250, 150, 300, 150);                  // red, centre (250,150), radius 50

        tool(R.id.textButton);
        tap(MotionEvent.ACTION_DOWN, 50, 400);
        tap(MotionEvent.ACTION_UP, 50, 400);
        AlertDialog text = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("WWWW");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.screenshot(editor, "j11-editor-drawn");
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        java.nio.file.Files.copy(target.toPath(), new File("target/screens/j11-saved.jpg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue("free line", dark(saved, 100, 50));
        assertTrue("line", dark(saved, 100, 150));
        assertTrue("rectangle", dark(saved, 50, 275) && dark(saved, 100, 300));
        assertTrue("rectangle inside stays white", !dark(saved, 100, 275));
        assertTrue("undone line", !dark(saved, 250, 350));
        int edge = saved.getPixel(300, 150);
        assertTrue("red circle", Color.red(edge) > 160 && Color.green(edge) < 100);
        boolean textInk = false;
        for (int x = 50; x < 120; x++)
            for (int y = 380; y < 400; y++)
                textInk |= dark(saved, x, y);
        assertTrue("text", textInk);
        MyImageView view = imageOf(row("5", ImageRow.class));
        assertEquals(target.getAbsolutePath(), view.getFileLocation());
        assertTrue(view.isUserMediaLoaded());
    }

    @Test
    public void tagsReturnToTheRowButStayOutOfTheImage() throws Exception {
        openMediaRecord();
        openEditor("5", "New Image");
        tool(R.id.tagButton);
        tap(MotionEvent.ACTION_UP, 300, 400);     // a pin at (300,400)
        tap(MotionEvent.ACTION_UP, 310, 410);     // on the pin: its popup
        TagPopupWindow popup = (TagPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.txtTitle)).setText("Crack");
        ((EditText) popup.getContentView().findViewById(R.id.txtDescription)).setText("Wall above door");
        popup.getContentView().findViewById(R.id.close).performClick();
        File target = MyApplication.getCurrentMediaFile();
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        int pin = saved.getPixel(300, 420);
        assertTrue("no pin in the image", Color.red(pin) > 200 && Color.green(pin) > 200 && Color.blue(pin) > 200);
        MyImageView view = imageOf(row("5", ImageRow.class));
        assertEquals("Crack", view.tagListData.getJSONObject(0).getString("title"));
        assertEquals("Wall above door", view.tagListData.getJSONObject(0).getString("desc"));

        // Editing again brings the tag back into the editor.
        imageOf(row("5", ImageRow.class)).performClick();
        choose("Edit Photo");
        assertTrue(nextRequest().getStringExtra("tagListJSON").contains("Crack"));
    }

    @Test
    public void signatureUsesTheSignaturePad() throws Exception {
        openMediaRecord();
        openEditor("13", "Take Signature");
        assertEquals(View.GONE, editor.findViewById(R.id.buttonRow).getVisibility());
        drag(50, 50, 250, 75);
        File target = MyApplication.getCurrentMediaFile();
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        assertEquals(1000, saved.getWidth());
        assertEquals(160, saved.getHeight());
        assertTrue(imageOf(row("13", ImageRow.class)).isUserMediaLoaded());
        assertEquals(target.getAbsolutePath(), imageOf(row("13", ImageRow.class)).getFileLocation());
    }
}
