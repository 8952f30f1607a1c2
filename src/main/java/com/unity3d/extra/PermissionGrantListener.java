package com.unity3d.extra;

/**
 * Receives the answer for each permission of a request, under the request's code.
 */
public interface PermissionGrantListener {
    void onRequestPermissionsResult(int requestCode, String permission, int grantResult);
}
