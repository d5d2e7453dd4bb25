// Stand-in for the ScanSnap SDK's scanned-page record (the SDK is not served by any registry):
// the files written for one sheet, sent with the SSDeviceDidScanPage broadcast.
package com.fujitsu.pfu.mobile.device;

import java.io.Serializable;

public class SSDevicePageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String filePathFront;
    private final String filePathBack;

    SSDevicePageInfo(String filePathFront, String filePathBack) {
        this.filePathFront = filePathFront;
        this.filePathBack = filePathBack;
    }

    public String getFilePathFront() {
        return filePathFront;
    }

    /**
     * Null: the simulated scanners scan the front side only.
     */
    public String getFilePathBack() {
        return filePathBack;
    }
}
