// Stand-in for the ScanSnap SDK's device (the SDK is not served by any registry): a scanner found
// by a PFUDeviceManager, with a name and a MAC address.
package com.fujitsu.pfu.mobile.device;

public abstract class PFUDevice {

    static final int DEVICE_STATUS_DISCONNECTED = 4097;
    static final int DEVICE_STATUS_DISCONNECTING = 4098;
    static final int DEVICE_STATUS_CONNECTED = 4099;
    static final int DEVICE_STATUS_ATTEMPTING_CONNECTION = 4100;
    static final int DEVICE_STATUS_SCANNING = 40961;
    static final int DEVICE_STATUS_PAUSED_FOR_MULTIFEED = 40962;
    static final int DEVICE_STATUS_PAUSED_FOR_ERROR = 40963;

    private final String deviceName;
    private final String macAddress;
    private String password;

    PFUDevice(String deviceName, String macAddress) {
        this.deviceName = deviceName;
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Kept for the next connect(). The simulated scanners accept any password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public abstract PFUDeviceError connect();
}
