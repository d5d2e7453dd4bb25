/*
 * Shared static steps for tests that work on a stored record from the forms list. storeRecord
 * inserts an address, a record and a started form in that order, because each insert returns the
 * object whose id the next one needs. open and backToList form a pair linked by the static opened
 * field, so the result is given for the same request that started FormsActivity. submit keeps
 * answering Yes to dialogs until its condition holds. The query helpers open a DatabaseHelper,
 * read, and close it on each call.
 */
package com.fendefen.captureit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.PendingForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Steps shared by the submit and online-record tests: a stored record opened from the forms list. */
public abstract class RecordSteps extends AppTest {

    /** Stores a record at 12 Park Row with one started form, as MultiSelectFormFragment does. */
    protected static StartedForm storeRecord(int userId, int formId, int instanceId, String savedJson) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        FormAddress address = new FormAddress();
        address.setAddressLine1("12 Park Row");
        address.setCity("Leeds");
        address.setPostcode("LS1 5HD");
        address.setUprn("72001001");
        // The inserted address comes back from the helper, and its id links the record to it.
        address = db.insertAddress(address);
        FormRecord record = new FormRecord();
        record.setUserId(userId);
        record.setAddressId(address.getId());
        record.setDateCreated(new Date());
        record.setFormAddress(address);
        // The inserted record supplies the id the started form is filed under.
        record = db.insertFormRecord(record);
        StartedForm started = new StartedForm();
        started.setFormId(formId);
        started.setSavedFormJson(savedJson);
        started.setFormRecordId(record.getId());
        started.setFilledFormID(instanceId);
        // The returned started form carries its database id, which tests later pass to
        // startedForm.
        started = db.insertStartedForm(started);
        db.close();
        return started;
    }

    /**
     * The intent from the last open, kept so backToList can give the result to the request that
     * started FormsActivity.
     */
    private static Intent opened;

    protected static MainActivity logOn(String user, String password) throws Exception {
        MainActivity main = start();
        typeAndLogin(main, user, password);
        waitUntil("the forms list", () -> shownFragment(main) instanceof FormsListFragment);
        return main;
    }

    /** Opens a record of the forms list (row 0 is the newest) as a tap on its row does. */
    protected static FormsActivity open(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.formsListView);
        // Clicking the row's view mimics a tap. The row index is passed as both position and the
        // view to build.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // Reading the next started activity consumes it, so each open takes the intent its own
        // click produced.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup runs the activity through create, start and resume, so its rows exist when this
        // returns.
        return Robolectric.buildActivity(FormsActivity.class, opened).setup().get();
    }

    /** Closes the record and gives the forms list its result, as leaving FormsActivity does. */
    protected static void backToList(MainActivity main, FormsActivity forms) {
        forms.finish();
        // RESULT_CANCELED is what the list receives when the record is left, and it lets the list
        // refresh.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        // Idling runs the list's work after the result before the next step reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Wi-Fi (true) or mobile data as the active network. */
    protected static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is CONNECTED and available, and only its type changes between Wi-Fi and
        // mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Presses Submit, answering YES when the code asks about incomplete required fields. */
    protected static void submit(FormsActivity forms, String what, BooleanSupplier done) {
        forms.findViewById(R.id.submitButton).performClick();
        // Each poll clicks the positive button on any dialog that is showing, so several questions
        // in a row are all answered. The supplied condition decides when to stop.
        waitUntil(what, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing())
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return done.getAsBoolean();
        });
    }

    /** A small JPEG photo file, its colour (and so its content) picked by its name. */
    protected static String photo(String name) throws Exception {
        File file = new File(context().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The name's hashCode is used as the ARGB colour, so equal names give equal images and
        // different names usually differ.
        bitmap.eraseColor(name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 keeps the file small. The 8×8 bitmap is enough to give each photo
            // distinct content.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    protected static ArrayList<PendingForm> pendingForms(int userId) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        ArrayList<PendingForm> forms = db.getPendingFormsByUserID(userId);
        db.close();
        return forms;
    }

    protected static ArrayList<SubmissionMedia> pendingMedia(int userId) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        ArrayList<SubmissionMedia> media = db.getPendingMediaByUserID(userId);
        db.close();
        return media;
    }

    protected static StartedForm startedForm(int id) {
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        StartedForm started = db.getStartedFormByID(id);
        db.close();
        return started;
    }
}
