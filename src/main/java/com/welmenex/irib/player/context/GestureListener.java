/*
 * A GestureDetector listener that takes only gestures that are clearly vertical drags or clearly
 * horizontal flings and passes them to the VideoControl given at construction, with the raw event
 * and the distance. getScale gives callers the screen height for turning a drag into a fraction.
 */
package com.welmenex.irib.player.context;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the player's gestures into VideoControl calls: a horizontal fling seeks, and a vertical
 * drag adjusts the brightness on the left half of the screen and the volume on the right half.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final Context context;
    private final VideoControl control;

    public GestureListener(Context context, VideoControl control) {
        this.context = context;
        this.control = control;
    }

    /**
     * The pixels of a drag over the whole screen height, so that distance / scale is the share of
     * the full range.
     */
    public static float getScale(Context context) {
        // Math.max keeps the divisor at least 1; on a 1920-pixel-high screen a 480-pixel drag
        // gives 0.25.
        return Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Taking the down event lets the detector follow the rest of the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A missing start event or a mostly sideways drag is declined; an equal move is declined
        // here and by onFling.
        if (e1 == null || Math.abs(distanceY) <= Math.abs(distanceX)) return false;
        // The side comes from where the drag began: 1 for the left half, 2 for the right; at width
        // 1080, x 539 gives 1 and x 540 gives 2.
        int half = context.getResources().getDisplayMetrics().widthPixels / 2;
        // distanceY is the last position minus the new one, so a drag upwards is positive.
        control.onVerticalAdjust(e2, distanceY, e1.getX() < half ? 1 : 2);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
        // The seek amount is the horizontal distance of the whole fling in pixels, negative for a
        // fling to the left.
        control.onHorizontalSeek(e2, e2.getX() - e1.getX());
        return true;
    }
}
