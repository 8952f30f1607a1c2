package jp.co.welvolio;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Images for the tests: camera frames and PNG files, blank or carrying a QR code.
 */
public final class TestImages {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** The dark pixels of a WIDTH x HEIGHT image, text in UTF-8; null gives a blank image. */
    private static BitMatrix qr(String text) {
        try {
            return text == null ? new BitMatrix(WIDTH, HEIGHT)
                    : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT,
                            Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An NV21 camera frame of WIDTH x HEIGHT. */
    public static byte[] nv21(String text) {
        BitMatrix matrix = qr(text);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                frame[y * WIDTH + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** A PNG file of WIDTH x HEIGHT. */
    public static byte[] png(String text) throws IOException {
        BitMatrix matrix = qr(text);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The camera held in the private field path, from owner (a class for a static field). */
    public static Camera camera(Object owner, String... path) throws ReflectiveOperationException {
        Object value = owner;
        for (String name : path) {
            Class<?> type = value instanceof Class ? (Class<?>) value : value.getClass();
            Field field = null;
            for (Class<?> c = type; field == null && c != null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            field.setAccessible(true);
            value = field.get(value instanceof Class ? null : value);
            if (value == null) {
                return null;
            }
        }
        return (Camera) value;
    }
}
