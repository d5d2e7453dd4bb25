/*
 * Checks the survey form's rules: which rows show or hide, how numeric and text summaries fill in,
 * and how required fields are checked on submit. Each test opens a fresh record with
 * J7FormFillTest.openNewRecord and then drives rows by their item tags through the shared helpers
 * type, pick, in and cell. Subform rows use the form "28[3]". Rows are only reachable after
 * expanding the subform and waiting for FormsActivity.formID to become 101. The form definition
 * and formID are static shared state, so a test that edits the definition reopens a record before
 * checking the rows.
 */
package com.fendefen.captureit;

import static com.fendefen.captureit.J7FormFillTest.cell;
import static com.fendefen.captureit.J7FormFillTest.in;
import static com.fendefen.captureit.J7FormFillTest.pick;
import static com.fendefen.captureit.J7FormFillTest.row;
import static com.fendefen.captureit.J7FormFillTest.shown;
import static com.fendefen.captureit.J7FormFillTest.text;
import static com.fendefen.captureit.J7FormFillTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.controls.NumericSummaryRow;
import com.fendefen.captureit.controls.TextSummaryRow;
import com.fendefen.captureit.helpers.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;

/** J7 rules: show/hide conditions, numeric and text summaries, required fields on submit. */
public class J7FormRulesTest extends AppTest {

    @Test
    public void conditionsShowAndHideRowsAsTheAnswersChange() throws Exception {
        // A blank record has no answers, so every conditional row starts hidden, and the first
        // assertion depends on that.
        J7FormFillTest.openNewRecord();
        assertFalse(shown("7") || shown("9") || shown("11"));
        Spinner type = in("6", R.id.spinner);

        pick(type, 1);                       // Flat: floor level (EQUALS)
        assertTrue(shown("7"));
        pick(type, 2);                       // Detached: floor level back to hidden, notes (OR group)
        assertFalse(shown("7"));
        assertTrue(shown("9"));
        // Going back to index 1 removes the type half of row 9's OR group. Row 9 then stays hidden
        // until the bedroom count alone satisfies the group.
        pick(type, 1);
        assertFalse(shown("9"));
        type("8", "5");                      // bedrooms >= 4 (other half of the OR)
        assertTrue(shown("9"));
        // 3 is below the threshold of 4, so neither half of the OR group holds and row 9 hides
        // again.
        type("8", "3");
        assertFalse(shown("9"));

        Switch outbuildings = in("10", R.id.rowSwitch);
        // Each click toggles the switch. Two clicks test both directions of row 11's rule and
        // leave the switch off.
        outbuildings.performClick();
        assertTrue(shown("11"));
        outbuildings.performClick();
        assertFalse(shown("11"));

        // A subform's own rule (no condition group): damp notes only with damp.
        in("28", R.id.expandCollapseSubform).performClick();
        // The subform loads in the background. formID reaching 101 is not enough on its own,
        // because row 28[2] must also be built before 28[3] can be looked up.
        waitUntil("the subform", () -> FormsActivity.formID == 101 && row("28[2]") != null);
        RadioGroup damp = in("28[3]", R.id.radioGroup);
        assertFalse(shown("28[4]"));
        // Children 0 and 1 are the two answers. Only child 0 meets the rule for 28[4].
        damp.getChildAt(0).performClick();
        assertTrue(shown("28[4]"));
        damp.getChildAt(1).performClick();
        assertFalse(shown("28[4]"));
    }

    @Test
    public void summariesFollowTheFieldsTheyName() throws Exception {
        J7FormFillTest.openNewRecord();
        // The test expects row 21 to hold the product of rows 19 and 20: 3 × 2.99 = 8.97.
        EditText total = in("21", R.id.rowEditText);

        type("19", "3");
        // With only one operand filled, the summary stays blank and carries the "Missing Values"
        // error instead of a partial result.
        assertEquals("", text("21"));
        assertEquals("Missing Values", String.valueOf(total.getError()));
        type("20", "2.999");                 // currency: two decimals kept
        assertEquals("2.99", text("20"));
        // Comparing the first four characters keeps a floating-point tail after 8.97 from failing
        // the check.
        assertEquals("8.97", text("21").substring(0, 4));
        assertNull(total.getError());

        // Grid 23 feeds summary 24, which the test expects to be the sum over grid rows of column
        // 2 × column 3. First 4 × 5 = 20.0, then adding 1.5 × 2 = 3 gives 23.0.
        J7FormFillTest.addGridRow("23", "Lounge");
        cell("23", 1, 2).setText("4");
        cell("23", 1, 3).setText("5");
        assertEquals("20.0", text("24"));
        J7FormFillTest.addGridRow("23", "Hall");
        cell("23", 2, 2).setText("1.5");
        cell("23", 2, 3).setText("2");
        assertEquals("23.0", text("24"));

        type("2", "Jane Doe");
        // Row 26 is a text summary built from rows 2, 6, 8, 14 and more. Spinner index 4 gives the
        // type text the expected prefix names.
        pick(in("6", R.id.spinner), 4);
        type("8", "3");
        assertTrue(text("26").startsWith("Jane Doe: Terraced house, 3 bedrooms, condition Fair, boiler /"));
        // Choosing lookup entry 1 replaces the empty boiler part with the entry's fields joined by
        // slashes.
        pick(in("14", R.id.lookupSpinner), 1);
        assertTrue(text("26").contains("boiler Vaillant ecoTEC plus 832/Output 32 kW/Efficiency 94%/Warranty 10 years"));
    }

    @Test
    public void summaryDefaultsAreTheirValuesUntilChanged() throws Exception {
        // The summary rows are built by hand from JSON that sets only an item tag and a default
        // value, so they name no fields to follow.
        FormsActivity forms = J7FormFillTest.openNewRecord();
        NumericSummaryRow numeric = new NumericSummaryRow(forms, "Show");
        numeric.initialiseRow(forms, new Gson().fromJson("{\"itemTag\":\"40\",\"default_value\":\"12.5\"}", FormItem.class));
        // With nothing to follow, the default alone counts as a valid value.
        assertTrue(numeric.validateRow());
        assertEquals("{\"text\":\"12.5\"}", numeric.getSaveValuesFromRow().toString());
        TextSummaryRow text = new TextSummaryRow(forms, "Show");
        text.initialiseRow(forms, new Gson().fromJson("{\"itemTag\":\"41\",\"default_value\":\"None\"}", FormItem.class));
        assertEquals("{\"text\":\"None\"}", text.getSaveValuesFromRow().toString());
    }

    @Test
    public void aRequiredFieldTypedThenClearedCountsAsEmpty() throws Exception {
        J7FormFillTest.openNewRecord();
        type("2", "Jane Doe");
        // Clearing after typing must leave the row empty for validation, not keep the earlier
        // text.
        type("2", "");
        assertFalse(J7FormFillTest.field("2").validateRow());
    }

    @Test
    public void textSummaryLeavesOutABracketedWordThatNamesNoRow() throws Exception {
        J7FormFillTest.openNewRecord();
        // Only bracketed words that name a row are returned. NOTE names none, so the list holds
        // CUSTNAME alone.
        assertEquals(Arrays.asList("CUSTNAME"), SummarySetup.getRowRefsFromString("[CUSTNAME] (see [NOTE])"));
    }

    @Test
    public void fieldSentWithoutAConditionalListIsBuilt() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        // The customer name field as the service may send a field with no dependencies: no list at all.
        HashMap<Integer, FormItem> fields = MyApplication.getCurrentUser().getForm(100).getForm_fields();
        Gson gson = new Gson();
        // The field is turned into a JsonObject so the "conditional" key can be removed outright,
        // then parsed back into a FormItem without it.
        JsonObject name = gson.toJsonTree(fields.get(2)).getAsJsonObject();
        name.remove("conditional");
        fields.put(2, gson.fromJson(name, FormItem.class));
        // The activity is finished and the first record reopened so the rows are rebuilt from the
        // altered definition.
        forms.finish();
        J7FormFillTest.openFirstRecord();
        // Row 26 is checked as well because its summary names row 2.
        assertTrue(shown("2") && shown("26"));
    }

    @Test
    public void submittingWithRequiredFieldsEmptyAsksFirst() throws Exception {
        FormsActivity forms = J7FormFillTest.openNewRecord();
        // Only row 8 is filled, so the required rows 2, 6 and 27 stay empty.
        type("8", "3");
        in("29", R.id.submitButton).performClick();
        // The wait matches the dialog's title, so an earlier dialog cannot pass for the
        // required-fields question.
        waitUntil("the required-fields question", () -> J7FormFillTest.latestDialog() != null
                && forms.getString(R.string.required_fields_incomplete).equals(String.valueOf(shadowOf(J7FormFillTest.latestDialog()).getTitle())));

        // Text rows mark a missing value with setError, while select and image rows show an error
        // image. Row 8 is filled and so has no error.
        assertEquals("Required Field", String.valueOf(((EditText) in("2", R.id.rowEditText)).getError()));
        assertNull(((EditText) in("8", R.id.rowEditText)).getError());
        assertEquals(View.VISIBLE, in("6", R.id.selectErrorImage).getVisibility());
        assertEquals(View.VISIBLE, in("27", R.id.imageErrorImage).getVisibility());
        // The negative answer cancels the submit, so the service must have received nothing.
        J7FormFillTest.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(service.submittedForms().isEmpty());
    }
}
