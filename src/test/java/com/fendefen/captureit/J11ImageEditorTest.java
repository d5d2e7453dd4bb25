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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** J11: the full-screen image editor: shapes, text, colour, tags, undo; signature mode. */
@Config(qualifiers = "w400dp-h630dp-xhdpi")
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

    private void drag(float x1, float y1, float x2, float y2) {
        touch(canvas, MotionEvent.ACTION_DOWN, x1, y1);
        touch(canvas, MotionEvent.ACTION_MOVE, x2, y2);
        touch(canvas, MotionEvent.ACTION_UP, x2, y2);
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
        drag(100, 100, 300, 100);                  // bitmap (50,50)-(150,50)
        tool(R.id.lineButton);
        drag(100, 300, 300, 300);                  // (50,150)-(150,150)
        tool(R.id.rectangleButton);
        drag(100, 500, 300, 600);                  // (50,250)-(150,300)
        tool(R.id.lineButton);
        drag(400, 700, 600, 700);                  // (200,350)-(300,350), then undone
        tool(R.id.undoButton);

        tool(R.id.colourImageView);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View satVal = picker.findViewById(editor.getResources().getIdentifier("ambilwarna_viewSatBri", "id", editor.getPackageName()));
        touch(satVal, MotionEvent.ACTION_DOWN, satVal.getMeasuredWidth(), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tool(R.id.circleButton);
        drag(500, 300, 600, 300);                  // red, centre (250,150), radius 50

        tool(R.id.textButton);
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 800);
        touch(canvas, MotionEvent.ACTION_UP, 100, 800);
        AlertDialog text = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(text).getView()).setText("WWWW");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.screenshot(editor, "j11-editor-drawn");
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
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
        touch(canvas, MotionEvent.ACTION_UP, 600, 800);     // pin at bitmap (300,400)
        touch(canvas, MotionEvent.ACTION_UP, 620, 820);     // on the pin: its popup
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
        drag(100, 100, 500, 150);
        File target = MyApplication.getCurrentMediaFile();
        submit();

        Bitmap saved = BitmapFactory.decodeFile(target.getAbsolutePath());
        assertEquals(1000, saved.getWidth());
        assertEquals(160, saved.getHeight());
        assertTrue(imageOf(row("13", ImageRow.class)).isUserMediaLoaded());
        assertEquals(target.getAbsolutePath(), imageOf(row("13", ImageRow.class)).getFileLocation());
    }
}
