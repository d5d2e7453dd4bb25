// Stand-in for the ScanSnap SDK's device manager (the SDK is not served by any registry): finds
// devices and keeps the connected one. Its news arrives as LocalBroadcastManager broadcasts whose
// actions start with "com.fujitsu.pfu.mobile.device.notify.".
package com.fujitsu.pfu.mobile.device;

import android.content.Context;

import java.util.ArrayList;

public abstract class PFUDeviceManager {

    PFUDeviceManager() {
    }

    /**
     * A manager of the given type; only PFUSSDeviceManager (simulated ScanSnap scanners) exists.
     *
     * @param deviceType a device-type code, recorded only
     * @param context    used for the broadcasts and the fallback file folder
     */
    public static PFUDeviceManager getDeviceManagerWithType(Class<? extends PFUDeviceManager> type,
                                                            int deviceType, Context context) {
        if (type != null && type.isAssignableFrom(PFUSSDeviceManager.class))
            return new PFUSSDeviceManager(context, deviceType);
        throw new IllegalArgumentException("No device manager of type " + type);
    }

    /**
     * Starts a search; the result comes as a PfuListOfDeviceDidChange broadcast.
     */
    public abstract PFUDeviceError searchForDevices(int options);

    /**
     * The connected device, or null.
     */
    public abstract PFUDevice getConnectedDevice();

    /**
     * A copy of the devices found, or null before the first search has finished.
     */
    public abstract ArrayList<PFUDevice> getDeviceList();
}
