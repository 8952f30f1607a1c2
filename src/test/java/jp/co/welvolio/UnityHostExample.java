/*
 * Runs one Robolectric test that plays the game: it registers a back camera, grants the camera
 * permission and calls ScanCamera with listeners that print what they get. It then pushes one NV21
 * frame carrying the QR text to the camera found through CameraInterface's static fields. The test
 * passes once onScanSuccess counts down the latch, and fails after 10 s otherwise.
 */
package jp.co.welvolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.unity3d.extra.CameraCaptureListener;
import com.unity3d.extra.CameraInterface;
import com.unity3d.extra.PreviewFrameData;
import com.yzq.zxinglibrary.handler.ScanResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start example: plays the game scripts' part. It launches the game activity, lets the game
 * scan with its camera, and has the camera see one frame with a QR code of -Dqr's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class UnityHostExample {
    @Test
    public void scanWithTheGameCamera() throws Exception {
        // Running with -Dqr=... chooses the text to encode; without it, the frame carries
        // HELLO-UNITY.
        String text = System.getProperty("qr", "HELLO-UNITY");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        // Granted before ScanCamera, so the camera opens at once and the reflective lookup below
        // finds it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // onScanSuccess may be called off the test thread, so a latch, rather than a plain flag,
        // carries the result back.
        CountDownLatch scanned = new CountDownLatch(1);
        activity.ScanCamera(new CameraCaptureListener() {
            @Override public void onFileReady(String path) { }
            @Override public void onPreviewFrame(PreviewFrameData frame) {
                System.out.println("camera listener: preview JPEG of " + frame.data.length + " bytes");
            }
            @Override public void onPreviewFrameString(String base64Img) { }
            @Override public void onPictureFrameReady() { }
        }, new ScanResultListener() {
            @Override public void queryResultValidate(String guid) { }
            @Override public void onScanSuccess(String result) {
                System.out.println("scan listener: " + result);
                scanned.countDown();
            }
            @Override public void onScanFailed() { }
        }, 20);

        // A single frame is sent, so one successful decode of it is enough to pass.
        shadowOf(TestImages.camera(CameraInterface.class, "cameraEx", "camera")).invokePreviewCallback(TestImages.nv21(text));
        if (!scanned.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no code was scanned");
        }
    }
}
