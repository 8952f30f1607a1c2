package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Settings of the scan screen, passed to it as an Intent extra; the defaults apply without one.
 */
public class ZxingConfig implements Serializable {
    /** Beep when a code is decoded. */
    public boolean playBeep = true;
    /** Vibrate when a code is decoded. */
    public boolean shake = true;
    /** Colour of the scan box's border. */
    public int frameLineColor = 0xFF00E676;
}
