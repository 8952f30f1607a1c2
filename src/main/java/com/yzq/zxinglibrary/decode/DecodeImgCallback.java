package com.yzq.zxinglibrary.decode;

import com.google.zxing.Result;

/**
 * Outcome of decoding one image.
 */
public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);

    void onImageDecodeFailed();
}
