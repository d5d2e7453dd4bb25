// Stand-in for the ScanSnap SDK's scan settings (the SDK is not served by any registry): the file
// format (0 = a JPEG file per page, anything else = one PDF) and the folder the files go to.
package com.fujitsu.pfu.mobile.device;

public class SSDeviceScanSettings {

    static final int FILE_FORMAT_JPEG = 0;

    private int fileFormat = FILE_FORMAT_JPEG;
    private String saveFolderPath;

    public SSDeviceScanSettings() {
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(int fileFormat) {
        this.fileFormat = fileFormat;
    }

    String getSaveFolderPath() {
        return saveFolderPath;
    }

    public void setSaveFolderPath(String saveFolderPath) {
        this.saveFolderPath = saveFolderPath;
    }
}
