package com.fendefen.captureit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import com.fendefen.captureit.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import servicestub.ServiceStub;

/**
 * Base of the tests that run the app against the service stand-in. The stand-in is started
 * in-process at the address that the app's setting service_url names (waiting while another test
 * run on this machine holds that port) and stopped after the class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ServiceStub service;

    @Before
    public void startService() throws Exception {
        if (service != null)
            return;
        Context context = RuntimeEnvironment.getApplication();
        int port = new URL(context.getString(R.string.service_url)).getPort();
        long giveUp = System.currentTimeMillis() + 10 * 60 * 1000;
        while (service == null) {
            try {
                service = ServiceStub.start(port, Paths.get(System.getProperty("app.basedir", "."), "stubs/service/data"));
            } catch (BindException busy) {
                if (System.currentTimeMillis() > giveUp)
                    throw busy;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopService() {
        if (service != null)
            service.stop();
        service = null;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** No active network from now on in this test. */
    protected static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The app's start: the launcher intent's activity. */
    protected static MainActivity start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return TestSupport.launch(launch);
    }

    /** Types the credentials into the log-on screen and presses Login. */
    protected static void typeAndLogin(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** The fragment in MainActivity's container. */
    protected static Fragment shownFragment(Activity activity) {
        return ((ActionBarActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
