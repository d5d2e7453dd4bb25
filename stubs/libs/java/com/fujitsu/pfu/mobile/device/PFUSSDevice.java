// Stand-in for the ScanSnap SDK's scanner (the SDK is not served by any registry): a simulated
// ScanSnap. connect() always succeeds; a scan writes one blank page in the chosen format (a JPEG
// made with android.graphics.Bitmap, or a one-page PDF written by hand) into the settings' folder,
// or the app's cache folder when that one cannot be used, and reports it through the broadcasts
// SSDeviceScanStatusDidChange, SSDeviceDidScanPage, SSDeviceDidFinishMakePDF (PDF only) and
// SSDeviceDidFinishScan.
package com.fujitsu.pfu.mobile.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PFUSSDevice extends PFUDevice {

    /** A4 in PDF points, and a small white image of the same shape for JPEG pages. */
    private static final int PAGE_WIDTH_PT = 595;
    private static final int PAGE_HEIGHT_PT = 842;
    private static final int JPEG_WIDTH = 248;
    private static final int JPEG_HEIGHT = 351;

    private final PFUSSDeviceManager manager;
    private int status = DEVICE_STATUS_DISCONNECTED;
    private boolean inSession;
    private int pageCounter;

    PFUSSDevice(PFUSSDeviceManager manager, String deviceName, String macAddress) {
        super(deviceName, macAddress);
        this.manager = manager;
    }

    public SSDeviceScanStatus getScanStatus() {
        return new SSDeviceScanStatus(status);
    }

    /**
     * Connects at once (the simulated scanner needs no password). Fails only while another
     * scanner is connected.
     */
    @Override
    public PFUDeviceError connect() {
        PFUDevice connected = manager.getConnectedDevice();
        if (connected == this)
            return new PFUDeviceError(PFUDeviceError.NO_ERROR);
        if (connected != null)
            return new PFUDeviceError(SSDeviceError.BUSY);
        setStatus(DEVICE_STATUS_ATTEMPTING_CONNECTION);
        manager.setConnectedDevice(this);
        setStatus(DEVICE_STATUS_CONNECTED);
        manager.send("PfuConnectedDeviceDidChange.msg", null, null);
        manager.send("PfuDeviceDidConnect.msg", null, null);
        return new PFUDeviceError(PFUDeviceError.NO_ERROR);
    }

    public SSDeviceError disconnect() {
        if (manager.getConnectedDevice() != this)
            return new SSDeviceError(SSDeviceError.NOT_CONNECTED);
        setStatus(DEVICE_STATUS_DISCONNECTING);
        inSession = false;
        manager.setConnectedDevice(null);
        setStatus(DEVICE_STATUS_DISCONNECTED);
        manager.send("PfuDeviceDidDisconnect.msg", null, null);
        manager.send("PfuConnectedDeviceDidChange.msg", null, null);
        return new SSDeviceError(SSDeviceError.NO_ERROR);
    }

    public SSDeviceError beginScanSession() {
        if (manager.getConnectedDevice() != this)
            return new SSDeviceError(SSDeviceError.NOT_CONNECTED);
        inSession = true;
        return new SSDeviceError(SSDeviceError.NO_ERROR);
    }

    public SSDeviceError endScanSession() {
        if (manager.getConnectedDevice() != this)
            return new SSDeviceError(SSDeviceError.NOT_CONNECTED);
        if (!inSession)
            return new SSDeviceError(SSDeviceError.NO_SESSION);
        inSession = false;
        if (status != DEVICE_STATUS_CONNECTED)
            setStatus(DEVICE_STATUS_CONNECTED);
        return new SSDeviceError(SSDeviceError.NO_ERROR);
    }

    /**
     * Starts scanning one blank sheet with the settings as they are now; the work and its
     * broadcasts follow on the main thread.
     */
    public SSDeviceError scanDocuments(SSDeviceScanSettings settings) {
        if (manager.getConnectedDevice() != this)
            return new SSDeviceError(SSDeviceError.NOT_CONNECTED);
        if (!inSession)
            return new SSDeviceError(SSDeviceError.NO_SESSION);
        if (status == DEVICE_STATUS_SCANNING)
            return new SSDeviceError(SSDeviceError.BUSY);
        if (settings == null)
            return new SSDeviceError(SSDeviceError.INVALID_SETTINGS);
        final boolean jpeg = settings.getFileFormat() == SSDeviceScanSettings.FILE_FORMAT_JPEG;
        final String folderPath = settings.getSaveFolderPath();
        setStatus(DEVICE_STATUS_SCANNING);
        manager.post(new Runnable() {
            @Override
            public void run() {
                scanPage(jpeg, folderPath);
            }
        });
        return new SSDeviceError(SSDeviceError.NO_ERROR);
    }

    /**
     * The simulated scanner never detects a multifeed, so there is never a page to remove.
     */
    public SSDeviceError removeMultifeedDetectedPage() {
        return new SSDeviceError(SSDeviceError.INVALID_STATE);
    }

    private void setStatus(int newStatus) {
        status = newStatus;
        manager.send("SSDeviceScanStatusDidChange.msg", "SSDeviceScanStatusDidChange.data",
                new SSDeviceScanStatus(newStatus));
    }

    private void scanPage(boolean jpeg, String folderPath) {
        // Dropped if the scanner was disconnected or the session ended in the meantime.
        if (manager.getConnectedDevice() != this || !inSession || status != DEVICE_STATUS_SCANNING)
            return;
        File file;
        try {
            file = newPageFile(folderPath, jpeg ? ".jpg" : ".pdf");
            if (jpeg)
                writeJpeg(file);
            else
                writePdf(file);
        } catch (IOException e) {
            Log.e(PFUSSDeviceManager.TAG, "could not write the scanned page", e);
            setStatus(DEVICE_STATUS_PAUSED_FOR_ERROR);
            manager.send("SSDeviceDidErrorDuringScan.msg", "SSDeviceDidErrorDuringScan.data",
                    new SSDeviceScanningError(SSDeviceScanningError.WRITE_FAILED));
            return;
        }
        Log.i(PFUSSDeviceManager.TAG, "scanned a blank page into " + file);
        String path = file.getAbsolutePath();
        manager.send("SSDeviceDidScanPage.msg", "SSDeviceDidScanPage.data", new SSDevicePageInfo(path, null));
        if (!jpeg)
            manager.send("SSDeviceDidFinishMakePDF.msg", "SSDeviceDidFinishMakPdf.data", path);
        setStatus(DEVICE_STATUS_CONNECTED);
        manager.send("SSDeviceDidFinishScan.msg", null, null);
    }

    /**
     * A new file in the given folder, or in the cache's "scansnap" folder when the given one is
     * missing and cannot be made or written. A path under the old "/mnt/sdcard" or "/sdcard" names
     * is taken as one under the device's external storage.
     */
    private File newPageFile(String folderPath, String extension) throws IOException {
        File folder = null;
        if (folderPath != null && !folderPath.isEmpty()) {
            folder = new File(folderPath);
            for (String legacy : new String[]{"/mnt/sdcard", "/sdcard"}) {
                if (folderPath.equals(legacy) || folderPath.startsWith(legacy + "/")) {
                    folder = new File(Environment.getExternalStorageDirectory(), folderPath.substring(legacy.length()));
                    break;
                }
            }
            folder.mkdirs();
            if (!folder.isDirectory() || !folder.canWrite())
                folder = null;
        }
        if (folder == null) {
            folder = new File(manager.getContext().getCacheDir(), "scansnap");
            if (!folder.mkdirs() && !folder.isDirectory())
                throw new IOException("cannot make " + folder);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder, "scan_" + stamp + "_" + (++pageCounter) + extension);
    }

    private static void writeJpeg(File file) throws IOException {
        Bitmap page = Bitmap.createBitmap(JPEG_WIDTH, JPEG_HEIGHT, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!page.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("JPEG compression failed for " + file);
        } finally {
            page.recycle();
        }
    }

    /**
     * A minimal valid PDF: catalog, page tree and one blank A4 page, with an exact xref table.
     */
    private static void writePdf(File file) throws IOException {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH_PT + " " + PAGE_HEIGHT_PT
                        + "] /Resources << >> >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append('\n');
        pdf.append("0000000000 65535 f\r\n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n\r\n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n");
        pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }
}
