/*
 * Tests the form screen's menu tools that write into whichever field has focus: a GPS fix is
 * appended to its text, a scanned code replaces it, and a speech result is accepted only if the
 * field takes that kind of value. openPropertySurvey builds the needed record directly in the
 * database, sets it and the drawer items on MyApplication, and launches FormsActivity.
 * firstEditText finds the first visible text field by a depth-first search. Each test sets focus
 * both on the view and on the activity's shadow before using a tool.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.NavigationDrawerItem;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.UserForm;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** J19: the form screen's field tools put a GPS position or a scanned code into the focused field. */
public class J19FieldToolsTest extends AppTest {

    /** Logs jsmith on and opens a new record of form 100 as MultiSelectFormFragment and FormsListFragment do. */
    static FormsActivity openPropertySurvey() throws Exception {
        // Logs on; the wait loop presses the negative button on the theme question whenever it is
        // showing, and ends only once the forms list fragment is shown.
        MainActivity main = start();
        typeAndLogin(main, "jsmith", "Survey123");
        waitUntil("the forms list", () -> {
            AlertDialog themeQuestion = ShadowAlertDialog.getLatestAlertDialog();
            if (themeQuestion != null && themeQuestion.isShowing())
                themeQuestion.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            return shownFragment(main) instanceof FormsListFragment;
        });

        FormAddress address = new FormAddress();
        address.setAddressLine1("1 Park Row");
        address.setCity("Leeds");
        address.setPostcode("LS1 5HD");
        address.setUprn("");
        FormRecord record = new FormRecord();
        DatabaseHelper db = new DatabaseHelper(main);
        db.open();
        // insertAddress returns the stored address, whose id then links the record.
        address = db.insertAddress(address);
        record.setUserId(MyApplication.getCurrentUser().getUserId());
        record.setAddressId(address.getId());
        record.setDateCreated(new Date());
        record.setFormAddress(address);
        // The stored record returned here carries the id that the started form refers to.
        record = db.insertFormRecord(record);
        StartedForm started = new StartedForm();
        started.setFormId(100);
        // The started form for form 100 has an empty saved JSON.
        started.setSavedFormJson("");
        started.setFormRecordId(record.getId());
        started = db.insertStartedForm(started);
        db.close();
        // The started form is also added to the in-memory record, so the current record holds the
        // same started form the database has.
        record.getStartedForms().add(started);
        MyApplication.setCurrentFormRecord(record);
        ArrayList<NavigationDrawerItem> items = new ArrayList<>();
        // Only form 100 gets a drawer item, labelled from the user's available forms and using the
        // started form's status; if the user lacked form 100 the list would be empty.
        for (UserForm form : MyApplication.getCurrentUser().getAvailableForms())
            if (form.getForm_id() == 100)
                items.add(new NavigationDrawerItem(100, form.getLabel(), started.getStatus()));
        MyApplication.setNavigationDrawerItems(items);

        FormsActivity forms = TestSupport.launch(new Intent(main, FormsActivity.class));
        // The wait ends once a visible text field exists in the window.
        waitUntil("the form's rows", () -> firstEditText(forms.getWindow().getDecorView()) != null);
        return forms;
    }

    static EditText firstEditText(View view) {
        // Only a shown EditText counts; groups are searched child by child in order, and null
        // means none was found.
        if (view instanceof EditText && view.isShown())
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void gpsAndBarcodeFillTheFocusedField() throws Exception {
        FormsActivity forms = openPropertySurvey();
        TestSupport.screenshot(forms, "j19-form");
        EditText field = firstEditText(forms.getWindow().getDecorView());
        field.requestFocus();
        shadowOf(forms).setCurrentFocus(field); // Robolectric's getCurrentFocus reads only this
        // The field already holds text, so the GPS result can be seen appended to it.
        field.setText("Front door");

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(53.7965);
        fix.setLongitude(-1.5478);
        LocationManager lm = (LocationManager) forms.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        forms.onOptionsItemSelected(new RoboMenuItem(R.id.gps_location));
        // The fix is appended in brackets after a space: "Front door" becomes "Front door
        // (53.7965, -1.5478)".
        assertEquals("Front door (53.7965, -1.5478)", field.getText().toString());

        forms.onOptionsItemSelected(new RoboMenuItem(R.id.barcode));
        // The barcode tool starts a scan for a result in QR code mode.
        ShadowActivity.IntentForResult scan = shadowOf(forms).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE"));
        // The returned SCAN_RESULT replaces the whole field, including the appended position.
        shadowOf(forms).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "UPRN-72741"));
        assertEquals("UPRN-72741", field.getText().toString());
    }

    @Test
    public void noFixAddsNothingAndNumericFieldRefusesAWord() throws Exception {
        FormsActivity forms = openPropertySurvey();
        // The bedrooms field is found inside the row tagged "8".
        EditText bedrooms = forms.getWindow().getDecorView().findViewWithTag("8").findViewById(R.id.rowEditText);
        bedrooms.requestFocus();
        shadowOf(forms).setCurrentFocus(bedrooms);
        bedrooms.setText("2");

        // With no last known location set, the tool shows a toast and leaves "2" in the field.
        forms.onOptionsItemSelected(new RoboMenuItem(R.id.gps_location));
        assertEquals("Please check the device's Location settings are enable.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", bedrooms.getText().toString());

        // The speech recogniser's answer: numeric fields take whole numbers only.
        forms.onActivityResult(FormsActivity.SPEECH_TO_TEXT, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("three"))));
        // A word is refused with a toast, and the field keeps "2".
        assertEquals("Cannot enter word into numeric field", ShadowToast.getTextOfLatestToast());
        assertEquals("2", bedrooms.getText().toString());
        // A digit answer replaces the field's text, so "2" becomes "3".
        forms.onActivityResult(FormsActivity.SPEECH_TO_TEXT, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("3"))));
        assertEquals("3", bedrooms.getText().toString());
    }
}
