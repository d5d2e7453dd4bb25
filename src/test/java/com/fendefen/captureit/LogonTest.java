/*
 * Logs on online through the AppTest helpers, waits until FormsListFragment is shown, then checks
 * the user data stored in MyApplication and takes a screenshot.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** J2: online log-on downloads the user's forms and opens the forms list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogonTest extends AppTest {

    @Test
    public void onlineLogonDownloadsFormsAndOpensFormsList() throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, "bwilson", "Password1");
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        // The user id, the action bar title and the first available form id are all read back from
        // what log-on stored in MyApplication.
        assertEquals(1003, MyApplication.getCurrentUser().getUserId());
        assertEquals("Ben Wilson - FDF-1003", activity.getSupportActionBar().getTitle().toString());
        assertEquals(200, (int) MyApplication.getCurrentUser().getAvailableForms().get(0).getForm_id());
        TestSupport.screenshot(activity, "forms-list");
    }
}
