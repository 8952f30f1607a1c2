/*
 * Static bridge between one CameraEx and one listener: OpenCamera replaces any open camera, and
 * Torch, TakePicture, Reconnect and AutoFocus do nothing while none is open. Frames come in
 * through onPreviewFrame, with raw NV21 frames compressed to JPEG first, and onPictureFrame also
 * signals that a picture is ready. ChangeFlashLight drives the back flash itself, not through
 * CameraEx. Init must come before OpenCamera and ChangeFlashLight, since both use the stored
 * activity.
 */
package com.unity3d.extra;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public class CameraInterface
{
	private static final String TAG = "CameraInterface";

	private static Activity activity;
	/**
	 * Shared JPEG output buffer, reused for every NV21 frame; it is null between UnInit and the
	 * next Init.
	 */
	private static ByteArrayOutputStream os;

	private static CameraEx cameraEx;
	private static CameraCaptureListener listener;
	// Held by ChangeFlashLight below API 23 while the torch is on.
	private static Camera flashCamera;

	public static void Init(Activity activity)
	{
		CameraInterface.activity = activity;
		os = new ByteArrayOutputStream();
	}

	public static void UnInit()
	{
		activity = null;
		os = null;
		// Closing also drops the listener, so frames arriving after UnInit are ignored instead of
		// reaching the null buffer.
		CloseCamera();
	}

	public static void OpenCamera(int index, int fps, CameraCaptureListener listener)
	{
		// Any camera already open is closed first, so at most one CameraEx and one listener are
		// active.
		CloseCamera();

		cameraEx = CameraEx.Create(index, fps, activity);
		CameraInterface.listener = listener;
	}

	public static void CloseCamera()
	{
		if (cameraEx != null) {
			cameraEx.Close();
			cameraEx = null;
		}
		listener = null;
	}

	public static void Torch(int mode)
	{
		if (cameraEx != null) {
			cameraEx.Torch(mode);
		}
	}

	public static void TakePicture()
	{
		if (cameraEx != null) {
			cameraEx.TakePicture();
		}
	}

	public static void Reconnect()
	{
		if (cameraEx != null) {
			cameraEx.Reconnect();
		}
	}

	public static void AutoFocus()
	{
		if (cameraEx != null) {
			cameraEx.AutoFocus();
		}
	}

	public static void onPreviewFrame(byte[] data, int width, int height)
	{
		if (listener != null && data != null) {
			YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
			// Clearing the buffer makes each JPEG hold only this frame; the whole width by height
			// area is compressed at quality 50, and toByteArray gives the listener its own array.
			os.reset();
			image.compressToJpeg(new Rect(0, 0, width, height), 50, os);
			byte[] raw = os.toByteArray();
			listener.onPreviewFrame(new PreviewFrameData(raw));
		}
	}

	public static void onPreviewFrame(byte[] data)
	{
		if (listener != null) {
			listener.onPreviewFrame(new PreviewFrameData(data));
		}
	}

	public static void onPictureFrame(byte[] data, int width, int height)
	{
		// The picture reaches the listener as an ordinary frame first, and onPictureFrameReady
		// follows it.
		onPreviewFrame(data, width, height);

		if (listener != null) {
			listener.onPictureFrameReady();
		}
	}

	public static void onPictureFrame(byte[] data)
	{
		onPreviewFrame(data);

		if (listener != null) {
			listener.onPictureFrameReady();
		}
	}

	public static void ChangeFlashLight(final boolean isLightOn) {
		// From API 23 the torch is set per camera id without opening a camera, and every
		// back-facing camera that reports a flash gets the same state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
				//获取摄像头列表，数组顺序不一定
				for (String cameraId : manager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
					Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
					//无闪光灯的摄像头忽略不计算
					if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
						//LENS_FACING_BACK后置 、LENS_FACING_FRONT前置
						manager.setTorchMode(cameraId, isLightOn);
					}
				}
			}
			catch (CameraAccessException e) {
				// Only printed; ids after the failing one are not visited.
				e.printStackTrace();
			}
		} else {
			// Repeated on calls reuse the held camera instead of opening it again.
			if (flashCamera == null) {
				flashCamera = Camera.open();
			}
			Camera.Parameters parameters = flashCamera.getParameters();
			parameters.setFlashMode(isLightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			flashCamera.setParameters(parameters);
			// Switching the torch off releases the camera for the next open.
			if (!isLightOn) {
				flashCamera.release();
				flashCamera = null;
			}
		}
	}
}
