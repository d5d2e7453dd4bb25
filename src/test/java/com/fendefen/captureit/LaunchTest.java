/*
 * Checks that the launcher intent opens the log-on screen. It runs under RobolectricTestRunner
 * directly instead of AppTest. The intent is resolved from the package manager and started through
 * TestSupport.launch. Native graphics mode lets TestSupport.screenshot draw the real views.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.fendefen.captureit.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1: the manifest's launcher intent starts MainActivity, which shows the log-on screen.
 * Also the README's start command: it writes target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherShowsLogonScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest declares a launcher", launch);
        // The launcher must point at MainActivity by class name, not just at some activity in the
        // package.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = TestSupport.launch(launch);
        EditText username = activity.findViewById(R.id.usernameEditText);
        EditText password = activity.findViewById(R.id.passwordEditText);
        Button login = activity.findViewById(R.id.loginButton);
        // isShown is true only when the view and all its ancestors are visible and attached. It
        // fails if the log-on layout is hidden behind another screen.
        assertTrue(username.isShown());
        assertTrue(password.isShown());
        assertTrue(login.isShown());
        assertEquals(View.VISIBLE, login.getVisibility());
        // The image is written under the name "start".
        TestSupport.screenshot(activity, "start");
    }
}
