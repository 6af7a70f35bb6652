package com.welmenex.irib.player.context;

import android.view.MotionEvent;

/**
 * What the player's gestures control: a horizontal seek, and a vertical adjustment of the
 * brightness (side 1, the left half) or of the sound volume (any other side).
 */
public interface VideoControl {

    /**
     * x is the horizontal distance of the gesture; positive is forward.
     */
    void onHorizontalSeek(MotionEvent e, float x);

    /**
     * y is the vertical distance moved, in pixels, positive upwards.
     */
    void onVerticalAdjust(MotionEvent e, float y, int side);
}
