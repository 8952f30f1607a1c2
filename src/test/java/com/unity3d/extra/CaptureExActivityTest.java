/*
 * Runs the game's scan screen under Robolectric from start to answer. setUp registers a back
 * camera and a listener that records each queried code, starts the activity with a title, a base64
 * back image and a thumbnail file, then raises its preview surface by hand. The scan helper keeps
 * feeding one frame built by TestImages into the camera's preview callback until the listener
 * records a new code. Each test then answers through ScanInterface.onResultValidate, checks the
 * popups or the banner, and checks that a second code is queried afterwards.
 */
package com.unity3d.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.zxinglibrary.handler.ScanInterface;
import com.yzq.zxinglibrary.handler.ScanResultListener;

import jp.co.welvolio.TestImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The game starts the scan screen and answers its validation queries. */
@RunWith(RobolectricTestRunner.class)
public class CaptureExActivityTest {
    private CaptureExActivity activity;
    /**
     * Filled from the listener in the order the screen asks to validate codes; the tests compare
     * the whole list.
     */
    private final List<String> queries = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is reported as facing back, so the screen's camera can be opened under
        // Robolectric.
        ShadowCamera.addCameraInfo(0, info);
        // Set before the activity starts, so the first decoded code already has a listener.
        ScanInterface.setScanResultListener(new ScanResultListener() {
            @Override public synchronized void queryResultValidate(String guid) { queries.add(guid); }
            @Override public void onScanSuccess(String result) { }
            @Override public void onScanFailed() { }
        });
        // The thumbnail is passed as a file path, while the back image travels as base64 text.
        File last = File.createTempFile("last", ".png");
        Files.write(last.toPath(), TestImages.png(null));
        Intent intent = new Intent().putExtra("title", "Scan a card")
                .putExtra("backImg", Base64.encodeToString(TestImages.png(null), Base64.DEFAULT))
                .putExtra("lastImg", last.getPath());
        activity = Robolectric.buildActivity(CaptureExActivity.class, intent).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // The surface callback is invoked by hand here; in CaptureActivity it opens the camera on
        // the preview holder and starts preview and decoding.
        activity.surfaceCreated(preview.getHolder());
    }

    private Camera camera() throws ReflectiveOperationException {
        return TestImages.camera(activity, "cameraManager", "camera");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper and the decode threads until the condition holds or 5 s pass. */
    private boolean pump(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round first runs the main looper's due messages, so results posted from decode
            // threads are handled, and then checks the condition.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                if (done.getAsBoolean()) {
                    return true;
                }
            }
            // Sleeping between rounds gives decode threads time to run; on timeout the method
            // returns false and callers assert on that.
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits up to 3 s for the thumbnail to be back at its resting height of 128 dp. */
    private boolean thumbnailRests() throws InterruptedException {
        // The resting height in pixels, for example 128 at density 1 or 256 at density 2.
        int resting = (int) (128 * activity.getResources().getDisplayMetrics().density);
        return pump(3000, () -> view(R.id.lastImage).getLayoutParams().height == resting);
    }

    /** Frames with the code keep coming, as from a camera, until the code is queried. */
    private List<String> scan(String text) throws Exception {
        int before = queries.size();
        Camera camera = camera();
        byte[] frame = TestImages.nv21(text);
        // The same frame is fed on every round, because a frame that arrives while a decode runs
        // or before the screen asks for one may be lost. The loop stops once a code beyond the
        // count taken before is recorded.
        pump(5000, () -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return queries.size() > before;
        });
        // Returns all codes so far, not just the new one.
        return queries;
    }

    @Test
    public void opensWithTitleBackImageAndThumbnailAndBackCloses() {
        assertEquals("Scan a card", ((TextView) view(R.id.scan_tips)).getText().toString());
        ImageView back = view(R.id.backIv);
        assertEquals(TestImages.WIDTH, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, view(R.id.lastImage).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.lastImage)).getDrawable()).getBitmap());
        // The back image also serves as the close button.
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCodeIsQueriedAndAFrameWithoutOneIsSkipped() throws Exception {
        // A frame built without text, followed by half a second of pumping with a condition that
        // never holds, must produce no query.
        shadowOf(camera()).invokePreviewCallback(TestImages.nv21(null));
        pump(500, () -> false);
        assertTrue(queries.isEmpty());
        assertEquals(List.of("CARD-1"), scan("CARD-1"));
    }

    @Test
    public void successShowsEachPopupPerClickThenScanningRestarts() throws Exception {
        scan("CARD-1");
        File icon = File.createTempFile("icon", ".png");
        Files.write(icon.toPath(), TestImages.png(null));
        // A valid result whose extra JSON gives image files for the card, decoration and cg
        // entries and a name for the title.
        ScanInterface.onResultValidate(true, true, "", "{\"card\":{\"imgFile\":\"" + icon + "\"},"
                + "\"decorate\":{\"frame\":\"f\",\"img\":\"" + icon + "\",\"name\":\"Hat\"},"
                + "\"cg\":{\"img\":\"" + icon + "\"},\"title\":{\"name\":\"Hero\"}}");

        assertEquals(View.VISIBLE, view(R.id.capture_success).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pop_image).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.image_frame).getVisibility());
        assertEquals("Hat", ((TextView) view(R.id.image_name)).getText().toString());
        // Each accept click advances one step: the first hides the frame and empties the name, the
        // second moves to the text popup, and text_accept then hides the success layer.
        view(R.id.image_accept).performClick();
        assertEquals(View.INVISIBLE, view(R.id.image_frame).getVisibility());
        assertEquals("", ((TextView) view(R.id.image_name)).getText().toString());
        view(R.id.image_accept).performClick();
        assertEquals(View.VISIBLE, view(R.id.pop_text).getVisibility());
        assertEquals("Hero", ((TextView) view(R.id.text_name)).getText().toString());
        view(R.id.text_accept).performClick();
        assertEquals(View.INVISIBLE, view(R.id.capture_success).getVisibility());

        // Scanning is checked again only after the thumbnail settles.
        assertTrue(thumbnailRests());
        assertEquals(List.of("CARD-1", "CARD-2"), scan("CARD-2"));
    }

    @Test
    public void aCardAloneFallsBackAndScanningRestarts() throws Exception {
        scan("CARD-1");
        // Only a card, and its image file does not exist.
        ScanInterface.onResultValidate(true, true, "", "{\"card\":{\"imgFile\":\"/no/card.png\"}}");
        assertTrue(thumbnailRests());
        assertEquals(List.of("CARD-1", "CARD-2"), scan("CARD-2"));
    }

    @Test
    public void failureShowsTheBannerFor3SecondsThenScanningRestarts() throws Exception {
        scan("CARD-1");
        ScanInterface.onResultValidate(false, false, "Already used", "");
        assertEquals(View.VISIBLE, view(R.id.capture_exist).getVisibility());
        assertEquals("Already used", ((TextView) view(R.id.exist_txt)).getText().toString());

        // The banner is expected to hide on its own within 5 s.
        assertTrue(pump(5000, () -> view(R.id.capture_exist).getVisibility() == View.INVISIBLE));
        assertEquals(List.of("CARD-1", "CARD-2"), scan("CARD-2"));
    }

    @Test
    public void badExtraJsonShowsNothing() throws Exception {
        scan("CARD-1");
        // Malformed extra JSON must leave both the success layer and the failure banner hidden.
        ScanInterface.onResultValidate(true, true, "", "{bad");
        assertEquals(View.INVISIBLE, view(R.id.capture_success).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.capture_exist).getVisibility());
    }
}
