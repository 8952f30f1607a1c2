/*
 * Robolectric tests that drive UnityActivity and the static CameraInterface, Camera2,
 * AlbumInterface and ScanImageThread helpers the way the game would, through the camera and scan
 * listener methods. Before each test, one back camera is registered and a fresh activity is set
 * up. A single Listener records every call as a prefixed string, and the raw data of each preview
 * frame separately. Tests reach the live legacy Camera by reflection through CameraInterface's
 * static fields. They feed it NV21 frames from TestImages through ShadowCamera, and answer
 * permission and activity-result requests by hand through the activity's shadow.
 */
package jp.co.welvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;

import com.unity3d.extra.AlbumInterface;
import com.unity3d.extra.Camera2;
import com.unity3d.extra.CameraCaptureListener;
import com.unity3d.extra.CameraInterface;
import com.unity3d.extra.PreviewFrameData;
import com.yzq.zxinglibrary.handler.ScanImageThread;
import com.yzq.zxinglibrary.handler.ScanResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class UnityActivityTest {
    /**
     * Drives the activity's lifecycle (pause, stop, restart, destroy) in the tests that check how
     * the camera follows it.
     */
    private ActivityController<UnityActivity> controller;
    private UnityActivity activity;
    /**
     * One instance serves as both the camera listener and the scan listener, so the tests can read
     * the order of all events from one list.
     */
    private final Listener listener = new Listener();

    /** Records what the game's listeners receive. */
    static class Listener implements CameraCaptureListener, ScanResultListener {
        /**
         * Each entry is prefixed by its kind ("file:", "base64:", "picture", "query:", "scan:",
         * "failed"), so one list shows which callbacks ran and in what order.
         */
        final List<String> events = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();

        @Override public void onFileReady(String path) { events.add("file:" + path); }
        @Override public void onPreviewFrame(PreviewFrameData frame) { frames.add(frame.data); }
        @Override public void onPreviewFrameString(String base64Img) { events.add("base64:" + base64Img); }
        @Override public void onPictureFrameReady() { events.add("picture"); }
        @Override public void queryResultValidate(String guid) { events.add("query:" + guid); }
        /**
         * The scan test polls events() while it waits for results, so these two callbacks and
         * events() share the Listener's lock.
         */
        @Override public synchronized void onScanSuccess(String result) { events.add("scan:" + result); }
        @Override public synchronized void onScanFailed() { events.add("failed"); }

        /**
         * Returns a copy made under the lock, so a caller can compare or iterate it while further
         * results arrive.
         */
        synchronized List<String> events() { return new ArrayList<>(events); }
    }

    @Before
    public void setUp() {
        // Registers camera id 0, the id the tests pass to OpenCamera, as a back-facing camera in
        // ShadowCamera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // setup() takes the activity through create, start and resume, so each test begins with a
        // resumed activity.
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
    }

    private Camera camera() throws ReflectiveOperationException {
        // Follows CameraInterface's static field cameraEx, then its field camera; gives null when
        // either one is null, which is how the tests see a closed or unopened camera.
        return TestImages.camera(CameraInterface.class, "cameraEx", "camera");
    }

    private void openCamera() {
        // The permission is granted before OpenCamera, so the camera opens at once instead of
        // waiting for a permission answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.OpenCamera(0, 15000, listener);
    }

    @Test
    public void restartReconnectsCameraAndDestroyClosesIt() throws Exception {
        openCamera();
        Camera first = camera();
        assertTrue(shadowOf(first).isPreviewing());

        // After stop and restart, the test expects the first camera to be released and a different
        // camera object to be previewing.
        controller.pause().stop().restart();
        Camera second = camera();
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(second).isPreviewing());

        controller.pause().stop().destroy();
        assertNull(camera());
        assertTrue(shadowOf(second).isReleased());
    }

    @Test
    public void legacyTorchKeepsItsCameraUntilSwitchedOff() throws Exception {
        // Forces SDK_INT to 22 so that ChangeFlashLight is exercised below API 23, where the test
        // expects it to hold a legacy Camera in the flashCamera field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            CameraInterface.ChangeFlashLight(true);
            Camera torch = TestImages.camera(CameraInterface.class, "flashCamera");
            // The same torch object is checked after switching off: its flash mode must be OFF,
            // and it must be released rather than replaced.
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
            CameraInterface.ChangeFlashLight(false);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch.getParameters().getFlashMode());
            assertTrue(shadowOf(torch).isReleased());
        } finally {
            // Sets SDK_INT to VANILLA_ICE_CREAM even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /** Robolectric's camera device, taking a null handler as the caller's looper, as a device does. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ShadowDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // A null handler becomes a Handler on the calling thread's looper. Here that is the
            // main looper, so the session callbacks run when the test idles it.
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    @Test
    @Config(shadows = ShadowDevice.class)
    public void camera2ReleasesTheDeviceAndReaderItOpenedFirst() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = activity.getSystemService(CameraManager.class);
        // Cameras "0" and "1" each get a stream map with a 640x480 output size, so both Open(0)
        // and Open(1) find a size to use.
        for (String id : new String[] {"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
            shadowOf(manager).addCamera(id, characteristics);
        }
        Camera2 camera2 = new Camera2(activity, 15000);
        camera2.Open(0);
        // Runs the callbacks queued on the main looper, so the device and reader fields are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both references are taken before Open(1) replaces the fields. The assertions then check
        // the first device and reader themselves.
        CameraDevice first = ReflectionHelpers.getField(camera2, "camera");
        ImageReader reader = ReflectionHelpers.getField(camera2, "reader");
        camera2.Open(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A closed CameraDevice throws IllegalStateException from createCaptureRequest, and a
        // closed ImageReader throws it from acquireLatestImage. Reopening must therefore have
        // closed both.
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
    }

    @Test
    public void permissionsAnswerTheListenerOfTheirCode() {
        List<String> answers = new ArrayList<>();
        // No answer may arrive yet, because the permission has not been granted and the request is
        // still pending under code 7.
        activity.requestPermission(7, new String[] {Manifest.permission.CAMERA},
                (code, permission, result) -> answers.add(code + ":" + permission + ":" + result));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());

        // The answer under code 8 has no listener registered for it, so only the code-7 answer
        // reaches the list, with its denied result.
        activity.onRequestPermissionsResult(8, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("7:" + Manifest.permission.CAMERA + ":" + PackageManager.PERMISSION_DENIED), answers);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is already granted, the listener is answered at once with
        // PERMISSION_GRANTED, and no result has to be delivered.
        activity.requestPermission(9, new String[] {Manifest.permission.CAMERA},
                (code, permission, result) -> answers.add(code + ":" + permission + ":" + result));
        assertEquals("9:" + Manifest.permission.CAMERA + ":" + PackageManager.PERMISSION_GRANTED, answers.get(1));

        // Two missing permissions go out in one request, as a second one would be dropped.
        String[] two = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        activity.requestPermission(11, two, (code, permission, result) -> answers.add(code + ":" + permission));
        assertArrayEquals(two, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedCameraStaysClosed() throws Exception {
        // No permission is granted, so the test answers the request under code 10, the code it
        // expects OpenCamera to use. The camera field must stay null after the denial.
        activity.OpenCamera(0, 15000, listener);
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(camera());
    }

    @Test
    public void previewFramesReachTheGameAsJpegUntilClosed() throws Exception {
        activity.OpenCamera(0, 15000, listener);
        // Before the permission answer, no camera is open; granting under code 10 is what opens
        // it.
        assertNull(camera());
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Camera camera = camera();
        // A blank 640x480 NV21 frame must reach the listener as a JPEG that decodes back to the
        // same size.
        shadowOf(camera).invokePreviewCallback(TestImages.nv21(null));

        assertEquals(1, listener.frames.size());
        Bitmap jpeg = BitmapFactory.decodeByteArray(listener.frames.get(0), 0, listener.frames.get(0).length);
        assertEquals(TestImages.WIDTH, jpeg.getWidth());
        assertEquals(TestImages.HEIGHT, jpeg.getHeight());

        CameraInterface.TakePicture();
        assertTrue(listener.events.contains("picture"));

        activity.CloseCamera();
        shadowOf(camera).invokePreviewCallback(TestImages.nv21(null));
        assertEquals(3, listener.frames.size());
    }

    @Test
    public void scanCameraReportsTheFirstCodeOnce() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission is granted first, so ScanCamera opens the camera at once and camera() finds
        // it.
        activity.ScanCamera(listener, listener, 20);
        Camera camera = camera();

        // The blank frame holds no code; the final assertion shows it must produce no
        // onScanFailed.
        shadowOf(camera).invokePreviewCallback(TestImages.nv21(null));
        // Decoding finishes off the test thread, so the test keeps feeding frames carrying GUID-42
        // every 50 ms until any event appears, failing only after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (listener.events().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(camera).invokePreviewCallback(TestImages.nv21("GUID-42"));
        }
        // Ten more frames, carrying a different code over about half a second, must produce no
        // further event: only the first code is reported.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(camera).invokePreviewCallback(TestImages.nv21("GUID-43"));
        }
        assertEquals(List.of("scan:GUID-42"), listener.events());
        // Preview frames keep reaching the camera listener while the scan runs.
        assertTrue(listener.frames.size() > 1);
    }

    /** Native graphics: the legacy Bitmap shadow keeps no pixels through a rotation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanImageThreadDecodesOrFails() throws Exception {
        // run() is called directly on the test thread, so each result is recorded before the next
        // line and the order is fixed.
        new ScanImageThread(TestImages.png("HELLO"), listener).run();
        new ScanImageThread(TestImages.png(null), listener).run();
        assertEquals(List.of("scan:HELLO", "failed"), listener.events());

        // A photo twice the size is decoded at half size, turned upright, and still read.
        byte[] png = TestImages.png("BIG");
        // The PNG is scaled without filtering to 1280x960 and compressed again as a lossless PNG,
        // so the QR modules stay sharp.
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(photo, TestImages.WIDTH * 2, TestImages.HEIGHT * 2, false).compress(Bitmap.CompressFormat.PNG, 100, big);
        ScanImageThread thread = new ScanImageThread(big.toByteArray(), listener);
        // The constructor has already decoded the bitmap. 1280x960 halved gives 640x480, and
        // turned upright that becomes 480x640, so its width equals HEIGHT.
        assertEquals(TestImages.HEIGHT, ((Bitmap) ReflectionHelpers.getField(thread, "scanBitmap")).getWidth());
        thread.run();
        // Index 2 follows the HELLO and failed events from the first two runs.
        assertEquals("scan:BIG", listener.events().get(2));
    }

    @Test
    public void galleryPickReachesTheGameAsBase64() throws Exception {
        byte[] image = TestImages.png(null);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // Makes the content resolver return the PNG's bytes for this media URI, standing in for
        // the picked image.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));

        activity.OpenGallery(listener);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Request code 1 is what the activity is expected to use for the gallery pick.
        assertEquals(1, pick.requestCode);
        // A cancelled pick must produce no event.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(listener.events.isEmpty());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, listener.events.size());
        // Decoding the Base64 and comparing bytes shows that the file is sent exactly as stored,
        // not re-encoded.
        assertArrayEquals(image, Base64.decode(listener.events.get(0).substring("base64:".length()), Base64.DEFAULT));
    }

    @Test
    public void photoFromTheCameraAppReachesTheGameAsItsPath() {
        activity.TakePhoto(listener);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Request code 2 is what the activity is expected to use for the camera app.
        assertEquals(2, capture.requestCode);

        // A RESULT_OK with null data must still report AlbumInterface's temporary photo path, so
        // the path does not come from the result intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("file:" + AlbumInterface.getTempPhotoPath()), listener.events);
    }

    /** MediaStore's images, as a device's media provider answers. */
    public static class Media extends ContentProvider {
        /**
         * Kept static so the test can check, after the query, that the caller closed the cursor.
         */
        static MatrixCursor cursor;
        @Override public boolean onCreate() { return true; }
        /**
         * Each query builds a new cursor with two rows, filling only the columns it is asked for,
         * by name. Any other column is null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            cursor = new MatrixCursor(projection);
            for (int i = 1; i <= 2; i++) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(column.equals(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME) ? "Camera"
                            : column.equals(MediaStore.Images.ImageColumns.DATA) ? "/sdcard/DCIM/" + i + ".jpg"
                            : column.equals(MediaStore.Images.ImageColumns.BUCKET_ID) ? "77" : null);
                }
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryQueries() {
        // Registering under MediaStore.AUTHORITY routes MediaStore image queries to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Each photo is expected as "bucketId:bucketName:path", one entry per row, in cursor
        // order.
        assertArrayEquals(new String[] {"77:Camera:/sdcard/DCIM/1.jpg", "77:Camera:/sdcard/DCIM/2.jpg"}, AlbumInterface.getAllPhotoInfo());
        assertTrue(Media.cursor.isClosed());
        // A path with no file behind it must give an empty string.
        assertEquals("", AlbumInterface.SavePictureToGallery("/no/such/picture.jpg"));
        assertNotNull(AlbumInterface.getTempPhotoPath());
    }
}
