/*
 * Starts ScanSnapActivity through Robolectric with an explicit intent, as the system would, and
 * checks three things: the scanner list, the settings dialog and the file a scan writes.
 * scanners() builds the activity and keeps its controller and instance in fields that the tests,
 * scanWithFirst() and destroy() share. Every test must call scanners() before the other helpers,
 * because they read the activity field it sets. scanWithFirst() clicks the first row's Scan
 * button, runs the posted work and returns the status text the scan leaves. The last test reuses a
 * row view to check that a click acts for the device the row now shows.
 */
package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendefen.captureit.activities.ScanSnapActivity;
import com.fujitsu.pfu.mobile.device.PFUSSDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** J21: ScanSnapActivity, started as the system would, finds the scanners, takes settings and scans. */
@RunWith(RobolectricTestRunner.class)
public class J21ScanSnapTest {

    /**
     * Set by scanners(); it stays null when a test fails before that call, which is why destroy()
     * checks it.
     */
    private ActivityController<ScanSnapActivity> controller;
    private ScanSnapActivity activity;

    /** Unregisters the activity's receiver from the LocalBroadcastManager, a singleton that outlives the test. */
    @After
    public void destroy() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * setup() takes the activity to the resumed state; idling the main looper then runs work
     * posted during start before the list is read.
     */
    private ListView scanners() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanSnapActivity.class);
        controller = Robolectric.buildActivity(ScanSnapActivity.class, intent).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.ListView01);
        // populateItems lays out the adapter's rows, without which getChildAt(0) would return
        // null.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps Scan on the list's first scanner and returns the activity's status text afterwards. */
    private String scanWithFirst(ListView list) {
        list.getChildAt(0).findViewById(R.id.scan).performClick();
        // The click posts the scan; idling runs it, so the status text holds its result when it is
        // read.
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.status_txt)).getText().toString();
    }

    @Test
    public void searchSettingsAndScanGiveAJpegPage() throws Exception {
        ListView list = scanners();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ScanSnap (simulated) 1", ((TextView) list.getChildAt(0).findViewById(R.id.scanner_name)).getText().toString());
        // A second search must replace the list, not add to it: the count stays 2 rather than 4.
        activity.findViewById(R.id.search_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.setting_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        TextView format = settings.findViewById(R.id.file_format_key);
        // The format key starts at "1"; choosing item 0 in the chooser sets it to "0", and the
        // positive button keeps that choice for the scan.
        assertEquals("1", format.getText().toString());
        format.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("0", format.getText().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        shadowOf(list).populateItems();
        String status = scanWithFirst(list);
        // The status holds one path per line, separated by CRLF; the first line is the page's
        // file.
        File page = new File(status.split("\r\n")[0]);
        assertTrue(status, page.getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(page.toPath());
        // A JPEG file begins with the bytes 0xFF 0xD8, so this checks the content and not just the
        // name.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        TestSupport.screenshot(activity, "j21-scansnap");
    }

    @Test
    public void cancelledSettingsKeepPdfAndTheScanReportsThePdf() throws Exception {
        ListView list = scanners();
        activity.findViewById(R.id.setting_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        TextView format = settings.findViewById(R.id.file_format_key);
        format.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The negative button drops the choice of item 0, so the format keeps its starting value
        // and the scan writes a PDF.
        settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        String status = scanWithFirst(list);
        // Here the whole status, trimmed of surrounding whitespace such as CRLF, is taken as the
        // file's path.
        File page = new File(status.trim());
        assertTrue(status, page.getName().endsWith(".pdf"));
        // A PDF file begins with the ASCII text "%PDF-".
        assertTrue(new String(Files.readAllBytes(page.toPath()), "US-ASCII").startsWith("%PDF-"));
    }

    @Test
    public void rowRecycledForAConnectedScannerLeavesItConnected() throws Exception {
        ListView list = scanners();
        // The first scanner connects; its scan follows once the main thread runs.
        list.getChildAt(0).findViewById(R.id.scan).performClick();
        // The adapter's items are the device objects themselves, so their scan status can be read
        // directly.
        PFUSSDevice first = (PFUSSDevice) list.getAdapter().getItem(0);
        PFUSSDevice second = (PFUSSDevice) list.getAdapter().getItem(1);
        assertEquals(4099, first.getScanStatus().getStatus());
        // The row of the second (disconnected) scanner is recycled for the connected first one.
        View secondRow = list.getAdapter().getView(1, null, list);
        // Passing the second scanner's row as convertView makes the adapter reuse it for position
        // 0, as a ListView does while scrolling.
        View recycled = list.getAdapter().getView(0, secondRow, list);
        recycled.findViewById(R.id.scan).performClick();
        // The click on the reused row must act only for the first scanner: its status stays 4099
        // and the second's stays 4097.
        assertEquals(4099, first.getScanStatus().getStatus());
        assertEquals(4097, second.getScanStatus().getStatus());
        // Runs the pending scan so it finishes before destroy() tears the activity down.
        ShadowLooper.idleMainLooper();
    }
}
