// Stand-in for the ScanSnap SDK's scan failure (the SDK is not served by any registry): sent with
// the SSDeviceDidErrorDuringScan broadcast when a page file cannot be written.
package com.fujitsu.pfu.mobile.device;

public class SSDeviceScanningError extends SSDeviceError {

    private static final long serialVersionUID = 1L;

    /** The page file could not be written. */
    static final int WRITE_FAILED = 0x21;

    SSDeviceScanningError(int errorCode) {
        super(errorCode);
    }
}
