/*
 * Base for the camera back ends: subclasses implement open, focus, close, torch, reconnect and
 * capture, and push data up through the package-private helpers. Preview bytes go to both
 * CameraInterface and ScanInterface, while picture bytes go only to CameraInterface. The overloads
 * without a size carry encoded data. Create always builds a Camera1 and opens the requested id
 * before returning it.
 */
package com.unity3d.extra;

import android.app.Activity;

public abstract class CameraEx {

	public static final int FLASH_OFF = 0;
	public static final int FLASH_ON = 1;
	public static final int FLASH_AUTO = 2;

	int fps = 15000;
	Activity activity;

	protected CameraEx(Activity activity, int fps) {
		this.activity = activity;
		this.fps = fps;
	}

	public abstract void Open(int cameraId);

	public abstract void AutoFocus();

	public abstract void Close();

	public abstract void Torch(int status);
	
	public abstract void Reconnect();

	public abstract void TakePicture();

	void onPreviewFrame(byte[] data, int width, int height) {
		CameraInterface.onPreviewFrame(data, width, height);
		ScanInterface.onPreviewFrame(data, width, height);
	}

	void onPreviewFrame(byte[] data) {
		CameraInterface.onPreviewFrame(data);
		ScanInterface.onPreviewFrame(data);
	}
	
	void onPictureFrame(byte[] data, int width, int height) {
		CameraInterface.onPictureFrame(data, width, height);
	}

	void onPictureFrame(byte[] data) {
		CameraInterface.onPictureFrame(data);
	}

	public static CameraEx Create(int cameraId, int fps, Activity activity) {
		CameraEx camera = new Camera1(activity, fps);
		camera.Open(cameraId);
		return camera;
	}
}
