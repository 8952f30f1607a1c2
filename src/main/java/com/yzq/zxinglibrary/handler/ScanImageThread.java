/*
 * Decodes a barcode from an encoded image on a background thread and reports the text to a
 * ScanResultListener. The constructor does the image work on the caller's thread. It decodes the
 * bytes at full size, rotates them 90 degrees and saves a JPEG under ScreenShot in external
 * storage. It then decodes again, downsampled toward a 400-pixel height, rotates and saves that
 * copy too, and keeps it as scanBitmap. run reads scanBitmap with 1D, QR and Data Matrix formats
 * and calls onScanSuccess with the text or onScanFailed.
 */
package com.yzq.zxinglibrary.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.decode.BitmapLuminanceSource;
import com.yzq.zxinglibrary.decode.DecodeFormatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ScanImageThread extends Thread {

    private ScanResultListener listener;
    /**
     * Ends up holding the downsampled, rotated image that run decodes.
     */
    private Bitmap scanBitmap;

    public ScanImageThread(byte[] img, ScanResultListener listener){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outHeight, which sizes the second decode below.
        BitmapFactory.decodeByteArray(img,0,img.length,options);
        // 扫码的图像
        scanBitmap = BitmapFactory.decodeByteArray(img,0,img.length);

        Matrix matrix = new Matrix();
        // The same matrix rotates both the full-size and the downsampled bitmap.
        matrix.setRotate(90);
        Bitmap bitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, false);
        // The source is recycled once the rotated copy exists, since only the copy is used
        // afterwards.
        scanBitmap.recycle();
        scanBitmap = bitmap;
        try {
            //获取系统时间
            Date date = new Date();
            // File names carry the current time in milliseconds: the full-size image is
            // IMG_<ms>.jpg and the downsampled one IMG_<ms>m.jpg. A write failure is printed and
            // ignored, so decoding still goes ahead.
            File myCaptureFile = new File(Environment.getExternalStorageDirectory()+String.format("/ScreenShot/IMG_%d.jpg",date.getTime()));
            try (FileOutputStream fos = new FileOutputStream(myCaptureFile)) {
                //压缩bitmap到输出流中
                scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
            // The full-size bitmap is not needed after saving; scanBitmap is reassigned below.
            scanBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }

        options.inJustDecodeBounds = false;
        // An outHeight of 1000 gives a sample size of 2, and any height under 400 gives 1.
        int ratio = (int) (options.outHeight/(float)400);
        if (ratio<=0) ratio=1;
        options.inSampleSize = ratio;
        scanBitmap = BitmapFactory.decodeByteArray(img,0,img.length,options);
        Bitmap rotatedBitmap = Bitmap.createBitmap(scanBitmap, 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight(), matrix, false);
        scanBitmap.recycle();
        scanBitmap = rotatedBitmap;
        try {
            //获取系统时间
            Date date = new Date();
            File myCaptureFile = new File(Environment.getExternalStorageDirectory()+String.format("/ScreenShot/IMG_%dm.jpg",date.getTime()));
            try (FileOutputStream fos = new FileOutputStream(myCaptureFile)) {
                //压缩bitmap到输出流中
                scanBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is assigned last; run returns early while it or scanBitmap is null.
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        if (scanBitmap==null) return;
        if (listener==null) return;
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
            // decodeWithState throws when no code is found; the catch leaves rawResult null, so
            // onScanFailed is called.
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(scanBitmap))));
            Log.i("解析结果", rawResult.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rawResult!=null) {
            listener.onScanSuccess(rawResult.getText());
        } else {
            listener.onScanFailed();
        }

    }
}
