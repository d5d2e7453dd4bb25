// Stand-in for the ScanSnap SDK's device result (the SDK is not served by any registry): the
// outcome of a device call, 0 meaning success.
package com.fujitsu.pfu.mobile.device;

import java.io.Serializable;

public class PFUDeviceError implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int NO_ERROR = 0;

    private final int errorCode;

    PFUDeviceError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
