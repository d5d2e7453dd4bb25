/*
 * Each test logs on through the RecordsSteps helpers, drives MainActivity or FormsActivity under
 * Robolectric, and polls with waitUntil for the toast, dialog or adapter that an asynchronous step
 * produces. It then checks the address spinner, the JSON the AddressRow would submit, or the
 * record that is stored. The helpers addressRow, open and close let a test find the row in a built
 * activity and move a record out of FormsActivity and back in.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.controls.AddressRow;
import com.fendefen.captureit.fragments.AddressLookupDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J16: address look-up by postcode, in the dialog and as a form row; records without a UPRN. */
public class AddressLookupTest extends RecordsSteps {

    /**
     * Resolves a string resource, so each assertion compares against the app's own message text.
     */
    private static String text(int id) {
        return context().getString(id);
    }

    @Test
    public void emptyAndUnknownPostcodeGiveMessages() throws Exception {
        MainActivity activity = logOn("bwilson", "Password1");
        shadowOf(activity).clickMenuItem(R.id.new_job);
        waitUntil("the address look-up", () -> dialog(activity) instanceof AddressLookupDialog);
        // An empty postcode is refused at once, so its toast is read directly; the refusal of an
        // unknown postcode is polled for instead.
        searchPostcode(activity, "");
        assertEquals(text(R.string.no_postcode), toast());
        searchPostcode(activity, "zz99zz");
        waitUntil("the refusal", () -> text(R.string.address_not_found_error).equals(toast()));
        Spinner spinner = dialog(activity).getDialog().findViewById(R.id.addressLookupSpinner);
        // A refused postcode must leave the spinner with no adapter at all, so no earlier address
        // list is still offered.
        assertNull(spinner.getAdapter());
    }

    /**
     * Depth-first search of the view tree; returns the first AddressRow found in pre-order, or
     * null if the tree holds none.
     */
    private static AddressRow addressRow(View v) {
        if (v instanceof AddressRow)
            return (AddressRow) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AddressRow found = addressRow(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Opens the record at the list's row in FormsActivity, as a tap on it does. */
    private static FormsActivity open(MainActivity activity, int row) {
        ListView list = recordsList(activity);
        // performItemClick needs a row view, so getView builds a fresh one with no view to reuse.
        // The intent this starts is then taken from the shadow and built into a FormsActivity that
        // has run its setup lifecycle.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Robolectric.buildActivity(FormsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Closes FormsActivity; the list takes its result. */
    private static void close(MainActivity activity, FormsActivity forms) {
        forms.finish();
        // receiveResult passes RESULT_OK into MainActivity's onActivityResult, and idle runs the
        // work that call queues.
        shadowOf(activity).receiveResult(new Intent(activity, FormsActivity.class), Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void addressRowLooksUpAndIsRestoredOnReopen() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        newJob(activity, "LS1 5HD", 1, 0);
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AddressRow row = addressRow(forms.getWindow().getDecorView());
        EditText postcode = row.findViewById(R.id.postcodeEditText);
        Spinner addresses = row.findViewById(R.id.addressSpinner);
        // An unknown postcode is tried first, so the form row shows the same refusal as the
        // dialog.
        postcode.setText("zz99zz");
        row.findViewById(R.id.searchImageView).performClick();
        waitUntil("the refusal", () -> text(R.string.address_not_found_error).equals(toast()));
        postcode.setText("m11rg");
        row.findViewById(R.id.searchImageView).performClick();
        waitUntil("the addresses", () -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 3);
        // Index 2 is the third of the three addresses. It is shown as "…Manchester, M1 1RG", but
        // the submitted value keeps the postcode as "m1 1rg" and the address as " Unit 4, …
        // Manchester," with its leading space and trailing comma.
        addresses.setSelection(2);
        idle();
        String chosen = "Unit 4, Market Buildings Oldham Street, Manchester, M1 1RG";
        assertEquals(chosen, addresses.getSelectedItem());
        assertEquals("{\"postcode\":\"m1 1rg\",\"address\":\" Unit 4, Market Buildings Oldham Street, Manchester,\"}",
                row.getSubmitValuesFromRow().getJSONObject("value").toString());

        // Saving, closing and reopening the first record shows that the chosen address is restored
        // from the stored value.
        shadowOf(forms).clickMenuItem(R.id.save_form_menu_item);
        waitUntil("the save", () -> text(R.string.form_data_saved).equals(toast()));
        close(activity, forms);
        FormsActivity reopened = open(activity, 0);
        Spinner restored = addressRow(reopened.getWindow().getDecorView()).findViewById(R.id.addressSpinner);
        assertEquals(chosen, restored.getSelectedItem());
    }

    @Test
    public void onlineAddressValueIsShownChosenAndSentAgainAsItCame() throws Exception {
        MainActivity activity = logOn("jsmith", "Survey123");
        newJob(activity, "LS1 5HD", 1, 0);
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AddressRow row = addressRow(forms.getWindow().getDecorView());
        String sent = "{\"postcode\":\"m1 1rg\",\"address\":\" Unit 4, Market Buildings Oldham Street, Manchester,\"}";
        // For a value set from the online form, the spinner label ends with the postcode exactly
        // as it was sent, in lower case, and the submitted JSON must equal the sent string
        // character for character.
        row.setValueForRowOnlineForm(new JSONObject(sent), "5");
        assertEquals("Unit 4, Market Buildings Oldham Street, Manchester, m1 1rg",
                ((Spinner) row.findViewById(R.id.addressSpinner)).getSelectedItem());
        assertEquals(sent, row.getSubmitValuesFromRow().getJSONObject("value").toString());
    }

    @Test
    public void recordWithoutUprnAsksForLookUpAndStoresIt() throws Exception {
        MainActivity activity = logOn("bwilson", "Password1");
        goOffline();
        newJobOffline(activity, "7 Mill Lane", "Leeds", "LS1 5HD", 0);
        FormRecord record = storedRecords(1003).get(0);
        assertEquals("7 Mill Lane", record.getFormRecordAddress().getAddressLine1());
        // A record entered offline is stored with an empty UPRN.
        assertEquals("", record.getFormRecordAddress().getUprn());

        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Going online only after the form is open means the submit is sent online, which asks for
        // a look-up inside the form because the record has no UPRN.
        goOnline();
        forms.findViewById(R.id.submitButton).performClick();
        waitUntil("the look-up in the form", () -> dialog(forms) instanceof AddressLookupDialog);
        assertEquals("Please perform an Address Look-up and try again.", toast());
        dialog(forms).getDialog().findViewById(R.id.cancelButton).performClick();
        idle();
        // Cancel must close the dialog without storing anything; the record is then opened again
        // from the list.
        assertNull("Cancel closes it", dialog(forms));
        close(activity, forms);

        ListView list = recordsList(activity);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(text(R.string.no_uprn_found), toast());
        lookUp(activity, "LS1 5HD", 1);
        assertEquals(text(R.string.address_updated), toast());
        // After the look-up the stored address is replaced: "7 Mill Lane" becomes "12 Park Row"
        // and the UPRN is filled in.
        FormAddress updated = storedAddress(record);
        assertEquals("12 Park Row", updated.getAddressLine1());
        assertEquals("72001001", updated.getUprn());
        // FormsActivity starts only after the address has been updated.
        assertEquals(FormsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineEntryWithoutAddressLine1AsksForIt() throws Exception {
        MainActivity activity = logOn("bwilson", "Password1");
        goOffline();
        shadowOf(activity).clickMenuItem(R.id.new_job);
        waitUntil("the address look-up", () -> dialog(activity) instanceof AddressLookupDialog);
        Dialog d = dialog(activity).getDialog();
        ((EditText) d.findViewById(R.id.postcodeLookupEditText)).setText("LS1 5HD");
        ((EditText) d.findViewById(R.id.cityEditText)).setText("Leeds");
        d.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals("Please enter address line 1", String.valueOf(((EditText) d.findViewById(R.id.address1EditText)).getError()));
        assertTrue("still the look-up", dialog(activity) instanceof AddressLookupDialog);
    }
}
