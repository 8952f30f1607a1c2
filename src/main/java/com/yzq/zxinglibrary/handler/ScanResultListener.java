/*
 * Listener for scan results, scan failures and validation requests carrying a guid.
 */
package com.yzq.zxinglibrary.handler;

public interface ScanResultListener {
    void queryResultValidate(String guid);
    void onScanSuccess(String result);
    void onScanFailed();
}
