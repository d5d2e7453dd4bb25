// Stand-in for the ScanSnap SDK's connection failure (the SDK is not served by any registry):
// sent with the PfuDeviceFailToConnect broadcast. Code 2 means a password is needed. The
// simulated scanners always connect, so the stand-in itself never sends one.
package com.fujitsu.pfu.mobile.device;

public class SSDeviceConnectionError extends PFUDeviceError {

    private static final long serialVersionUID = 1L;

    SSDeviceConnectionError(int errorCode) {
        super(errorCode);
    }
}
