/*
 * Covers the crash reporter across two starts. An uncaught exception on a separate thread reaches
 * the reporter's handler, which writes crashReport.txt in the files directory, hands the error on
 * to the earlier handler and kills the process. The next start copies the report to external
 * storage and asks whether to send it. The fields keep the thread-wide default handler and the
 * error-log count, so each test restores the one and measures only its own sends against the
 * other. The second test rebuilds the application with no user and no context, showing that a
 * crash before any screen is still written and that declining deletes both copies without sending.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.CrashReporter;
import com.fendefen.captureit.helpers.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import servicestub.Kept;

/** J1/J20: a crash writes the report; the next log-on screen offers it; Yes sends it, No deletes it. */
public class J20CrashReportTest extends AppTest {

    /**
     * The default handler is JVM-wide and the app replaces it, so the one found here is put back
     * after each test.
     */
    private Thread.UncaughtExceptionHandler before;
    /**
     * The throwable the reporter passed on to its defaultUHE, captured by the lambda set in
     * keepHandler.
     */
    private Throwable handedOn;

    /**
     * Error logs already on the service, so a test checks only the sends it causes itself.
     */
    private int sentBefore;

    @Before
    public void keepHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Stands for the platform's handler that the app found when it installed its own.
        CrashReporter.getInstance().defaultUHE = (t, e) -> handedOn = e;
        // Clears earlier kills so that wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
        sentBefore = service.errorLogs().size();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** An exception nothing catches, on a thread of its own. */
    private void crash(String message) throws Exception {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        // Joining waits for the handler to finish, so the report exists before the assertions.
        t.join();
    }

    private static File report() {
        return new File(context().getFilesDir(), "crashReport.txt");
    }

    private static File sdCopy() {
        return new File(Environment.getExternalStorageDirectory(), "NIMBUS/Crash/crashReport.txt");
    }

    private static AlertDialog offer() {
        // The offer must be the latest dialog, showing, with exactly this message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Oops we identified a bug, would you like to upload a bug report to NIMBUS?",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void crashIsReportedAndSentAtNextStart() throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, "bwilson", "Password1");
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        // The reporter's handler must be the default at this point, or the crash below would not
        // reach it.
        assertSame(CrashReporter.getInstance().handler, Thread.getDefaultUncaughtExceptionHandler());
        crash("boom in the forms list");
        assertEquals("boom in the forms list", handedOn.getMessage());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(report().exists());

        // A second start stands for the relaunch; it copies the report out before offering to send
        // it.
        start();
        assertTrue("copied to the SD card", sdCopy().exists());
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending is complete only when exactly one new log has arrived and the external copy is
        // gone.
        waitUntil("the report sent", () -> service.errorLogs().size() == sentBefore + 1 && !sdCopy().exists());

        Kept.ErrorReport sent = service.errorLogs().get(sentBefore);
        // The report carries the user who logged on above.
        assertEquals("1003", sent.userId());
        assertEquals("bwilson", sent.userName());
        assertTrue(sent.log(), sent.log().contains("Initial error: java.lang.IllegalStateException: boom in the forms list"));
        // Splitting on the phrase gives one more part than the number of times it occurs when text
        // follows each occurrence, so two parts means the report holds it once.
        assertEquals(1, sent.log().split("Initial error").length - 1);
        assertFalse(report().exists());
    }

    @Test
    public void crashBeforeAnyScreenIsWrittenAndNoDeletesIt() throws Exception {
        // A fresh process: only the application has started, no screen and no user yet.
        MyApplication.setCurrentUser(null);
        CrashReporter.getInstance().setContext(null);
        ((MyApplication) context()).onCreate();
        // Set again after onCreate, so the crash reaches this test's lambda whatever onCreate
        // installed.
        CrashReporter.getInstance().defaultUHE = (t, e) -> handedOn = e;
        crash("boom at start");
        assertEquals("boom at start", handedOn.getMessage());
        assertTrue(report().exists());

        start();
        offer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(report().exists());
        assertFalse(sdCopy().exists());
        // The pause gives any background send time to arrive before checking that none did.
        Thread.sleep(300);
        assertEquals(sentBefore, service.errorLogs().size());
    }
}
