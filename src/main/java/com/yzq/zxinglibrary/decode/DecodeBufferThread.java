/*
 * Turns one posted image into a ZXing binary bitmap, decodes it on this thread and reports to a
 * DecodeImgCallback. Either postData overload fills the single binaryBitmap slot. One takes a
 * compressed image and the other a raw luminance frame. run then decodes that slot for 1D, QR and
 * Data Matrix codes, calls the callback with success or failure, and empties the slot. A post made
 * while the slot is full is dropped, so postData must come before start for its image to be
 * decoded.
 */
package com.yzq.zxinglibrary.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

public class DecodeBufferThread extends Thread {
    /**
     * Holds at most one pending image; null means empty and ready to accept a post.
     */
    private BinaryBitmap                binaryBitmap  = null;
    private DecodeImgCallback callback;

    public DecodeBufferThread(DecodeImgCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads only the bounds first, then decodes downsampled so the height comes near 400 pixels or
     * below.
     */
    public void postData(byte[] data){
        if (data!=null&&binaryBitmap==null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data,0,data.length,options);
            options.inJustDecodeBounds = false;
            // The ratio truncates: an outHeight of 1000 gives 2.5, then 2. An outHeight of 300
            // gives 0, which is raised to 1 so the image decodes at full size.
            int ratio = (int) (options.outHeight/(float)400);
            if (ratio<=0) ratio=1;
            options.inSampleSize= ratio;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length,options);
            binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap)));
        }
    }

    /**
     * Expects the luminance plane at the start of data, width by height bytes; only those bytes
     * are read.
     */
    public void postData(byte[] data,int width,int height){
        if (data!=null&&binaryBitmap==null){
            byte[] rotatedData = new byte[data.length];
            // Rotates the plane 90 degrees clockwise, so pixel (x, y) moves to row x, column
            // height-1-y. With width 4 and height 2, source index 0 lands at index 1.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
            // After rotation the frame is height pixels wide and width pixels tall, so the two
            // dimensions swap here.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, height, width, 0, 0, height, width, false);
            binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        }
    }

    @Override
    public void run() {
        super.run();
        // Without a callback the slot stays filled and nothing is decoded.
        if (callback==null) return;
        if (binaryBitmap!=null){
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            // 解码的参数
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
            // 可以解析的编码类型
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
            // The list was just created empty, so this branch always runs.
            if (decodeFormats.isEmpty()) {
                decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
                decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
                decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
            }
            // 设置解析配置参数
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            // 设置解析配置参数
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
            // 设置解析配置参数
            multiFormatReader.setHints(hints);
            // 开始对图像资源解码
            Result rawResult = null;
            try {
                // decodeWithState throws when no code is found; that path leaves rawResult null,
                // and failure is reported below.
                rawResult = multiFormatReader.decodeWithState(binaryBitmap);
                Log.d("解析结果", rawResult.getText());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("解析的图片结果", "失败");
            }
            if (rawResult!=null) {
                callback.onImageDecodeSuccess(rawResult);
            } else {
                callback.onImageDecodeFailed();
            }
            // Clearing the slot lets the next postData be accepted.
            binaryBitmap = null;
        }
    }


}
