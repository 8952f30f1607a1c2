/*
 * Replaces YuvImage.compressToJpeg in Robolectric tests with plain Java. It reads the NV21 buffer,
 * converts each pixel inside rect to RGB with the BT.601 full-range coefficients, and writes the
 * result through ImageIO's JPEG writer; quality is not used.
 */
package jp.co.welvolio;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Test stand-in for the device's JPEG encoder behind YuvImage, which Robolectric lacks: NV21 to
 * RGB, then javax.imageio's JPEG writer.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        int width = real.getWidth();
        int height = real.getHeight();
        byte[] yuv = real.getYuvData();
        // NV21 needs width times height luma bytes plus half that again for chroma; for example, 4
        // by 2 needs 8 + 4 = 12 bytes, and a shorter buffer reports failure.
        if (yuv.length < width * height * 3 / 2) {
            return false;
        }
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Each 2 by 2 block shares one chroma pair placed after the luma plane; for width
                // 4, height 2 and pixel (3, 1), the pair starts at 8 + 0 * 4 + 1 * 2 = 10.
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int lum = yuv[y * width + x] & 0xff;
                // NV21 stores V before U in each pair.
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                // Packed as 0xRRGGBB and shifted so the rect's corner lands at (0, 0).
                image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        return ImageIO.write(image, "jpeg", stream);
    }

    private static int clamp(float value) {
        // Rounds and then limits the value to 0..255, so 270.4 becomes 255 and -3.6 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
