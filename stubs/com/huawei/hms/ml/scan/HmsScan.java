/*
 * Replacement for the code-scanner kit's result type (no registry serves the kit): one code that
 * RemoteView read.
 */
package com.huawei.hms.ml.scan;

public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int DATAMATRIX_SCAN_TYPE = 2;

    private final String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }
}
