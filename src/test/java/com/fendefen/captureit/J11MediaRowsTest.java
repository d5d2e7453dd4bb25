package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.controls.MyImageView;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Shared steps of the media row tests (J11-J15): a record of form 200 "Media Evidence", open. */
public abstract class J11MediaRowsTest extends AppTest {

    protected MainActivity main;
    protected FormsActivity form;
    private ActivityController<FormsActivity> formController;

    /**
     * Logs on as bwilson, stores a record of form 200 as MultiSelectFormFragment does and opens it
     * from the Local Records list.
     */
    protected FormsActivity openMediaRecord() throws Exception {
        // The device's media store, which the framework asks to scan a camera's file:// output
        // (it keeps the file's own address), and a gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        main = start();
        typeAndLogin(main, "bwilson", "Password1");
        waitUntil("the forms list", () -> shownFragment(main) instanceof FormsListFragment);
        DatabaseHelper db = new DatabaseHelper(main);
        db.open();
        FormAddress address = new FormAddress();
        address.setAddressLine1("12 Park Row");
        address.setCity("Leeds");
        address.setPostcode("LS1 5HD");
        address.setUprn("72001001");
        address = db.insertAddress(address);
        FormRecord record = new FormRecord();
        record.setUserId(MyApplication.getCurrentUser().getUserId());
        record.setAddressId(address.getId());
        record.setFormAddress(address);
        record.setDateCreated(new Date());
        record = db.insertFormRecord(record);
        StartedForm started = new StartedForm();
        started.setFormId(200);
        started.setSavedFormJson("");
        started.setFormRecordId(record.getId());
        db.insertStartedForm(started);
        db.close();
        return openFirstRecord();
    }

    /** Clicks the first Local Records entry and starts the FormsActivity it asks for. */
    protected FormsActivity openFirstRecord() throws Exception {
        TabHost tabs = (TabHost) main.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        ListView list = (ListView) main.findViewById(R.id.formsListView);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return showForm(intent);
    }

    /** Starts the FormsActivity that the intent asks for and waits for its rows. */
    protected FormsActivity showForm(Intent intent) {
        formController = Robolectric.buildActivity(FormsActivity.class, intent).setup();
        form = formController.get();
        waitUntil("the media form", () -> !rows(com.fendefen.captureit.controls.ImageRow.class).isEmpty());
        return form;
    }

    /** Closes the form as the system does once it has finished. */
    protected void closeForm() {
        form.finish();
        formController.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Every view of the type on the form, in screen order. */
    protected <T extends View> List<T> rows(Class<T> type) {
        return rowsOf(form.getWindow().getDecorView(), type);
    }

    protected static <T extends View> List<T> rowsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The form row of the field with this key in form 200's definition. */
    protected <T extends View> T row(String tag, Class<T> type) {
        for (T row : rows(type))
            if (tag.equals(row.getTag()))
                return row;
        throw new AssertionError("no row " + tag);
    }

    protected static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static MyImageView imageOf(View row) {
        return row.findViewById(R.id.imageView);
    }

    /** Clicks the option with this label in the latest list dialog. */
    protected static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(label)) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** Takes a photo with the camera app into the given image of a row; the file it wrote. */
    protected File takePhoto(MyImageView image, int colour) throws Exception {
        image.performClick();
        choose("Take Photo");
        Intent chooser = nextRequest();
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = png(new File(output.getPath()), colour);
        answer(chooser, new Intent());
        return photo;
    }

    /** A small PNG of one colour. */
    protected static File png(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static File bytes(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** The activity the form asked for, and the answer it gets back. */
    protected Intent nextRequest() {
        return shadowOf(form).getNextStartedActivityForResult().intent;
    }

    protected void answer(Intent request, Intent result) {
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** Saves the form with its menu item, as the user does. */
    protected void save() {
        ShadowToast.reset();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save_form_menu_item));
        String saved = form.getString(R.string.form_data_saved);
        waitUntil("the form saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A gallery's content provider: content://gallery.test/<absolute path> opens that file; its
     * row gives the file's name and path.
     */
    public static class Gallery extends ContentProvider {
        public static Uri uri(File file) {
            return Uri.parse("content://gallery.test" + file.getAbsolutePath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_data"});
            cursor.addRow(new Object[]{new File(uri.getPath()).getName(), uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
