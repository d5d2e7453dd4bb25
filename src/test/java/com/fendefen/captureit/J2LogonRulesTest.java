/*
 * Logs on through MainActivity with several accounts against the test service and checks what
 * follows a success or a refusal. After a success it checks the theme question, the action bar
 * title, the user's rights, the tab colours and the logo and backdrop images saved to app files.
 * Depending on the user, the theme question comes either as a dialog with one named button or as a
 * list. The static helpers dialogTitled, find, colourOf and image are also used by other tests;
 * they poll or walk the view tree instead of assuming any timing. The class runs in Robolectric's
 * native graphics mode, so bitmaps are really decoded.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;

import java.io.FileInputStream;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: themes offered by the service, and the messages of a refused log-on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J2LogonRulesTest extends AppTest {

    /**
     * Waits until the latest dialog is a showing AlertDialog with this exact title; the isShowing
     * check stops a dismissed earlier dialog with the same title from matching. String.valueOf
     * turns a null title into "null", so equals cannot throw.
     */
    static AlertDialog dialogTitled(String title) {
        waitUntil("dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search in child order, the root included; returns the first view of the type, or
     * null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Throws ClassCastException if the view's background is not a plain ColorDrawable.
     */
    static int colourOf(MainActivity activity, int viewId) {
        return ((ColorDrawable) activity.findViewById(viewId).getBackground()).getColor();
    }

    /**
     * Reads the named file from the app's private files directory; decodeStream returns null for
     * data it cannot decode, so a bad file fails later at getWidth.
     */
    static Bitmap image(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(context().getFileStreamPath(name))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void oneThemeIsOfferedAndItsColoursAndLogoUsed() throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, "jsmith", "Survey123");
        AlertDialog choice = dialogTitled("THEME");
        // When one theme is offered, its name is the text of the positive button.
        assertEquals("Acme Surveys", choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        assertEquals("John Smith - FDF-1001", activity.getSupportActionBar().getTitle().toString());
        assertTrue(MyApplication.getCurrentUser().isCanScheduleCalJobs());
        assertEquals(Color.rgb(20, 60, 120), colourOf(activity, R.id.tabDevice));
        // Both images were stored in app files and decode to the expected widths.
        assertEquals(240, image("logo1001").getWidth());
        assertEquals(360, image("backdrop1001").getWidth());
        TestSupport.screenshot(activity, "forms-list-themed");
    }

    @Test
    public void severalThemesAreListedAndTheChosenOneMustBeUsed() throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, "akhan", "Fieldwork9");
        ListView themes = find(dialogTitled("Select a Theme to use").getWindow().getDecorView(), ListView.class);
        // Three themes come as a list; the entry at position 2 is the third one.
        assertEquals(3, themes.getAdapter().getCount());
        assertEquals("Harbour Blue", themes.getAdapter().getItem(2));
        // Passes the adapter's own row view for position 2, with id 2, as a tap on that row would.
        themes.performItemClick(themes.getAdapter().getView(2, null, themes), 2, 2);
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        assertEquals("Aisha Khan - FDF-1002", activity.getSupportActionBar().getTitle().toString());
        assertTrue(MyApplication.getCurrentUser().isCanAutoAccept());
        assertEquals(Color.rgb(0, 70, 110), colourOf(activity, R.id.tabOnline));
    }

    @Test
    public void refusedLogonsShowTheirMessages() throws Exception {
        MainActivity activity = start();
        // Each case holds the username, the password and the toast expected: an empty username,
        // the demo account, a wrong password and a locked account.
        String[][] cases = {
                {"", "Survey123", context().getString(R.string.no_username_password)},
                {"Demo", "anything", context().getString(R.string.demo_account_error)},
                {"jsmith", "wrong", "The username or password is incorrect"},
                {"locked", "Locked123", context().getString(R.string.account_locked)},
        };
        for (String[] c : cases) {
            // Clearing the toasts first stops a toast from the previous case from satisfying this
            // wait.
            ShadowToast.reset();
            typeAndLogin(activity, c[0], c[1]);
            waitUntil(c[2], () -> c[2].equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the refused attempts leaves the log-on screen.
        assertTrue(shownFragment(activity) instanceof com.fendefen.captureit.fragments.LogonFragment);
    }
}
