/*
 * Replacement for the code-scanner kit's result callback (no registry serves the kit).
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
