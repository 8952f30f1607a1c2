/*
 * Drives a device camera through the older android.hardware.Camera API. Open releases any camera
 * already held and then configures the new one: a picture size matched to the screen with width
 * and height swapped, auto focus when supported, and the preview fps range closest to the
 * requested fps. It then starts a preview into an offscreen SurfaceTexture. Each preview frame
 * goes through CameraPreviewCallback to the base class with its preview size, and TakePicture
 * sends raw and JPEG picture data up the same way. Reconnect closes and reopens the same camera
 * and reapplies the saved torch status.
 */
package com.unity3d.extra;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1 extends CameraEx {

	private static final String TAG = "Camera1";
	private Camera camera;
	private int cameraId;
	/**
	 * Last status passed to Torch, kept so Reconnect can restore it.
	 */
	private int status;
	/**
	 * Offscreen preview target; the preview needs some target before startPreview delivers frames.
	 */
	private SurfaceTexture surfaceTexture;
	ByteArrayOutputStream os;

	public Camera1(Activity activity, int fps) {
		super(activity, fps);
		this.cameraId = -1;
		this.status = 0;
		this.activity = activity;
		surfaceTexture = new SurfaceTexture(10);
		os = new ByteArrayOutputStream();
	}

	/**
	 * Reopening the id already open returns at once, as does any id outside 0 to count-1.
	 */
	public void Open(int id) {
		if (this.cameraId == id)
			return;

		int cameraCount = Camera.getNumberOfCameras();

		if (id < 0 || cameraCount <= id)
			return;

		if (null != camera) {
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraId = -1;
			surfaceTexture.release();
			surfaceTexture = null;
		}

		try {
			camera = Camera.open(id);
			cameraId = id;
			Camera.Parameters parameters = camera.getParameters();
			parameters.setAutoWhiteBalanceLock(true);

			List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
			Camera.Size target = sizeList.get(0);

			int width = target.width;
			int height = target.height;

			// Get Screen Height/Width
			Point outSize = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(outSize);
			int screenWidth = outSize.x;
			int screenHeight = outSize.y;

			Log.e(TAG, String.format("Screen Size: %d * %d", screenWidth, screenHeight));
			// 选择与屏幕尺寸最接近的拍照尺寸(宽高互换比较)
			for (int i = 1; i < sizeList.size(); i++) {
				Camera.Size currentSize = sizeList.get(i);
				if (Math.abs(currentSize.height - screenWidth) <= Math.abs(height - screenWidth)
						&& Math.abs(currentSize.width - screenHeight) <= Math.abs(width - screenHeight)) {
					width = currentSize.width;
					height = currentSize.height;
				}
			}
			parameters.setPictureSize(width, height);

			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// 选择与目标帧率最接近的预览帧率范围
			List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
			int max = fpsRangeList.get(0)[0];
			int min = fpsRangeList.get(0)[1];
			if (fpsRangeList.size() > 1) {
				for (int i = 1; i < fpsRangeList.size(); i++) {
					int[] range = fpsRangeList.get(i);
					if (Math.abs(range[0] - fps) <= Math.abs(fps - max)
							&& Math.abs(range[1] - fps) <= Math.abs(fps - min)) {
						max = range[0];
						min = range[1];
					}
				}
			}
			parameters.setPreviewFpsRange(max, min);
			camera.setParameters(parameters);

			Log.e(TAG, String.format("Size: %d * %d, FPS:(%d ~ %d)", width, height, max, min));
			camera.setPreviewCallback(new CameraPreviewCallback());
			surfaceTexture = new SurfaceTexture(10);
			camera.setPreviewTexture(surfaceTexture);

			camera.startPreview();
			// Runs one focus pass as soon as the preview starts.
			AutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void AutoFocus() {
		if (camera != null) {
			camera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {

				}
			});
		}
	}

	public void Close() {
		if (null != camera) {
			// The callback is cleared first so no further frames are delivered while the camera is
			// stopped and released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraId = -1;
			surfaceTexture.release();
			surfaceTexture = null;
		}

	}

	/**
	 * status is saved before the supported modes are checked. ON and AUTO are applied only when
	 * the camera lists them; any other case, including an unsupported mode, falls back to off.
	 */
	public void Torch(int status) {
		if (camera != null) {
			this.status = status;
			Camera.Parameters parameters = camera.getParameters();
			List<String> flashMode = parameters.getSupportedFlashModes();
			if (flashMode == null)
				return;

			if (status == FLASH_ON && flashMode.contains(Camera.Parameters.FLASH_MODE_ON)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else if (status == FLASH_AUTO && flashMode.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			} else {
				// FLASH_OFF
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(parameters);
		}
	}

	public void TakePicture() {
		if (camera != null) {
			camera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
					Log.d(TAG, "onShutter");
				}
			}, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					if (null != data) {
						Camera.Size rawSize = camera.getParameters().getPictureSize();
						onPictureFrame(data, rawSize.width, rawSize.height);
					}
				}
			}, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					if (null != data) {
						onPictureFrame(data);
					}
					// takePicture stops the preview; restart it so preview frames keep coming.
					camera.startPreview();
				}
			});
		}
	}

	/**
	 * id and status are copied first because Close resets cameraId to -1. With the id reset, Open
	 * skips its same-id early return and really reopens the camera, and Torch then reapplies the
	 * saved status on it.
	 */
	public void Reconnect() {
		if (camera != null) {
			try {
				int id = this.cameraId;
				int torch = this.status;
				Close();
				Open(id);
				Torch(torch);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class CameraPreviewCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The size is read from the parameters on every frame, so it always matches the
			// current preview size.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			try {
				Camera1.this.onPreviewFrame(data, size.width, size.height);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
