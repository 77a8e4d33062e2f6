/*
 * Flashes the view in a beat colour and fades it out after a fixed delay. setCount sets the colour
 * and full alpha, then schedules mFade, which sets alpha back to 0. setBeatColor changes the
 * colour used for every beat except the first.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The beat flash on the main screen. setCount() is called from the audio thread, so the work is
 * posted to the UI thread. Count 0 is the first beat of the bar; -1 (end of a program) shows
 * nothing.
 */
public class FlashView extends View {
    private static final int FLASH_MS = 150;
    private int mBeatColor = ThemePalette.ACCENT;
    private final Runnable mFade = () -> setAlpha(0f);

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0f);
    }

    void setBeatColor(int color) {
        mBeatColor = color;
    }

    public void setCount(final int count) {
        post(() -> {
            if (count < 0) return;
            // Count 0 always gets the accent colour, so the start of the bar stands out in any
            // theme.
            setBackgroundColor(count == 0 ? ThemePalette.ACCENT : mBeatColor);
            setAlpha(1f);
            // The pending fade is removed first, so a beat arriving within 150 ms restarts the
            // full flash time instead of being cut short by the earlier fade.
            removeCallbacks(mFade);
            postDelayed(mFade, FLASH_MS);
        });
    }
}
