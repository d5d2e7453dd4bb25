package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import servicestub.Kept;

/** J9 submit online, J10 queue offline and send the queue. */
public class SubmitTest extends RecordSteps {

    @Test
    public void submitSendsFormAndMissingMedia() throws Exception {
        start();
        String photo = photo("front.jpg");
        StartedForm started = storeRecord(1003, 200, "{\"savedata\":[{\"2\":{\"image\":\"" + photo + "\"}}]}");
        FormsActivity forms = logOnAndOpen("bwilson", "Password1");
        submit(forms);
        waitUntil("submitted", () -> startedForm(started.getId()).getStatus() == 4);

        Kept.FormRevision sent = service.submittedForms().get(0);
        assertEquals(200, sent.formId());
        assertEquals("12 Park Row", sent.addressLine1());
        assertEquals(sent.instanceId(), startedForm(started.getId()).getFilledFormID());
        assertTrue(sent.formJson().contains(service.uploadedFiles().get(0).fileUuid()));
        assertTrue(service.uploadedFiles().get(0).uuidMatchesData());
        assertEquals(4, MyApplication.getNavigationDrawerItem(0).getStatus());
    }

    /** Presses Submit and answers YES when the code asks about incomplete required fields. */
    static void submit(FormsActivity forms) {
        forms.findViewById(R.id.submitButton).performClick();
        waitUntil("the submission to start", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            }
            return !service.submittedForms().isEmpty();
        });
    }
}
