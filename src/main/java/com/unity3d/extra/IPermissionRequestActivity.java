/*
 * Contract for activities that request permissions for a callback id and a listener.
 */
package com.unity3d.extra;

public interface IPermissionRequestActivity
{
	void requestPermission(int callbackId, String[] permissions, PermissionGrantListener listener);
}
