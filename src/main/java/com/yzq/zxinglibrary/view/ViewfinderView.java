/*
 * Draws nothing until both a config and a camera manager are set and the manager returns a framing
 * rect, which it does only while the camera is open. It then paints four translucent bands around
 * the rect and strokes the rect's edge in the config's colour.
 */
package com.yzq.zxinglibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.yzq.zxinglibrary.camera.CameraManager;

/**
 * Dims the screen outside the scan box and draws the box's border.
 */
public final class ViewfinderView extends View {
    /**
     * Black with alpha 0x60, that is 96 of 255, so the preview stays visible through it.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int BORDER_WIDTH = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ZxingConfig config;
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // Redraws so the box appears once the manager is known.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null || config == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The top and bottom bands span the full width, while the left and right bands cover only
        // the rect's own rows, so no area is painted twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rect's edge, so 3 of its 6 pixels fall inside the box.
        paint.setStrokeWidth(BORDER_WIDTH);
        paint.setColor(config.frameLineColor);
        canvas.drawRect(frame, paint);
    }
}
