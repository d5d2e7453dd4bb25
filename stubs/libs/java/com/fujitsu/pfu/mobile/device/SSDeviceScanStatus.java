// Stand-in for the ScanSnap SDK's scanner status (the SDK is not served by any registry): one of
// the PFUDevice.DEVICE_STATUS_* values, sent with the SSDeviceScanStatusDidChange broadcast.
package com.fujitsu.pfu.mobile.device;

import java.io.Serializable;

public class SSDeviceScanStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int status;

    SSDeviceScanStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
