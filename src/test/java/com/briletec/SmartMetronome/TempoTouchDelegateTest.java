/*
 * Checks that TempoTouchDelegate.install lets taps a little outside the minus and plus buttons
 * reach them, while a tap between the buttons reaches neither. The buttons sit in a
 * MainControlsLayout on a plain Activity and are placed by hand.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempoTouchDelegateTest {
    @Test
    public void tapBesideTempoButtonReachesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MainControlsLayout controls = new MainControlsLayout(activity, null);
        Button minus = new Button(activity);
        Button plus = new Button(activity);
        controls.addView(minus);
        controls.addView(plus);
        activity.setContentView(controls);
        shadowOf(Looper.getMainLooper()).idle();
        // The bounds are set by hand after the layout pass and before install, so install sees x
        // spans of 100–200 and 400–500.
        minus.layout(100, 100, 200, 200);
        plus.layout(400, 100, 500, 200);
        TempoTouchDelegate.install(minus, plus);
        int[] clicks = new int[2];
        minus.setOnClickListener(v -> clicks[0]++);
        plus.setOnClickListener(v -> clicks[1]++);

        float density = activity.getResources().getDisplayMetrics().density;
        // Taps land 8 dp left of minus and 8 dp right of plus, converted with the screen density.
        // x = 300 lies between the buttons and must reach neither, so each count is exactly 1.
        tap(controls, 100 - 8 * density, 150);
        tap(controls, 500 + 8 * density, 150);
        tap(controls, 300, 150);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);
    }

    /**
     * Sends a down, then an up 50 ms later, to the parent, so the layout and the delegate route
     * the touch rather than a button receiving it directly.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
