package com.yzq.zxinglibrary.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.decode.DecodeBufferThread;
import com.yzq.zxinglibrary.decode.DecodeImgCallback;

/**
 * Runs the scan loop on the main thread: one preview frame at a time is decoded on its own
 * thread; a code goes to the activity, a frame without one asks for the next frame.
 * RESTART_PREVIEW restarts the loop, and messages it does not own go to the activity.
 */
public final class CaptureActivityHandler extends Handler implements DecodeImgCallback {
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    public static final int RESTART_PREVIEW = 6;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private boolean running;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case DECODE:
                if (running) {
                    DecodeBufferThread thread = new DecodeBufferThread(this);
                    thread.postData((byte[]) message.obj, message.arg1, message.arg2);
                    thread.start();
                }
                break;
            case DECODE_SUCCEEDED:
                if (running) {
                    running = false;
                    activity.handleDecode((Result) message.obj);
                }
                break;
            case DECODE_FAILED:
                if (running) {
                    cameraManager.requestPreviewFrame(this, DECODE);
                }
                break;
            default:
                activity.handleMessage(message);
                break;
        }
    }

    public void restartPreviewAndDecode() {
        running = true;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(this, DECODE);
    }

    /** Stops the loop when the screen pauses; decodes still running are then dropped. */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        removeMessages(DECODE);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    @Override
    public void onImageDecodeSuccess(Result result) {
        obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
    }

    @Override
    public void onImageDecodeFailed() {
        obtainMessage(DECODE_FAILED).sendToTarget();
    }
}
