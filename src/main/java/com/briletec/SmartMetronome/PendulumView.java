/*
 * Rotates the view back and forth to ±30 degrees about its bottom centre, one side per swing call,
 * with an ease-in-ease-out curve that lasts one beat.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * The pendulum on the main screen: a rod turning about its lower end. swing() is called from the
 * audio thread, so the work is posted to the UI thread.
 */
public class PendulumView extends View {
    private static final float ANGLE = 30f;
    /**
     * Starts at 1, so the first swing flips it and turns the view to -30 degrees; each later call
     * switches sides.
     */
    private float mSide = 1f;

    public PendulumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Swings to the other side in durationMs, one beat. */
    public void swing(final int durationMs) {
        post(() -> {
            mSide = -mSide;
            // The pivot is set on every swing so that it follows the view's current size.
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight());
            // A new rotation replaces any that is still running, so a swing that comes early
            // starts from the current angle.
            animate().rotation(ANGLE * mSide).setDuration(durationMs)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        });
    }
}
