/*
 * Callbacks through which saved files, preview frames, encoded images and picture readiness reach
 * a client.
 */
package com.unity3d.extra;

public interface CameraCaptureListener {
    public void onFileReady(String path);
    public void onPreviewFrame(PreviewFrameData frame);
    public void onPreviewFrameString(String base64Img);
    public void onPictureFrameReady();
}
