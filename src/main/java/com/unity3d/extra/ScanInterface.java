/*
 * Gates camera frames from the game into the zxing decoder with two pieces of static state. One is
 * the scanning flag, raised only by a granted CAMERA answer and cleared by the first success or by
 * UnInit. The other is the single decodeThread reference, which nextDecode replaces under the
 * class lock.
 */
package com.unity3d.extra;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.decode.DecodeBufferThread;
import com.yzq.zxinglibrary.decode.DecodeImgCallback;
import com.yzq.zxinglibrary.handler.ScanResultListener;

/**
 * Scanning with the game's camera. ScanCamera opens camera 0 once CAMERA is granted; while a scan
 * is pending, each preview frame is decoded on its own thread unless a decode is still running.
 * The first code found ends the scan through the zxing library's ScanInterface.
 */
public class ScanInterface {
	private static Activity activity;
	private static boolean scanning;
	private static DecodeBufferThread decodeThread;

	public static void Init(Activity activity) {
		ScanInterface.activity = activity;
	}

	public static void UnInit() {
		activity = null;
		scanning = false;
	}

	public static void ScanCamera(final CameraCaptureListener cameraListener, ScanResultListener scanListener, int code) {
		// The result listener is registered before the permission request; the cast below needs
		// Init to have stored an Activity that implements IPermissionRequestActivity.
		com.yzq.zxinglibrary.handler.ScanInterface.setScanResultListener(scanListener);
		((IPermissionRequestActivity) activity).requestPermission(code, new String[] { Manifest.permission.CAMERA }, new PermissionGrantListener() {
			@Override
			public void onRequestPermissionsResult(int requestCode, String permission, int grantResult) {
				// A denied answer leaves scanning false, so every later frame is ignored.
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					scanning = true;
					CameraInterface.OpenCamera(0, 15000, cameraListener);
				}
			}
		});
	}

	public static void onPreviewFrame(byte[] data, int width, int height) {
		DecodeBufferThread thread = nextDecode();
		if (thread != null) {
			thread.postData(data, width, height);
			thread.start();
		}
	}

	public static void onPreviewFrame(byte[] data) {
		DecodeBufferThread thread = nextDecode();
		if (thread != null) {
			thread.postData(data);
			thread.start();
		}
	}

	private static synchronized DecodeBufferThread nextDecode() {
		// Frames that arrive while not scanning, or while the last decode still runs, are dropped
		// rather than queued.
		if (!scanning || (decodeThread != null && decodeThread.isAlive())) {
			return null;
		}
		decodeThread = new DecodeBufferThread(new DecodeImgCallback() {
			@Override
			public void onImageDecodeSuccess(Result result) {
				synchronized (ScanInterface.class) {
					// Testing and clearing the flag under the class lock lets only one success
					// through, and none after UnInit.
					if (!scanning) {
						return;
					}
					scanning = false;
				}
				com.yzq.zxinglibrary.handler.ScanInterface.onScanSuccess(result.getText());
			}

			// A frame without a code leaves scanning set, so the next frame starts a new decode.
			@Override
			public void onImageDecodeFailed() {
			}
		});
		return decodeThread;
	}
}
