// Stand-in for the ScanSnap SDK's scanner result (the SDK is not served by any registry): the
// outcome of a scanner call, 0 meaning success.
package com.fujitsu.pfu.mobile.device;

public class SSDeviceError extends PFUDeviceError {

    private static final long serialVersionUID = 1L;

    /** The scanner is not the connected device. */
    static final int NOT_CONNECTED = 0x11;
    /** No scan session is open. */
    static final int NO_SESSION = 0x12;
    /** A scan is already running. */
    static final int BUSY = 0x13;
    /** The call does not fit the scanner's present state. */
    static final int INVALID_STATE = 0x14;
    /** No scan settings were given. */
    static final int INVALID_SETTINGS = 0x15;

    SSDeviceError(int errorCode) {
        super(errorCode);
    }
}
