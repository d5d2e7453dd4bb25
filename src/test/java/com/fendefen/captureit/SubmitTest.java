/*
 * Robolectric tests of submitting a filled form, online and offline, checked against the service
 * the tests query through service. Each test stores a record, logs on, opens the record and
 * presses Submit through submit(), waiting on a condition. That condition is a status reached by
 * the stored form, a count of submitted revisions, or the size of the pending queues. Offline runs
 * drop the network, queue the form and its media, then bring the network back and broadcast a
 * connectivity change so the queue is sent. The helpers at the end match the service's revisions
 * and files to a record by its filled-form instance id.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.InstanceInfoActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.PendingForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.fragments.PendingMediaListFragment;
import com.fendefen.captureit.helpers.MyApplication;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import servicestub.Kept;

/** J9 submit online, J10 queue offline and send the queue; the refusal and mobile-data paths. */
public class SubmitTest extends RecordSteps {

    /**
     * The user id the records are stored under, and the key for reading the pending-form and
     * pending-media queues.
     */
    private static final int BEN = 1003;

    /**
     * A record for form 200 whose saved data puts an image path in field "2". The nanoTime suffix
     * gives every call its own photo file, so two records in one test never share one.
     */
    private static StartedForm photoRecord(int instanceId) throws Exception {
        String photo = photo("front" + System.nanoTime() + ".jpg");
        return storeRecord(BEN, 200, instanceId, "{\"savedata\":[{\"2\":{\"image\":\"" + photo + "\"}}]}");
    }

    @Test
    public void submitSendsFormAndMissingMedia() throws Exception {
        start();
        StartedForm started = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 0);
        // The submit counts as done when the stored form reaches status 4; the checks that follow
        // look for the revision and the photo on the service side.
        submit(forms, "submitted", () -> startedForm(started.getId()).getStatus() == 4);

        Kept.FormRevision sent = sent(started);
        assertEquals(200, sent.formId());
        assertEquals("12 Park Row", sent.addressLine1());
        assertTrue(photoSent(started));
        assertEquals("Form Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        backToList(main, forms);
        assertEquals("1 of 1", text(main, R.id.formSubmittedTextView));
    }

    @Test
    public void refusedSubmitKeepsTheFormOnlineAndQueued() throws Exception {
        start();
        StartedForm refused = photoRecord(999);  // an instance the service does not know
        StartedForm good = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 1);
        // String.valueOf turns a null toast text into "null", so the wait can poll before any
        // toast exists without a NullPointerException.
        submit(forms, "the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Success error"));
        assertEquals("Success error: Unable to submit the form", ShadowToast.getTextOfLatestToast());

        // Offline, resubmitting the refused form queues it, and submitting the form in row 0
        // brings the queue to two.
        goOffline();
        submit(forms, "the queue", () -> pendingForms(BEN).size() == 1);
        backToList(main, forms);
        submit(open(main, 0), "the queue", () -> pendingForms(BEN).size() == 2);
        // With the network back and the broadcast sent, the test expects the good form to go. The
        // refused one stays as the only pending form, with all queued media under it and a stored
        // status below 3.
        network(true);
        connectivityChanges();
        waitUntil("the good form sent", () -> startedForm(good.getId()).getStatus() == 4);
        assertTrue(photoSent(good));
        PendingForm kept = pendingForms(BEN).get(0);
        assertEquals(refused.getId(), kept.getLocalFormID());
        assertTrue(pendingMedia(BEN).stream().allMatch(m -> m.getPendingFormID() == kept.getId()));
        assertTrue(startedForm(refused.getId()).getStatus() < 3);
    }

    @Test
    public void offlineSubmitIsQueuedAndSentWhenNetworkReturns() throws Exception {
        start();
        network(true);
        StartedForm started = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 0);
        goOffline();
        submit(forms, "the queue", () -> pendingForms(BEN).size() == 1 && !pendingMedia(BEN).isEmpty());
        backToList(main, forms);
        // The media screen is opened while offline and its status line is kept. The same TextView
        // is read again after the queue is sent, expecting "All Media Submitted".
        TextView status = pendingMediaScreen(main);
        // Row 0 shows "0 of 1" while the form is only queued, against "1 of 1" after an online
        // submit.
        assertEquals("0 of 1", text(main, R.id.formSubmittedTextView));

        network(true);
        connectivityChanges();
        waitUntil("the queue sent", () -> startedForm(started.getId()).getStatus() == 4);
        assertEquals(200, sent(started).formId());
        assertTrue(photoSent(started));
        assertTrue(pendingForms(BEN).isEmpty() && pendingMedia(BEN).isEmpty());
        assertEquals("All Media Submitted", status.getText().toString());
    }

    @Test
    public void mediaOverMobileDataWaitsForWifiWhenTheSettingSaysSo() throws Exception {
        start();
        network(false);
        StartedForm started = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        // The settings dialog is opened through the options menu, and its media switch is turned
        // on and confirmed before any form is opened.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.settings));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) settings.findViewById(R.id.mediaSwitch)).setChecked(true);  // Wi-Fi only
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        FormsActivity forms = open(main, 0);
        // With that setting the form itself is sent while the photo is held back. No files reach
        // the service, the stored status stays at 3, and the media is queued until network(true)
        // and a connectivity broadcast let it go.
        submit(forms, "the form sent", () -> !pendingMedia(BEN).isEmpty());
        assertEquals(200, sent(started).formId());
        assertTrue(files(started).isEmpty());
        assertEquals(3, startedForm(started.getId()).getStatus());

        network(true);
        connectivityChanges();
        waitUntil("the media sent", () -> startedForm(started.getId()).getStatus() == 4);
        assertTrue(photoSent(started));
        assertTrue(pendingMedia(BEN).isEmpty());
    }

    @Test
    public void textIsSentAsTypedAndInItsSummary() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        // The quotes and newline must survive JSON encoding. Field "2" must come back exactly as
        // typed, and field "26" must start with the typed text followed by a colon.
        String typed = "Jane \"JD\" Doe\nFlat 2";
        J7FormFillTest.type("2", typed);
        // Counting revisions first lets the test read the new one at index before, whatever the
        // service already held.
        int before = service.submittedForms().size();
        submit(forms, "submitted", () -> service.submittedForms().size() > before);
        JSONObject form = new JSONObject(service.submittedForms().get(before).formJson());
        assertEquals(typed, form.getString("2"));
        assertTrue(form.getString("26"), form.getString("26").startsWith(typed + ":"));
    }

    @Test
    public void queuedEmptyPhotoDoesNotHoldUpTheQueue() throws Exception {
        start();
        network(true);
        // A zero-byte photo file; the test expects the queue to drain fully, form and media, with
        // it attached.
        File empty = new File(context().getFilesDir(), "empty" + System.nanoTime() + ".jpg");
        assertTrue(empty.createNewFile());
        StartedForm started = storeRecord(BEN, 200, 0, "{\"savedata\":[{\"2\":{\"image\":\"" + empty.getPath() + "\"}}]}");
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 0);
        goOffline();
        submit(forms, "the queue", () -> pendingForms(BEN).size() == 1 && !pendingMedia(BEN).isEmpty());
        backToList(main, forms);

        network(true);
        connectivityChanges();
        waitUntil("the queue sent", () -> startedForm(started.getId()).getStatus() == 4);
        assertTrue(pendingForms(BEN).isEmpty() && pendingMedia(BEN).isEmpty());
    }

    @Test
    public void submitFromTheSubformSendsTheSurveyWithItsCalculator() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        J7FormFillTest.calc("25", 1, "4", "2.5");
        // The room subform with a submit button of its own, as a form definition may give it.
        Gson gson = new Gson();
        // The Gson round trip makes a separate FormItem copy of form 100's field 29, so adding it
        // to form 101 under key 8 shares no object with form 100's definition.
        FormItem button = gson.fromJson(gson.toJson(MyApplication.getCurrentUser().getForm(100).getForm_fields().get(29)), FormItem.class);
        MyApplication.getCurrentUser().getForm(101).getForm_fields().put(8, button);
        J7FormFillTest.in("28", R.id.expandCollapseSubform).performClick();
        // Expanding field "28" opens form 101. The wait holds until FormsActivity.formID is 101
        // and the row "28[2]" exists, so Submit is pressed from inside the subform.
        waitUntil("the subform", () -> FormsActivity.formID == 101 && J7FormFillTest.row("28[2]") != null);
        int before = service.submittedForms().size();
        submit(forms, "the survey sent", () -> service.submittedForms().size() > before);

        Kept.FormRevision sent = service.submittedForms().get(before);
        // The revision that arrives is for form 100, and its JSON keeps the calculator value 4.0
        // under the subform-qualified key.
        assertEquals(100, sent.formId());
        assertTrue(sent.formJson(), sent.formJson().contains("\"25[North wall_Width (m)]\":\"4.0\""));
    }

    @Test
    public void networkLostBeforeTheMediaCheckQueuesTheMedia() throws Exception {
        start();
        StartedForm started = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 0);
        int before = service.submittedForms().size();
        // The network goes as soon as the revision reaches the service, before the app's media
        // step. The media must then be queued, with no dialog left showing.
        submitThenGoOffline(forms, () -> service.submittedForms().size() > before);
        waitUntil("the media queued", () -> !pendingMedia(BEN).isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        network(true);
        connectivityChanges();
        waitUntil("the media sent", () -> startedForm(started.getId()).getStatus() == 4);
        assertTrue(photoSent(started));
    }

    @Test
    public void networkLostBeforeTheUploadReleasesTheWakeLock() throws Exception {
        start();
        StartedForm started = photoRecord(0);
        MainActivity main = logOn("bwilson", "Password1");
        FormsActivity forms = open(main, 0);
        // Here the network goes once the stored status is 3; the test then checks that the latest
        // dialog is closed and the wake lock released.
        submitThenGoOffline(forms, () -> startedForm(started.getId()).getStatus() == 3);
        waitUntil("the media queued", () -> !pendingMedia(BEN).isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Presses Submit, answering YES, and runs the app's main-thread tasks one at a time until the
     * condition holds; then the network goes, before the app's next step.
     */
    private static void submitThenGoOffline(FormsActivity forms, BooleanSupplier condition) throws Exception {
        forms.findViewById(R.id.submitButton).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        AlertDialog answered = null;
        // Checking the condition between single tasks lets the network drop at exactly the step
        // the caller picks; the loop fails with "timed out" after 20 seconds.
        while (!condition.getAsBoolean()) {
            // Each question once: a dialog closes only when the main thread runs on.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                answered = dialog;
            }
            // An idle looper means nothing is queued yet, and sleeping 5 ms gives work from other
            // threads time to post before the next check.
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        goOffline();
    }

    /** The service's revision of the started form's instance. */
    private static Kept.FormRevision sent(StartedForm started) {
        // The filled-form id is read from the stored form, not from the StartedForm passed in,
        // which was created before the submit. The result is null when the service holds no
        // revision for that instance.
        int instance = startedForm(started.getId()).getFilledFormID();
        return service.submittedForms().stream().filter(r -> r.instanceId() == instance).findFirst().orElse(null);
    }

    private static List<Kept.UploadedFile> files(StartedForm started) {
        int instance = startedForm(started.getId()).getFilledFormID();
        return service.uploadedFiles().stream().filter(f -> f.instanceId() == instance).collect(Collectors.toList());
    }

    /** The service holds the photo row's file, intact, for the started form's instance. */
    private static boolean photoSent(StartedForm started) {
        return files(started).stream().anyMatch(f -> f.formRowLabel().equals("Property photos") && f.uuidMatchesData());
    }

    private static void connectivityChanges() {
        // Sends the system's connectivity-change broadcast, the step these tests use to make the
        // app react after network(true).
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String text(MainActivity main, int id) {
        // Reads the view with the given id from a freshly built view of the first row, so it
        // reflects the adapter's current data.
        ListView list = (ListView) main.findViewById(R.id.formsListView);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Record info (long press, View Info), then the form's pending media; returns its status line. */
    private static TextView pendingMediaScreen(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.formsListView);
        // Long-press row 0, confirm the positive button, then idle. Robolectric records a started
        // activity rather than running it, so the intent is taken from the shadow and built into
        // an InstanceInfoActivity by hand.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent info = shadowOf(main).getNextStartedActivityForResult().intent;
        InstanceInfoActivity activity = Robolectric.buildActivity(InstanceInfoActivity.class, info).setup().get();
        ListView forms = (ListView) activity.findViewById(R.id.lvExp);
        // Clicking the first entry of lvExp must make PendingMediaListFragment visible; its
        // noInternet view is the status line returned.
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(PendingMediaListFragment.getInstance().isVisible());
        return (TextView) activity.findViewById(R.id.noInternet);
    }
}
