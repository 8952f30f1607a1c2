package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.view.ViewfinderView;

import java.io.IOException;

/**
 * Base of a scan screen. A subclass inflates its layout and sets the views after super.onCreate;
 * once the preview surface exists the camera opens on it and startPreviewAndDecode runs. Decoded
 * codes reach handleDecode, and the handler's other messages handleMessage.
 */
public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    /** Intent extra holding a ZxingConfig. */
    public static final String INTENT_ZXING_CONFIG = "zxingConfig";

    /** Top edge of the scan box as a share of the screen height; set before super.onCreate. */
    protected float ratio;
    protected SurfaceView previewView;
    protected ViewfinderView viewfinderView;
    protected ZxingConfig config;
    protected ImageView backIv;
    protected TextView tips;
    protected CaptureActivityHandler handler;
    protected CameraManager cameraManager;
    protected InactivityTimer inactivityTimer;
    protected BeepManager beepManager;
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra(INTENT_ZXING_CONFIG);
        if (config == null) {
            config = new ZxingConfig();
        }
        cameraManager = new CameraManager(getApplication(), ratio);
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this, config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewfinderView.setCameraManager(cameraManager);
        inactivityTimer.onActivity();
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            handler.quitSynchronously();
        }
        inactivityTimer.cancel();
        cameraManager.closeDriver();
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        beepManager.close();
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            startPreviewAndDecode();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Camera could not be opened", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** Starts the preview and the decoding of its frames. */
    public abstract void startPreviewAndDecode();

    /** A code decoded from a preview frame. */
    public abstract void handleDecode(Result rawResult);

    /** A message for the handler that it does not own. */
    public abstract void handleMessage(Message msg);
}
