/*
 * Helpers that drive the app's screens under Robolectric the way a user would, then read back what
 * the app stored. Most steps click a view and then call idle(), so the main-thread work the click
 * queued runs before the caller checks anything. The dialog steps find the open dialog through the
 * fragment tagged "dialog". newJob and newJobOffline chain the menu click, the address step and
 * chooseForms, and each step waits for its own dialog before touching it. storedRecords and
 * storedAddress open their own DatabaseHelper and read the records directly, apart from the
 * screens.
 */
package com.fendefen.captureit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.classes.FormAddress;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.fragments.AddressLookupDialog;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.fragments.LogonFragment;
import com.fendefen.captureit.fragments.MultiSelectFormFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Steps shared by the forms-list, new-job and address look-up tests. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RecordsSteps extends AppTest {

    /** Logs on from the app's start, answering the theme question with "Default". */
    protected static MainActivity logOn(String user, String password) throws Exception {
        MainActivity activity = start();
        logOn(activity, user, password);
        return activity;
    }

    /**
     * Each poll of waitUntil clicks the negative button of the latest alert only while the logon
     * fragment is still shown. Once the forms list appears, no later dialog is answered by
     * mistake, and the wait ends when FormsListFragment is the shown fragment.
     */
    protected static void logOn(MainActivity activity, String user, String password) {
        typeAndLogin(activity, user, password);
        waitUntil("the forms list", () -> {
            AlertDialog theme = ShadowAlertDialog.getLatestAlertDialog();
            if (theme != null && theme.isShowing() && shownFragment(activity) instanceof LogonFragment)
                theme.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return shownFragment(activity) instanceof FormsListFragment;
        });
    }

    /**
     * Gives the shadowed ConnectivityManager an active, connected Wi-Fi network, so code that asks
     * for the active network info sees it connected.
     */
    protected static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Null when no fragment carries the "dialog" tag; a fragment under that tag that is not a
     * DialogFragment fails the cast.
     */
    protected static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Clicks on the latest alert dialog, which must already exist, then runs the queued
     * main-thread work so the click's effects are in place on return.
     */
    protected static void pressAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** In the address look-up: types the postcode and taps the search icon. */
    protected static void searchPostcode(FragmentActivity activity, String postcode) {
        Dialog d = dialog(activity).getDialog();
        ((EditText) d.findViewById(R.id.postcodeLookupEditText)).setText(postcode);
        d.findViewById(R.id.lookupSearchImageView).performClick();
    }

    /** In the open look-up: searches the postcode, picks the address at index (1 = first), OK. */
    protected static void lookUp(FragmentActivity activity, String postcode, int index) {
        waitUntil("the address look-up", () -> dialog(activity) instanceof AddressLookupDialog);
        searchPostcode(activity, postcode);
        Dialog d = dialog(activity).getDialog();
        Spinner spinner = d.findViewById(R.id.addressLookupSpinner);
        // getCount() > index keeps setSelection in range; index 1, for instance, waits for at
        // least two entries.
        waitUntil("the addresses", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > index);
        spinner.setSelection(index);
        // Selecting an entry is not enough by itself: the wait holds until the dialog enables OK,
        // and idle then runs the work the OK click queued.
        waitUntil("the chosen address", () -> d.findViewById(R.id.okButton).isEnabled());
        d.findViewById(R.id.okButton).performClick();
        idle();
    }

    /** Menu new_job, the look-up, then the forms at the given rows of the choice. */
    protected static void newJob(MainActivity activity, String postcode, int index, int... rows) {
        shadowOf(activity).clickMenuItem(R.id.new_job);
        lookUp(activity, postcode, index);
        chooseForms(activity, rows);
    }

    /** Menu new_job with no network: the address typed by hand. */
    protected static void newJobOffline(MainActivity activity, String line1, String city, String postcode, int... rows) {
        shadowOf(activity).clickMenuItem(R.id.new_job);
        waitUntil("the address look-up", () -> dialog(activity) instanceof AddressLookupDialog);
        // With no search, the postcode, first address line and city are typed straight into the
        // look-up dialog's fields before OK is pressed.
        Dialog d = dialog(activity).getDialog();
        ((EditText) d.findViewById(R.id.postcodeLookupEditText)).setText(postcode);
        ((EditText) d.findViewById(R.id.address1EditText)).setText(line1);
        ((EditText) d.findViewById(R.id.cityEditText)).setText(city);
        d.findViewById(R.id.okButton).performClick();
        idle();
        chooseForms(activity, rows);
    }

    /** In the forms choice: ticks the forms at the given rows and presses OK. */
    protected static void chooseForms(FragmentActivity activity, int... rows) {
        waitUntil("the forms choice", () -> dialog(activity) instanceof MultiSelectFormFragment);
        Dialog d = dialog(activity).getDialog();
        ListView list = d.findViewById(R.id.formsListView);
        // Each row is clicked through the list with the adapter's view for that row and the row
        // number as both position and id, in the order given.
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        d.findViewById(R.id.okButton).performClick();
        idle();
    }

    protected static ListView recordsList(Activity activity) {
        return activity.findViewById(R.id.formsListView);
    }

    protected static void longPress(ListView list, int row) {
        // Calls the list's long-click listener directly with the row's adapter view, bypassing
        // touch handling, so the list must have a listener set.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The user's records as stored, newest first, each with its address. */
    protected static ArrayList<FormRecord> storedRecords(int userId) {
        // A separate DatabaseHelper is opened for the read and closed after it. Each record gets
        // the address found under its address id, so callers can read the address from the record
        // itself.
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        ArrayList<FormRecord> records = db.getFormRecordsForUser(userId);
        for (FormRecord r : records)
            r.setFormAddress(db.getAddress(r.getAddressId()));
        db.close();
        return records;
    }

    protected static FormAddress storedAddress(FormRecord record) {
        // Rereads the user's records and picks the one with the same id; get() throws
        // NoSuchElementException when that record is no longer stored.
        return storedRecords(record.getUserId()).stream().filter(r -> r.getId() == record.getId())
                .findFirst().get().getFormRecordAddress();
    }

    /**
     * Runs the tasks queued on the main looper up to now, so posted UI work finishes before the
     * next step.
     */
    static void idle() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
