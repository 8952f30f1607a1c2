package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which the engine ships and this project cannot
 * have: a FrameLayout holding the SurfaceView that the game renders into.
 */
public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }
}
