/*
 * A static relay between a ScanResultListener and a QueryResultCallback, each held in a static
 * field. A validation request stores the callback and passes the guid to the listener. The answer
 * later arrives through onResultValidate, which hands it to that callback and clears it.
 * onScanSuccess likewise delivers once and clears the listener, so setScanResultListener must run
 * again before the next request or result.
 */
package com.yzq.zxinglibrary.handler;

import android.app.Activity;
import android.util.Log;

public class ScanInterface {

    private static final String TAG = "ScanInterface";

    private static ScanResultListener listener;
    private static Activity activity;
    private static QueryResultCallback callback;

    public static void Init(Activity activity) {
        ScanInterface.activity = activity;
    }

    public static void setScanResultListener(ScanResultListener listener) {
        Log.d(TAG, String.format("setScanResultListener: %s",listener!=null?listener.toString():"null"));
        ScanInterface.listener = listener;
    }

    public static void QueryResultValidate(String guid, QueryResultCallback callback) {
        ScanInterface.callback = callback;
        listener.queryResultValidate(guid);
    }

    public static void onResultValidate(boolean status,boolean success, String data, String description) {
        callback.onValidate(status,success, data, description);
        callback = null;
    }

    public static void onScanSuccess(String result) {
        listener.onScanSuccess(result);
        listener = null;
    }


}
