/*
 * Checks that answers are kept in the started form's saved JSON and shown again when the record
 * reopens. Each test opens a new record and edits rows through the J7FormFillTest helpers. It then
 * saves by one of these routes: the save menu item, Back answered with Yes, the two-minute timer,
 * or leaving a subform. A save is recognised by the form_data_saved toast, so ShadowToast is reset
 * before each one. The saved result is read from MyApplication.getCurrentFormRecord() as a
 * "savedata" array of one-key objects, each mapping a row tag to its values.
 */
package com.fendefen.captureit;

import static com.fendefen.captureit.J7FormFillTest.cell;
import static com.fendefen.captureit.J7FormFillTest.field;
import static com.fendefen.captureit.J7FormFillTest.in;
import static com.fendefen.captureit.J7FormFillTest.row;
import static com.fendefen.captureit.J7FormFillTest.shown;
import static com.fendefen.captureit.J7FormFillTest.text;
import static com.fendefen.captureit.J7FormFillTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.helpers.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** J8: answers are saved in the started form's JSON and shown again when the record reopens. */
public class J8SaveFormTest extends AppTest {

    @Test
    public void savedAnswersShowAgainWhenTheRecordReopens() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        // fillSurvey fills the main form first, so one save holds answers from both the form and
        // its subform.
        J7FormFillTest.fillSurvey();
        // Into the subform (which saves), fill it, and back by the breadcrumb (which saves).
        in("28", R.id.expandCollapseSubform).performClick();
        waitUntil("the subform", () -> FormsActivity.formID == 101 && row("28[2]") != null);
        type("28[2]", "Kitchen");
        ((RadioGroup) in("28[3]", R.id.radioGroup)).getChildAt(0).performClick();
        type("28[4]", "Under the sink");
        type("28[5]", "3");
        ((android.widget.LinearLayout) forms.findViewById(R.id.breadcrumbView)).getChildAt(0).performClick();
        waitUntil("the form again", () -> FormsActivity.formID == 100 && row("2") != null);

        // The reset ensures the wait sees this save's toast and not one from the subform save.
        ShadowToast.reset();
        forms.onOptionsItemSelected(new RoboMenuItem(R.id.save_form_menu_item));
        waitUntil("the save", () -> forms.getString(R.string.form_data_saved).equals(ShadowToast.getTextOfLatestToast()));
        // A later change is saved by Back and "Yes".
        type("3", "jd@example.com");
        forms.onBackPressed();
        assertEquals(forms.getString(R.string.save_form_data), String.valueOf(shadowOf(J7FormFillTest.latestDialog()).getTitle()));
        J7FormFillTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the activity to close", forms::isFinishing);

        // savedata holds one object per saved row, keyed by tag. Subform rows use their bracketed
        // tags.
        JSONArray saved = new JSONObject(MyApplication.getCurrentFormRecord().getStartedForm(100).getSavedFormJson()).getJSONArray("savedata");
        // The message argument prints the whole array if the check fails.
        assertTrue(saved.toString(), saved.toString().contains("{\"3\":{\"text\":\"jd@example.com\"}}"));
        assertTrue(saved.toString(), saved.toString().contains("{\"28[2]\":{\"text\":\"Kitchen\""));

        // Reopening builds every row from the saved JSON. The values below are the ones set by
        // fillSurvey and by the steps above.
        J7FormFillTest.openFirstRecord();
        assertEquals("Jane Doe", text("2"));
        assertEquals("jd@example.com", text("3"));
        assertEquals("4321", text("4"));
        // Select and radio rows are compared through their save values. The multi-select value
        // ends each choice with a comma.
        assertEquals("{\"selectGroup\":\"Flat\"}", field("6").getSaveValuesFromRow().toString());
        // Conditional rows 7, 9 and 11 must be visible again, because their conditions hold for
        // the restored answers.
        assertTrue(shown("7") && shown("9") && shown("11"));
        assertEquals("2", text("7"));
        assertEquals("4", text("8"));
        assertEquals("Annex over garage", text("9"));
        assertTrue(((Switch) in("10", R.id.rowSwitch)).isChecked());
        assertEquals("Brick shed", text("11"));
        assertEquals("{\"radio\":\"Good\"}", field("12").getSaveValuesFromRow().toString());
        assertEquals("{\"selectGroup\":\"Garden,Driveway,\"}", field("13").getSaveValuesFromRow().toString());
        // The lookup row shows a detail of its restored entry in info1TextView.
        assertEquals("Output 30 kW", ((TextView) in("14", R.id.info1TextView)).getText().toString());
        assertEquals("14/03/2026", ((TextView) in("15", R.id.dateTextView)).getText().toString());
        assertEquals("9:05", ((TextView) in("16", R.id.dateTextView)).getText().toString());
        assertEquals("02/04/2026 14:30", ((TextView) in("17", R.id.dateTextView)).getText().toString());
        assertEquals("136.5", text("21"));
        assertEquals("Double", cell("22", 1, 1).getText().toString());
        assertEquals("Rotten", cell("22", 2, 2).getText().toString());
        assertEquals("Single", cell("22", 4, 1).getText().toString());
        assertEquals("Lounge", cell("23", 1, 1).getText().toString());
        assertEquals("28.0", text("24"));
        // Children 1 and 2 of the calculator table are its two entered lines, each with its own
        // answer view.
        TableLayout calc = in("25", R.id.calcTableLayout);
        assertEquals("10.0", ((TextView) calc.getChildAt(1).findViewById(R.id.answerTextView)).getText().toString());
        assertEquals("6.0", ((TextView) calc.getChildAt(2).findViewById(R.id.answerTextView)).getText().toString());
        assertTrue(text("26").startsWith("Jane Doe: Flat, 4 bedrooms, condition Good"));
        assertTrue(((CheckBox) in("27", R.id.acknowledgeCheckBox)).isChecked());

        // The subform is opened again to check its answers, including that 28[4] shows because the
        // restored damp answer meets its rule.
        in("28", R.id.expandCollapseSubform).performClick();
        waitUntil("the subform", () -> FormsActivity.formID == 101 && row("28[2]") != null);
        assertEquals("Kitchen", text("28[2]"));
        assertTrue(shown("28[4]"));
        assertEquals("Under the sink", text("28[4]"));
        assertEquals("3", text("28[5]"));
    }

    @Test
    public void changesAreSavedEveryTwoMinutes() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        type("2", "Jane Doe");
        ShadowToast.reset();
        // Advancing the main looper by 120 seconds runs the periodic save with no user action. The
        // toast is the only sign that it ran.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(forms.getString(R.string.form_data_saved), ShadowToast.getTextOfLatestToast());
        String saved = MyApplication.getCurrentFormRecord().getStartedForm(100).getSavedFormJson();
        assertTrue(saved, saved.contains("{\"2\":{\"text\":\"Jane Doe\"}}"));
    }

    @Test
    public void anAddressChosenAloneIsSavedAndShownOnReopen() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        // The form opens marked as changed, so saving first means only the address choice counts
        // as an edit afterwards.
        save(forms);
        ((android.widget.EditText) in("5", R.id.postcodeEditText)).setText("m11rg");
        // The search finishes in the background, so the test waits for an adapter with three
        // entries before picking one.
        in("5", R.id.searchImageView).performClick();
        Spinner addresses = in("5", R.id.addressSpinner);
        waitUntil("the addresses", () -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 3);
        J7FormFillTest.pick(addresses, 2);
        save(forms);
        // The form is already saved, so finishing here needs no save question.
        forms.finish();

        J7FormFillTest.openFirstRecord();
        // The restored spinner selection is compared as the full address string shown in the list.
        assertEquals("Unit 4, Market Buildings Oldham Street, Manchester, M1 1RG",
                ((Spinner) in("5", R.id.addressSpinner)).getSelectedItem());
    }

    @Test
    public void aGridCellTypedAloneAsksToSaveOnBackAndShowsOnReopen() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        save(forms);
        // A grid cell edit alone must mark the form as changed. Otherwise Back would close without
        // asking and the cell would be lost.
        cell("22", 1, 1).setText("15");
        forms.onBackPressed();
        assertEquals(forms.getString(R.string.save_form_data), String.valueOf(shadowOf(J7FormFillTest.latestDialog()).getTitle()));
        J7FormFillTest.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the activity to close", forms::isFinishing);

        J7FormFillTest.openFirstRecord();
        // Row 1, column 1 is the cell typed before Back, so "15" shows it was saved.
        assertEquals("15", cell("22", 1, 1).getText().toString());
    }

    @Test
    public void aCalculatorFieldLeftAtADecimalPointIsSaved() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        J7FormFillTest.calc("25", 1, "0.", "2");
        TableLayout calc = in("25", R.id.calcTableLayout);
        ((EditText) calc.getChildAt(1).findViewById(R.id.field1EditText)).getText().delete(0, 1);   // "."
        save(forms);
        String saved = MyApplication.getCurrentFormRecord().getStartedForm(100).getSavedFormJson();
        // The lone point is saved as an empty first value, while fields 2 and 3 are written as
        // decimals "2.0" and "0.0".
        assertTrue(saved, saved.contains("{\"25\":{\"calculation\":[{\"1\":\"\",\"2\":\"2.0\",\"3\":\"0.0\"}"));
    }

    /** Saves by the menu; the form opened marked changed, so only later edits count after this. */
    private static void save(FormsActivity forms) {
        ShadowToast.reset();
        forms.onOptionsItemSelected(new RoboMenuItem(R.id.save_form_menu_item));
        // The helper returns only after the saved toast appears, so callers can read
        // getSavedFormJson straight away.
        waitUntil("the save", () -> forms.getString(R.string.form_data_saved).equals(ShadowToast.getTextOfLatestToast()));
    }
}
