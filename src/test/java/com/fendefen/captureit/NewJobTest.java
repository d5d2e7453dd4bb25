/*
 * Follows the new-job flow in MainActivity. It logs on, looks up an address and picks result 2,
 * chooses forms in a dialog, then checks the stored record and the FormsActivity it opens. The
 * steps must run in that order, because each waits for the screen the previous one brings up.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** J5: new job: address look-up, forms choice, the new record stored and opened in FormsActivity. */
public class NewJobTest extends RecordsSteps {

    @Test
    public void newJobStoresRecordAndOpensIt() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        shadowOf(activity).clickMenuItem(R.id.new_job);
        lookUp(activity, "ls15hd", 2);

        // The dialog fragment exists before its Dialog and views do, so the wait also requires the
        // selectAll view.
        waitUntil("the forms choice", () -> dialog(activity) != null && dialog(activity).getDialog() != null
                && dialog(activity).getDialog().findViewById(R.id.selectAll) != null);
        ListView choice = dialog(activity).getDialog().findViewById(R.id.formsListView);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choice.getAdapter().getCount(); i++)
            offered.add(((UserForm) choice.getAdapter().getItem(i)).getLabel());
        assertEquals(List.of("Property Survey", "Media Evidence"), offered); // no subform 101
        // chooseForms with 1 is expected to start only form 200, the first offered.
        chooseForms(activity, 1);

        assertEquals(getString(R.string.address_added), toast());
        FormRecord stored = storedRecords(1001).get(0);
        assertEquals("14 Park Row", stored.getFormRecordAddress().getAddressLine1());
        assertEquals("72001002", stored.getFormRecordAddress().getUprn());
        // The record is expected to be marked as online, since it was made while logged on online.
        assertFalse("made online", stored.isOffline());
        assertEquals(200, stored.getStartedForms().get(0).getFormId());

        // Robolectric records the started activity rather than running it, so the intent is taken
        // and the activity is built by hand.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), opened.getComponent().getClassName());
        // FormsActivity reads the current record from MyApplication, so it must be the record just
        // stored.
        assertEquals(stored.getId(), MyApplication.getCurrentFormRecord().getId());
        Robolectric.buildActivity(FormsActivity.class, opened).setup();
        // Idling lets the form finish loading before formID is read.
        idle();
        assertEquals(200, FormsActivity.formID);
    }

    private static String getString(int id) {
        return context().getString(id);
    }
}
