/*
 * Drives a device camera through the camera2 API and feeds continuous JPEG frames to the base
 * class. The constructor asks the host Activity, which must implement IPermissionRequestActivity,
 * for the camera permission and obtains the CameraManager only after the permission is granted;
 * until then Open and Torch return early. Open maps an index to a camera id string and opens that
 * camera asynchronously. onOpened builds a record-template request aimed at a JPEG ImageReader
 * sized to the largest output, and onConfigured starts it repeating, so each frame reaches
 * ImageAvailableListener and then onPreviewFrame. Torch goes through the repeating request while a
 * session exists and through the manager otherwise.
 */
package com.unity3d.extra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class Camera2 extends CameraEx {

	private CameraDevice camera;
	private CameraManager manager;
	/**
	 * Index into getCameraIdList rather than the id string, or -1 when nothing is open. Open sets
	 * it as soon as openCamera is requested, before onOpened runs and reads it.
	 */
	private int cameraId;

	/**
	 * Built in onOpened and reused by Torch, so a torch change keeps the reader target and the
	 * auto control mode set there.
	 */
	private CaptureRequest.Builder builder;
	// Kept while the camera is open: the session for the torch, the reader so it stays alive and
	// is closed with the camera.
	private CameraCaptureSession session;
	private ImageReader reader;

	
	//CameraDevice.TEMPLATE_PREVIEW 预览
	//CameraDevice.TEMPLATE_RECORD 拍摄视频
	//CameraDevice.TEMPLATE_STILL_CAPTURE - 拍摄照片
	//CameraDevice.TEMPLATE_VIDEO_SNAPSHOT 拍摄视频时拍摄照片
	//CameraDevice.TEMPLATE_MANUAL 手动
	public Camera2(Activity activity, int fps) {
		// The permission answer arrives later through the listener; the manager stays null, so
		// Open does nothing, until a CAMERA grant is reported.
		super(activity, fps);
		this.cameraId = -1;
		this.activity = activity;
		
		((IPermissionRequestActivity)activity).requestPermission(0, new String[] { Manifest.permission.CAMERA }, new PermissionGrantListener() {	
			@Override
			public void onRequestPermissionsResult(int requestCode, String permission, int grantResult) {
			    try {
			        if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
			            manager = (CameraManager) Camera2.this.activity.getSystemService(Context.CAMERA_SERVICE);
			        }
			    } catch (SecurityException e) {
			        e.printStackTrace();
			    }
			}
		});
		
	}

	/**
	 * Reacts to the device opening or going away. onOpened sets up the single output and the
	 * session, and the other two callbacks release all state.
	 */
	private class CameraDeviceStateCallback extends CameraDevice.StateCallback {

		@Override
		public void onOpened(@NonNull CameraDevice camera) {
			try {
				Camera2.this.camera = camera;
				Camera2.this.builder = Camera2.this.camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
				Camera2.this.builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

				// Open stored cameraId right after openCamera, so this index names the camera that
				// just opened.
				String id = manager.getCameraIdList()[cameraId];
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// Picks the output size with the greatest pixel area. For 1920x1080 and 4032x3024,
				// 4032x3024 wins because 12192768 exceeds 2073600.
				Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
				Size largest = sizes[0];

				for (int i = 0; i < sizes.length; i++) {
					Size current = sizes[i];
					if (current.getWidth() * current.getHeight() > largest.getWidth() * largest.getHeight()) {
						largest = current;
					}
				}
				// The reader uses JPEG format and holds at most one image, so each frame must be
				// closed before the next can be acquired.
				reader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
				reader.setOnImageAvailableListener(new ImageAvailableListener(), null);

				Surface surface = reader.getSurface();
				Camera2.this.builder.addTarget(surface);
				// Session creation is asynchronous; frames start only once
				// CameraCaptureSessionStateCallback.onConfigured runs.
				Camera2.this.camera.createCaptureSession(Arrays.asList(surface), new CameraCaptureSessionStateCallback(), null);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			// The device is closed and released. Clearing cameraId lets a later Open with the same
			// id go ahead instead of returning early.
			camera.close();
			Close();
			cameraId = -1;
		}

		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			// Handled the same way as a disconnect.
			camera.close();
			Close();
			cameraId = -1;
		}
	}

	@Override
	public void Open(int id) {
		// The same index returns at once, and so does a call made before the permission grant or
		// with an index outside the id list.
		if (this.cameraId == id)
			return;
		if (null == manager)
			return;

		try {
			String[] idList = manager.getCameraIdList();
			if (id < 0 || id >= idList.length) {
				return;
			}

			String cid = idList[id];
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cid);
			// Release the camera already open before opening another one.
			Close();
			manager.openCamera(cid, new CameraDeviceStateCallback(), null);
			// Set before the device finishes opening, so a second Open with the same index during
			// opening returns early.
			this.cameraId = id;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void AutoFocus() {
	}

	@Override
	public void Close() {
		// cameraId is reset only when a device is held. The reader is closed on its own, and
		// dropping the session makes Torch switch back to setTorchMode.
		if (null != camera) {
			camera.close();
			camera = null;
			cameraId = -1;
		}
		if (null != reader) {
			reader.close();
			reader = null;
		}
		session = null;
	}

	@Override
	public void Torch(int status) {
		// Acts only for the open index on a back-facing camera that has a flash unit; front
		// cameras or missing characteristics end the call silently.
		if (manager == null)
			return;

		try {
			String[] idList = manager.getCameraIdList();
			if (this.cameraId < 0 || this.cameraId >= idList.length) {
				return;
			}

			String cid = idList[this.cameraId];
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cid);
			Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (flash == null || !flash || facing == null)
				return;

			if (facing == CameraMetadata.LENS_FACING_BACK) {
				// OFF turns the torch off, while ON, AUTO and any other value turn it on; for
				// example, status 2 lights the torch.
				boolean on = true;
				if (status == FLASH_OFF) {
					on = false;
				} else if (status == FLASH_ON) {
					on = true;
				} else if (status == FLASH_AUTO) {
					//not support
					on = true;
				}
				if (session != null) {
					// The open camera refuses setTorchMode, so the torch goes through its request.
					builder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
					session.setRepeatingRequest(builder.build(), new CameraCaptureSessionCaptureCallback(), null);
				} else {
					manager.setTorchMode(cid, on);
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void Reconnect() {
	}

	@Override
	public void TakePicture() {
		
	}
	
	/**
	 * Writes one JPEG byte array to the app's external files directory under a name built from the
	 * local date and time to the second. Two saves within one second share the name, so the later
	 * one overwrites the earlier. Write and close errors are printed and dropped.
	 */
	public class ImageSaver implements Runnable {
		private byte[] mImage;
		private File mFile;

		public ImageSaver(byte[] image) {
			mImage = image;
		}

		@Override
		public void run() {
			String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
			mFile = new File(activity.getApplication().getExternalFilesDir(null), fileName);
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(mFile);
				output.write(mImage);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != output) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Each override only calls the base class, so capture progress, results and failures pass with
	 * no action.
	 */
	private class CameraCaptureSessionCaptureCallback extends CameraCaptureSession.CaptureCallback {
		@Override
		public void onCaptureBufferLost(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull Surface target,
		        long frameNumber) {
			super.onCaptureBufferLost(session, request, target, frameNumber);
		}

		@Override
		public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
			super.onCaptureCompleted(session, request, result);
		}

		@Override
		public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
			super.onCaptureFailed(session, request, failure);
		}

		@Override
		public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
			super.onCaptureProgressed(session, request, partialResult);
		}

		@Override
		public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
			super.onCaptureSequenceAborted(session, sequenceId);
		}

		@Override
		public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
			super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
		}

		@Override
		public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
			super.onCaptureStarted(session, request, timestamp, frameNumber);
		}
	}

	/**
	 * onConfigured stores the session for Torch and starts the repeating request. On failure the
	 * session is closed and the field stays null, so Torch keeps using the manager.
	 */
	private class CameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
		@Override
		public void onConfigured(@NonNull CameraCaptureSession session) {
			try {
				Camera2.this.session = session;
				session.setRepeatingRequest(Camera2.this.builder.build(), new CameraCaptureSessionCaptureCallback(), null);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConfigureFailed(@NonNull CameraCaptureSession session) {
			session.close();
		}
	}

	/**
	 * Copies each frame out of the reader and forwards it to the base class.
	 */
	private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
		private Thread mThread = new Thread();
		private Handler mHandler = new Handler();

		@Override
		public void onImageAvailable(ImageReader reader) {
			// The block runs under mThread's monitor, and the notify at its end wakes one thread
			// waiting on that object, if there is one.
			synchronized (mThread) {
			if (reader.getMaxImages() > 0) {
				Image image = reader.acquireLatestImage();
				// For JPEG the single plane holds the whole compressed image, so its remaining
				// bytes form the complete file.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);

				// Closing the image before forwarding frees the reader's only slot for the next
				// frame.
				image.close();
				// No width or height is passed, because the JPEG carries its own dimensions.
				onPreviewFrame(data);
			}

			mThread.notify();
			}
		}
	}
}
