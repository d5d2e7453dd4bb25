/*
 * Covers the online records tab and the date parsing of service timestamps. The first test stores
 * two records for form 200 at the same address, submits both through the submitted helper, then
 * opens the address's revisions and the older revision. It checks that the reopened answers point
 * at the uploaded photo. The second test parses timestamps with seven fraction digits and checks
 * that they keep their day and time.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.OnlineForm;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.fragments.RevisionsListDialog;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;

/** J6: the user's addresses with submitted forms, a form's revisions, a revision opened. */
public class OnlineRecordsTest extends RecordSteps {

    @Test
    public void pickedRevisionOpensWithItsAnswers() throws Exception {
        start();
        // Different names give different colours, so the two revisions carry different photo
        // content.
        String older = photo("older.jpg");
        // Both records are stored at the same address with instance id 0. Row 2 holds a photo path
        // as its image value.
        StartedForm first = storeRecord(1003, 200, 0, "{\"savedata\":[{\"2\":{\"image\":\"" + older + "\"}}]}");
        StartedForm second = storeRecord(1003, 200, 0, "{\"savedata\":[{\"2\":{\"image\":\"" + photo("newer.jpg") + "\"}}]}");
        MainActivity main = logOn("bwilson", "Password1");
        // The forms list shows the newest record first, so row 1 is the first stored record and
        // row 0 the second.
        submitted(main, 1, first);
        Thread.sleep(1100);  // revisions are told apart by their time to the second
        submitted(main, 0, second);

        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTabByTag("tabOnline");
        ListView properties = (ListView) main.findViewById(R.id.formsOnlineListView);
        // Both submissions share one address, so the online list shows a single entry.
        waitUntil("the addresses", () -> properties.getAdapter() != null && properties.getAdapter().getCount() == 1);
        TextView address = (TextView) properties.getAdapter().getView(0, null, properties).findViewById(R.id.formAddressTextView);
        assertTrue(address.getText().toString().contains("12 Park Row"));

        properties.performItemClick(properties.getAdapter().getView(0, null, properties), 0, 0);
        waitUntil("the revisions", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RevisionsListDialog);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView revisions = (ListView) dialog.getDialog().findViewById(R.id.revisionsListView);
        assertEquals(2, revisions.getAdapter().getCount());
        // Revision row 1 is expected to be the first submission, as the filled-form id check below
        // confirms.
        revisions.performItemClick(revisions.getAdapter().getView(1, null, revisions), 1, 1);

        waitUntil("the record to open", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(FormsActivity.class, opened).setup();
        StartedForm online = MyApplication.getCurrentFormRecord().getStartedForms().get(0);
        // Submitting gives the first record a filled-form id, and the opened revision must carry
        // the same id.
        int instance = startedForm(first.getId()).getFilledFormID();
        assertEquals(instance, online.getFilledFormID());
        // The uploaded file for that instance's "Property photos" row supplies the uuid that the
        // reopened JSON must name.
        String photoUuid = service.uploadedFiles().stream()
                .filter(f -> f.instanceId() == instance && f.formRowLabel().equals("Property photos")).findFirst().get().fileUuid();
        assertTrue(online.getSavedFormJson().contains("{\"2\":{\"image\":\"image\\/png;base64,<M|e|D|1|A>" + photoUuid));
        // Status 4 is the value the submitted helper waits for, so this item is shown as
        // submitted.
        assertEquals(4, MyApplication.getNavigationDrawerItem(0).getStatus());
    }

    @Test
    public void serviceDatesKeepTheirDayAndTime() throws Exception {
        // The service writes seven fraction digits: .9999999 is under a second, not 2.8 hours.
        OnlineForm revision = new OnlineForm();
        revision.setModifiedDate("2016-03-01T23:59:59.9999999");
        // The date part of a timestamp seconds before midnight must stay on 1 March in
        // day/month/year form.
        assertEquals("01/03/2016", revision.getFormattedDate());
        FormAddress property = new FormAddress("12", "Park Row", "Leeds", "LS1 5HD", "2016-03-01T23:59:59.9999999", "72001001");
        // The extra fraction digits are cut to milliseconds, so the parsed time stays at
        // 23:59:59.999 on the same day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2016-03-01 23:59:59.999"), property.getModifiedDate());
    }

    /** Opens a row of the forms list, submits its form and goes back to the list. */
    private static void submitted(MainActivity main, int row, StartedForm started) {
        // Opening, submitting and going back all use the shared opened intent, so these calls must
        // stay in this order.
        FormsActivity forms = open(main, row);
        submit(forms, "submitted", () -> startedForm(started.getId()).getStatus() == 4);
        backToList(main, forms);
    }
}
