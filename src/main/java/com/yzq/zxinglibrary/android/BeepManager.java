/*
 * Gives feedback for a decoded code: a tone on the music stream when playBeep is set and a
 * vibration when shake is set, with each flag checked on every call.
 */
package com.yzq.zxinglibrary.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.yzq.zxinglibrary.bean.ZxingConfig;

/**
 * A beep and a short vibration for a decoded code, as the config allows.
 */
public final class BeepManager {
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Context context;
    private final ZxingConfig config;
    private ToneGenerator tone;

    public BeepManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public void playBeepSoundAndVibrate() {
        if (config.playBeep) {
            // Created on the first beep and reused, so a config with playBeep off never allocates
            // one.
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
        if (config.shake) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }

    public void close() {
        if (tone != null) {
            tone.release();
            // Cleared after release, so a later beep builds a fresh generator instead of using the
            // released one.
            tone = null;
        }
    }
}
