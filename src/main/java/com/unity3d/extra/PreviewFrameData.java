package com.unity3d.extra;

/**
 * One camera frame for the game, as encoded image bytes.
 */
public class PreviewFrameData {
    public final byte[] data;

    public PreviewFrameData(byte[] data) {
        this.data = data;
    }
}
