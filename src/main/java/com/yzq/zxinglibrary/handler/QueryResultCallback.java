/*
 * Callback that receives the outcome of a code validation query.
 */
package com.yzq.zxinglibrary.handler;

// 查询二维码验证回调
public interface QueryResultCallback {
    void onValidate(boolean status,boolean success, String data, String description);
}
