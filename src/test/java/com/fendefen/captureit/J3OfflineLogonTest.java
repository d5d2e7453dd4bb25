/*
 * Runs an online log-on first, so the app keeps the user, the theme and the forms in its local
 * tables. It then switches the network off and logs on again from a fresh MainActivity.
 * onlineLogon waits for the forms list and also for the forms to be stored, so the offline step
 * never starts before the cache is written. One test tries a wrong password offline and reads the
 * dialog it brings, then checks that the right password restores the title, forms, colours and
 * hash. The other logs on two users in turn and checks that the offline user gets their own look
 * and not the last user's theme.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.EncryptionClass;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J3: after one online log-on the same user logs on without a network, from the local tables. */
public class J3OfflineLogonTest extends AppTest {

    /** Logs on online; answers the theme question when asked; waits until the forms are stored. */
    private static void onlineLogon(String username, String password, boolean asked) throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, username, password);
        // Only a user with a theme gets the question; waiting for it otherwise would time out.
        if (asked)
            J2LogonRulesTest.dialogTitled("THEME").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);
        int userId = MyApplication.getCurrentUser().getUserId();
        // Polls the database itself, so the test goes on only after the forms are really stored,
        // not merely shown.
        waitUntil("the forms stored", () -> storedForms(userId) > 0);
    }

    private static int storedForms(int userId) {
        // Opens and closes its own connection on each call, so repeated polling leaves no
        // connection open.
        DatabaseHelper db = new DatabaseHelper(context());
        db.open();
        int n = db.getUserForms(userId).size();
        db.close();
        return n;
    }

    @Test
    public void knownUserLogsOnOfflineWithCachedFormsAndTheme() throws Exception {
        onlineLogon("jsmith", "Survey123", true);
        goOffline();
        MainActivity activity = start();

        // Offline, a wrong password brings an AlertDialog, not a toast; pressing OK afterwards
        // lets the next attempt use the same screen.
        typeAndLogin(activity, "jsmith", "Wrong1");
        AlertDialog refused = J2LogonRulesTest.dialogTitled(context().getString(R.string.offline_not_enabled));
        assertEquals(context().getString(R.string.login_at_least_once), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        typeAndLogin(activity, "jsmith", "Survey123");
        // No wait is used here: the success toast must already be shown when typeAndLogin returns.
        assertEquals(context().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        AlertDialog theme = J2LogonRulesTest.dialogTitled("THEME");
        assertEquals("Acme Surveys", theme.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        theme.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        assertEquals("John Smith - FDF-1001", activity.getSupportActionBar().getTitle().toString());
        assertTrue(MyApplication.isUsingCachedForms());
        assertEquals(3, MyApplication.getCurrentUser().getAvailableForms().size());
        assertEquals(Color.rgb(20, 60, 120), J2LogonRulesTest.colourOf(activity, R.id.tabDevice));
        // Later calls of the session send the password hash, as after an online log-on.
        assertEquals(new EncryptionClass().encryptMD5("Survey123"), MyApplication.getCurrentUser().getHashedPassword());
    }

    @Test
    public void themeCheckIsForTheOfflineUserNotThePreviousOne() throws Exception {
        // The user without a theme logs on first and the themed user last, so the tab colour shows
        // whose theme the offline log-on looked up.
        onlineLogon("bwilson", "Password1", false);
        onlineLogon("jsmith", "Survey123", true);
        goOffline();
        MainActivity activity = start();

        typeAndLogin(activity, "bwilson", "Password1");
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);
        assertEquals("Ben Wilson - FDF-1003", activity.getSupportActionBar().getTitle().toString());
        // The plain orange from the resources means no theme was applied for this user.
        assertEquals(context().getResources().getColor(R.color.trackerOrange), J2LogonRulesTest.colourOf(activity, R.id.tabDevice));
    }
}
