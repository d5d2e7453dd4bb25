/*
 * Drives the app's list of locally stored form records end to end. Each test logs on, creates
 * records or settings through the base class helpers, then reads list rows, dialogs, started
 * intents and the database directly to check what the app shows and keeps. Rows are read by
 * building the adapter's view for a position, so checks do not depend on what is on screen.
 * Pending media rows are written straight into the database before InstanceInfoActivity is built
 * and idled. The last test holds back AsyncTask work so the service can be stopped between two
 * steps of a forms refresh.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fendefen.captureit.activities.InstanceInfoActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.fragments.LogonFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J4: the local records list: order, search, long-press info and delete, settings, latest forms, logout. */
public class FormsListTest extends RecordsSteps {

    /**
     * Builds a new row view from the adapter (null convertView, so no recycled view is reused) and
     * returns the text of one TextView in it, which works even for rows never laid out.
     */
    private static String row(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Two records (Leeds, then Manchester with both forms); returns the list. */
    private static ListView twoRecords(MainActivity activity) {
        // Leeds is made first so the newest-first checks below find Manchester at row 0; the
        // Manchester call passes one more form index, giving it two forms.
        newJob(activity, "LS1 5HD", 1, 0);
        newJob(activity, "M1 1RG", 1, 0, 1);
        return recordsList(activity);
    }

    @Test
    public void listNewestFirstSearchAndInfoOfPressedRecord() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        ListView list = twoRecords(activity);
        TestSupport.screenshot(activity, "forms-list-records");
        assertEquals("1 Piccadilly Gardens, Manchester, M1 1RG", row(list, 0, R.id.formAddressTextView));
        assertEquals("12 Park Row, Leeds, LS1 5HD", row(list, 1, R.id.formAddressTextView));
        // The date column uses the full day-name pattern, so a record made today shows today's
        // date in that form.
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy").format(new Date()), row(list, 0, R.id.formDateTextView));
        // Submitted count over forms in the record: Manchester holds two forms and none is
        // submitted yet.
        assertEquals("0 of 2", row(list, 0, R.id.formSubmittedTextView));

        ((EditText) activity.findViewById(R.id.searchFormsEditText)).setText("leeds");
        // The filter narrows the adapter at once; lower-case "leeds" still matches the "Leeds"
        // address, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 of the filtered list; the postcode check below proves the dialog acted on the
        // filtered row, not row 0 of the full list.
        longPress(list, 0);
        pressAlert(DialogInterface.BUTTON_POSITIVE); // View Info
        Intent info = shadowOf(activity).getNextStartedActivity();
        FormRecord leeds = (FormRecord) info.getSerializableExtra("formSet");
        assertEquals("LS1 5HD", leeds.getFormRecordAddress().getPostcode());

        // A 2048-byte file, so the pending media size label below reads "2 kB" (2048 / 1024 = 2).
        File photo = new File(context().getFilesDir(), "pending.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[2048]);
        }
        SubmissionMedia media = new SubmissionMedia();
        media.setFormID(100);
        // The media row is tied to the Leeds record through its local id, which is what the info
        // screen counts it under.
        media.setLocalInstanceID(leeds.getId());
        media.setFilePath(photo.getPath());
        media.setFileType(4);
        media.setRowLabel("Site notes");
        media.setUserID(1001);
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        db.insertPendingMedia(media);
        db.close();

        // setup() runs create, start and resume with the intent the long-press started, so the
        // activity gets the same serialized record.
        InstanceInfoActivity infoActivity = Robolectric.buildActivity(InstanceInfoActivity.class, info).setup().get();
        idle();
        ListView forms = infoActivity.findViewById(R.id.lvExp);
        View form = forms.getAdapter().getView(0, null, forms);
        assertEquals("Property Survey - Not Started", ((TextView) form.findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals("Media Pending: 1", ((TextView) form.findViewById(R.id.mediaCount)).getText().toString());
        // Clicking the form header replaces the list's contents with that form's pending media, so
        // lvExp is looked up again below.
        forms.performItemClick(form, 0, 0);
        idle();
        assertEquals("Property Survey Pending Media", InstanceInfoActivity.title.getText().toString());
        ListView pending = infoActivity.findViewById(R.id.lvExp);
        assertEquals("Site notes", row(pending, 0, R.id.lblListItem));
        assertEquals("2 kB", row(pending, 0, R.id.size));
    }

    @Test
    public void deleteUnderSearchRemovesPressedRecord() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        ListView list = twoRecords(activity);
        ((EditText) activity.findViewById(R.id.searchFormsEditText)).setText("leeds");
        longPress(list, 0);
        // Neutral is Delete Record in the long-press dialog; a confirmation dialog follows, whose
        // positive button is Yes.
        pressAlert(DialogInterface.BUTTON_NEUTRAL); // Delete Record
        pressAlert(DialogInterface.BUTTON_POSITIVE); // Yes

        assertEquals(context().getString(R.string.record_deleted), toast());
        // Checks the database, not only the adapter: just the Manchester record is left for user
        // 1001.
        List<FormRecord> left = storedRecords(1001);
        assertEquals(1, left.size());
        assertEquals("M1 1RG", left.get(0).getFormRecordAddress().getPostcode());
        assertEquals(1, recordsList(activity).getAdapter().getCount());
    }

    /**
     * Opens the settings dialog from the options menu and returns its media switch; the dialog is
     * left open, so the caller must press Save or Cancel.
     */
    private static Switch openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        return settings.findViewById(R.id.mediaSwitch);
    }

    /**
     * Confirms the logout dialog and checks the logon screen has replaced the forms list.
     */
    private static void logout(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.logout);
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownFragment(activity) instanceof LogonFragment);
    }

    @Test
    public void settingsKeptPerUserLatestFormsAndLogout() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        openSettings(activity).setChecked(true);
        pressAlert(DialogInterface.BUTTON_POSITIVE); // Save
        // Saving with the switch on stores media rule 1 on the current user.
        assertEquals(1, MyApplication.getCurrentUser().getMediaRule());

        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        // The user's forms are wiped so the refresh must store them again; the wait opens and
        // closes the database on every poll and ends once three forms are back.
        db.deleteUserFormsByUserID(1001);
        db.close();
        shadowOf(activity).clickMenuItem(R.id.get_latest_forms);
        waitUntil("the forms stored again", () -> {
            db.open();
            int n = db.getUserForms(1001).size();
            db.close();
            return n == 3;
        });

        logout(activity);
        logOn(activity, "bwilson", "Password1");
        // The other user's switch starts off, so the setting is kept per user; Cancel then leaves
        // it as it is.
        assertEquals(false, openSettings(activity).isChecked());
        pressAlert(DialogInterface.BUTTON_NEGATIVE);
        logout(activity);
        logOn(activity, "jsmith", "Survey123");
        assertEquals(true, openSettings(activity).isChecked());
    }

    @Test
    public void pendingMediaWhoseFilesAreGoneAreListed() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        newJob(activity, "LS1 5HD", 1, 0);
        longPress(recordsList(activity), 0);
        pressAlert(DialogInterface.BUTTON_POSITIVE); // View Info
        Intent info = shadowOf(activity).getNextStartedActivity();
        FormRecord leeds = (FormRecord) info.getSerializableExtra("formSet");
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        for (String label : new String[] {"Front", "Back", "Meter"}) {
            SubmissionMedia media = new SubmissionMedia();
            media.setFormID(100);
            media.setLocalInstanceID(leeds.getId());
            // The path lies in the files folder but no file is written there, so every pending
            // item points at a missing file.
            media.setFilePath(new File(context().getFilesDir(), label + ".jpg").getPath()); // moved away
            media.setFileType(1);
            media.setRowLabel(label);
            media.setUserID(1001);
            db.insertPendingMedia(media);
        }
        db.close();

        InstanceInfoActivity infoActivity = Robolectric.buildActivity(InstanceInfoActivity.class, info).setup().get();
        idle();
        ListView forms = infoActivity.findViewById(R.id.lvExp);
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        idle();
        ListView pending = infoActivity.findViewById(R.id.lvExp);
        // Items sit two to a row: Front and Back fill row 0 (Back on the right, size1), and Meter
        // alone is left in row 1; a missing file shows an empty size.
        assertEquals("", row(pending, 0, R.id.size1)); // right item
        assertEquals("Meter", row(pending, 1, R.id.lblListItem)); // left item
        assertEquals("", row(pending, 1, R.id.size));
    }

    @Test
    public void latestFormsFinishWhenTheFormDownloadsFail() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        ArrayList<Runnable> tasks = new ArrayList<>();
        // Every AsyncTask is queued in this list instead of run, so the test chooses when each
        // step runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(activity).clickMenuItem(R.id.get_latest_forms);
        tasks.remove(0).run(); // the assigned forms
        idle();
        // stopService also clears the field, so the next test's @Before starts a fresh service.
        stopService(); // the service goes away before the forms are read
        // Runs a copy because running tasks may queue more; only tasks queued before this line
        // run.
        new ArrayList<>(tasks).forEach(Runnable::run);
        idle();
        // The progress dialog must close even though every form download failed.
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
    }
}
