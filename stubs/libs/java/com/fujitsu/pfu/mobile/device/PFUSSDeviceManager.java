// Stand-in for the ScanSnap SDK's scanner manager (the SDK is not served by any registry): a
// search "finds" two simulated scanners. The search, like the simulated scans, runs on the main
// thread through a Handler, and all news goes out as LocalBroadcastManager broadcasts (delivered
// on the main thread).
package com.fujitsu.pfu.mobile.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class PFUSSDeviceManager extends PFUDeviceManager {

    static final String TAG = "ScanSnapStandIn";
    static final String NOTIFY = "com.fujitsu.pfu.mobile.device.notify.";

    private final Context context;
    private final int deviceType;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<PFUSSDevice> devices;
    private PFUSSDevice connectedDevice;

    PFUSSDeviceManager(Context context, int deviceType) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.deviceType = deviceType;
    }

    @Override
    public PFUDeviceError searchForDevices(int options) {
        Log.i(TAG, "searching for scanners of type 0x" + Integer.toHexString(deviceType));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PFUSSDeviceManager.this) {
                    // The same scanners are found again on later searches, so their state is kept.
                    if (devices == null) {
                        devices = new ArrayList<>();
                        devices.add(new PFUSSDevice(PFUSSDeviceManager.this, "ScanSnap (simulated) 1", "02:00:00:5C:A0:01"));
                        devices.add(new PFUSSDevice(PFUSSDeviceManager.this, "ScanSnap (simulated) 2", "02:00:00:5C:A0:02"));
                    }
                }
                send("PfuListOfDeviceDidChange.msg", null, null);
            }
        });
        return new PFUDeviceError(PFUDeviceError.NO_ERROR);
    }

    @Override
    public synchronized PFUDevice getConnectedDevice() {
        return connectedDevice;
    }

    @Override
    public synchronized ArrayList<PFUDevice> getDeviceList() {
        return devices == null ? null : new ArrayList<PFUDevice>(devices);
    }

    synchronized void setConnectedDevice(PFUSSDevice device) {
        connectedDevice = device;
    }

    Context getContext() {
        return context;
    }

    void post(Runnable job) {
        mainHandler.post(job);
    }

    /**
     * Sends "notify.<message>" with, when dataKey is given, the extra "notify.<dataKey>".
     */
    void send(String message, String dataKey, Serializable data) {
        Intent intent = new Intent(NOTIFY + message);
        if (data instanceof String)
            intent.putExtra(NOTIFY + dataKey, (String) data);
        else if (dataKey != null)
            intent.putExtra(NOTIFY + dataKey, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
