/*
 * Logs on and writes a new record with two started forms straight into the local database. It then
 * opens that record from the forms list and fills form 100 the way a user would, through the views
 * FormsActivity builds. Field rows are found by tag inside the static
 * FormsActivity.formViewLayout, so every helper reads whichever form is on screen at that moment;
 * subform fields have tags such as "28[2]". openNewRecord sets the static main activity that
 * openFirstRecord uses, so it must run first. After filling, the test checks the values the rows
 * compute or save. It then moves to the subform, back again by breadcrumb and by tree, and on to
 * the second form through the drawer.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.controls.CustomTableRow;
import com.fendefen.captureit.controls.GridRow;
import com.fendefen.captureit.controls.RadioGroupRow;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.fragments.NavigationDrawerFragment;
import com.fendefen.captureit.fragments.NavigationTreeViewFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** J7: a record's first form shows; every non-media row type takes input; subform navigation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J7FormFillTest extends AppTest {

    /**
     * Set by openNewRecord and read by openFirstRecord; being static, it holds the activity across
     * both calls.
     */
    static MainActivity main;

    /** Logs on as jsmith and opens a new record with forms 100 and 200 from the forms list. */
    static FormsActivity openNewRecord() throws Exception {
        main = start();
        typeAndLogin(main, "jsmith", "Survey123");
        // jsmith has one theme: the log-on asks which to use.
        waitUntil("the theme question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "THEME".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The question is answered with the negative button, where the log-on tests press the
        // positive one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("the forms list", () -> shownFragment(main) instanceof FormsListFragment);
        // The record as MultiSelectFormFragment stores it.
        DatabaseHelper db = new DatabaseHelper(main);
        db.open();
        FormAddress address = new FormAddress();
        address.setAddressLine1("1");
        address.setAddressLine2("Park Row");
        address.setCity("Leeds");
        address.setPostcode("LS1 5HD");
        address.setUprn("72734601");
        // The address returned by the insert is used from here on, because it is the one whose id
        // and country the record takes.
        address = db.insertAddress(address);
        FormRecord record = new FormRecord();
        record.setUserId(MyApplication.getCurrentUser().getUserId());
        record.setAddressId(address.getId());
        record.setCountry(address.getCountry());
        record.setDateCreated(new Date());
        record.setFormAddress(address);
        // The returned record supplies the id that each started form points to.
        record = db.insertFormRecord(record);
        for (int formId : new int[]{100, 200}) {
            StartedForm started = new StartedForm();
            started.setFormId(formId);
            started.setSavedFormJson("");
            started.setFormRecordId(record.getId());
            db.insertStartedForm(started);
        }
        db.close();
        return openFirstRecord();
    }

    /** Refreshes the forms list as on return from a record and opens its first record. */
    static FormsActivity openFirstRecord() throws Exception {
        FormsListFragment list = (FormsListFragment) shownFragment(main);
        // Calls onActivityResult directly instead of through a finished activity; idling
        // afterwards lets the reload reach the list before row 0 is clicked.
        list.onActivityResult(2, Activity.RESULT_OK, null);
        ListView records = (ListView) main.findViewById(R.id.formsListView);
        ShadowLooper.idleMainLooper();
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, 0);
        // Under Robolectric the click only records the intent; it is taken from the shadow and
        // launched here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("FormsActivity started", next);
        FormsActivity forms = TestSupport.launch(next);
        // formViewLayout is static, so the wait also checks that it belongs to this activity and
        // is not left over from an earlier one.
        waitUntil("a form", () -> FormsActivity.formViewLayout != null && FormsActivity.formViewLayout.getChildCount() > 0
                && forms.findViewById(R.id.formViewLayout) == FormsActivity.formViewLayout);
        return forms;
    }

    /** The TableRow of a field on the form shown. */
    static TableRow row(String tag) {
        return (TableRow) FormsActivity.formViewLayout.findViewWithTag(tag);
    }

    /**
     * Returns the last CustomTableRow child of the row, or null if it has none; the tag must
     * exist, or the null from row(tag) fails at getChildCount.
     */
    static CustomTableRow field(String tag) {
        TableRow row = row(tag);
        CustomTableRow field = null;
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof CustomTableRow)
                field = (CustomTableRow) row.getChildAt(i);
        return field;
    }

    /**
     * The unchecked cast lets the caller choose the view type; a wrong choice fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T in(String tag, int id) {
        return (T) row(tag).findViewById(id);
    }

    static void type(String tag, String text) {
        EditText editText = in(tag, R.id.rowEditText);
        editText.setText(text);
    }

    static String text(String tag) {
        return ((TextView) in(tag, R.id.rowEditText)).getText().toString();
    }

    static boolean shown(String tag) {
        return row(tag).getVisibility() == View.VISIBLE;
    }

    static void pick(Spinner spinner, int position) {
        // setSelection posts the selection callback; idling runs it, so rows that depend on the
        // choice update at once.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a date (and time) in the row's picker dialog. */
    static void pickDateTime(String tag, int year, int month, int day, int hour, int minute) {
        ((TextView) in(tag, R.id.dateTextView)).performClick();
        // The click opened the picker, which is now the latest dialog; month is given from 1 and
        // DatePicker counts from 0, so 3 becomes 2.
        AlertDialog dialog = latestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The EditText of a grid cell: table row index (1 = first data row), column from 1. */
    static EditText cell(String tag, int tableRow, int column) {
        TableLayout grid = in(tag, R.id.gridTableLayout);
        // Each grid cell is a LinearLayout whose first child is the EditText.
        return (EditText) ((LinearLayout) ((TableRow) grid.getChildAt(tableRow)).getChildAt(column)).getChildAt(0);
    }

    static void addGridRow(String tag, String title) {
        ((EditText) in(tag, R.id.rowTitleEditText)).setText(title);
        ((Button) in(tag, R.id.addRowButton)).performClick();
    }

    static void calc(String tag, int row, String first, String second) {
        // The row index counts TableLayout children; each calc row has two inputs and an answer
        // view.
        TableLayout calc = in(tag, R.id.calcTableLayout);
        ((EditText) calc.getChildAt(row).findViewById(R.id.field1EditText)).setText(first);
        ((EditText) calc.getChildAt(row).findViewById(R.id.field2EditText)).setText(second);
    }

    static String calcAnswer(String tag, int row) {
        TableLayout calc = in(tag, R.id.calcTableLayout);
        return ((TextView) calc.getChildAt(row).findViewById(R.id.answerTextView)).getText().toString();
    }

    /** Fills every non-media field of form 100 as a user does. */
    static void fillSurvey() {
        // Tags are the form items' tags, written as strings.
        type("2", "Jane Doe");
        type("3", "jane@example.com");
        type("4", "4321");
        pick(in("6", R.id.spinner), 1);                       // Flat
        type("7", "2");
        type("8", "4");
        type("9", "Annex over garage");
        ((Switch) in("10", R.id.rowSwitch)).performClick();
        type("11", "Brick shed");
        ((RadioGroup) in("12", R.id.radioGroup)).getChildAt(0).performClick();   // Good
        ListView features = in("13", R.id.itemsList);
        features.performItemClick(features.getAdapter().getView(0, null, features), 0, 0);   // Garden
        features.performItemClick(features.getAdapter().getView(2, null, features), 2, 2);   // Driveway
        pick(in("14", R.id.lookupSpinner), 2);                // Worcester Greenstar 30i
        // A date-only field is given 0:00 for the time.
        pickDateTime("15", 2026, 3, 14, 0, 0);
        pickDateTime("16", 2026, 1, 1, 9, 5);
        pickDateTime("17", 2026, 4, 2, 14, 30);
        type("19", "3");
        type("20", "45.50");
        cell("22", 1, 1).setText("Double");
        cell("22", 2, 2).setText("Rotten");
        // Grid 22 already has three data rows, so the row added here is table row 4; grid 23
        // starts empty, so its first added row is row 1.
        addGridRow("22", "Bay window");
        cell("22", 4, 1).setText("Single");
        addGridRow("23", "Lounge");
        cell("23", 1, 1).setText("Lounge");
        cell("23", 1, 2).setText("4");
        cell("23", 1, 3).setText("5.5");
        addGridRow("23", "Hall");
        cell("23", 2, 2).setText("2");
        cell("23", 2, 3).setText("3");
        calc("25", 1, "4", "2.5");
        calc("25", 2, "3", "2");
        ((CheckBox) in("27", R.id.acknowledgeCheckBox)).performClick();
        // Runs the watchers and calculations posted by all these changes before the caller checks
        // them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aGridWithNoRowsAndARadioGroupWithNoChoicesStillWork() throws Exception {
        FormsActivity forms = openNewRecord();
        // Builds rows outside any form from minimal JSON to reach edge cases: a grid with one
        // column and no starting rows, and a radio group with an empty child list.
        GridRow grid = new GridRow(forms, "Show");
        grid.initialiseRow(forms, new Gson().fromJson("{\"itemTag\":\"40\",\"optionValues\":{\"option\":"
                + "{\"grid_columns\":[{\"name\":\"Qty\",\"title\":\"Qty\"}]}}}", FormItem.class));
        ((EditText) grid.findViewById(R.id.rowTitleEditText)).setText("Loft");
        grid.findViewById(R.id.addRowButton).performClick();
        // The key is the item tag, then the row number and title, then the column title; the
        // untouched cell saves "".
        assertEquals("{\"40[<Row_1>Loft<Col>Qty]\":\"\"}", grid.getSubmitValuesFromRow().getJSONObject("value").toString());

        RadioGroupRow radio = new RadioGroupRow(forms, "Show");
        radio.initialiseRow(forms, new Gson().fromJson("{\"itemTag\":\"41\",\"child\":[]}", FormItem.class));
        // Setting a watcher on a group with no choices must not throw; nothing else is checked.
        radio.setWatcher("[CUSTNAME]", "26", false);
    }

    @Test
    public void fillsEveryRowTypeAndMovesBetweenFormAndSubform() throws Exception {
        FormsActivity forms = openNewRecord();

        // The drawer lists the record's forms and the first is shown.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) forms.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Two started forms give two drawer entries, and form 100 is the one shown.
        assertEquals(2, drawer.adapter.getCount());
        assertEquals(100, FormsActivity.formID);

        fillSurvey();
        TestSupport.screenshot(forms, "j7-filled");

        assertTrue(shown("7"));
        assertTrue(shown("9"));
        assertTrue(shown("11"));
        assertEquals("Jane Doe", text("2"));
        // The masked field still takes typing from the keyboard.
        assertTrue(((EditText) in("4", R.id.rowEditText)).onCheckIsTextEditor());
        assertEquals("{\"selectGroup\":\"Flat\"}", field("6").getSaveValuesFromRow().toString());
        assertEquals("{\"radio\":\"Good\"}", field("12").getSaveValuesFromRow().toString());
        // A multiple choice saves in click order, each item followed by a comma.
        assertEquals("{\"selectGroup\":\"Garden,Driveway,\"}", field("13").getSaveValuesFromRow().toString());
        assertEquals("Output 30 kW", ((TextView) in("14", R.id.info1TextView)).getText().toString());
        assertEquals("14/03/2026", ((TextView) in("15", R.id.dateTextView)).getText().toString());
        // The time has no leading zero on the hour, but the minute is padded.
        assertEquals("9:05", ((TextView) in("16", R.id.dateTextView)).getText().toString());
        assertEquals("02/04/2026 14:30", ((TextView) in("17", R.id.dateTextView)).getText().toString());
        // Row 21 multiplies rows 19 and 20: 3 × 45.50 = 136.5.
        assertEquals("136.5", text("21"));
        // Row 24 totals grid 23's fourth column: Lounge 4 × 5.5 = 22 plus Hall 2 × 3 = 6 gives
        // 28.0.
        assertEquals("28.0", text("24"));
        assertEquals("22", cell("23", 1, 4).getText().toString());
        // 4 × 2.5 = 10.0 in the first calc row.
        assertEquals("10.0", calcAnswer("25", 1));
        // Row 26 builds its text from other answers: the name from 2, the type from 6, the
        // bedrooms from 8, the condition from 12, the boiler and its info fields from 14, and the
        // dates from 15 and 16.
        assertEquals("Jane Doe: Flat, 4 bedrooms, condition Good, boiler Worcester Greenstar 30i/Output 30 kW/Efficiency 94%/Warranty 7 years, surveyed 14/03/2026 at 9:05", text("26"));
        assertEquals("{\"checked\":1}", field("27").getSaveValuesFromRow().toString());

        // The subform's expand button opens it, with a breadcrumb back and the tree of both.
        in("28", R.id.expandCollapseSubform).performClick();
        // The form does not switch at once, so the wait checks both the form id and a subform tag.
        waitUntil("the subform", () -> FormsActivity.formID == 101 && row("28[2]") != null);
        NavigationTreeViewFragment tree = (NavigationTreeViewFragment) forms.getFragmentManager().findFragmentById(R.id.navigation_treeview);
        // The tree lists the form and its subform.
        assertEquals(2, tree.adapter.getCount());
        type("28[2]", "Kitchen");
        ((RadioGroup) in("28[3]", R.id.radioGroup)).getChildAt(0).performClick();   // damp: Yes
        // Picking the first choice of 28[3] makes row 28[4] appear.
        assertTrue(shown("28[4]"));
        type("28[5]", "3");
        type("28[6]", "4");
        // 28[7] multiplies the two entries: 3 × 4 = 12.0.
        assertEquals("12.0", text("28[7]"));
        LinearLayout crumbs = (LinearLayout) forms.findViewById(R.id.breadcrumbView);
        assertEquals(View.VISIBLE, crumbs.getVisibility());
        // The first breadcrumb leads back to form 100, where the earlier answers are kept.
        crumbs.getChildAt(0).performClick();
        waitUntil("the form again", () -> FormsActivity.formID == 100 && row("2") != null);
        assertEquals("Jane Doe", text("2"));
        ListView treeList = (ListView) tree.getView();
        // Tree entry 1 reopens the subform, which still holds the earlier answer.
        treeList.performItemClick(treeList.getAdapter().getView(1, null, treeList), 1, 1);
        waitUntil("the subform from the tree", () -> FormsActivity.formID == 101 && row("28[2]") != null);
        assertEquals("Kitchen", text("28[2]"));

        // Picking the other form in the drawer saves this one and switches to it.
        ListView formList = (ListView) drawer.getView();
        formList.performItemClick(formList.getAdapter().getView(1, null, formList), 1, 1);
        waitUntil("the second form", () -> FormsActivity.formID == 200 && row("2") != null);
        // The form that was left now has drawer status 1, while the one opened still has 0.
        assertEquals(1, MyApplication.getNavigationDrawerItem(0).getStatus());
        assertEquals(0, MyApplication.getNavigationDrawerItem(1).getStatus());
    }
}
