/*
 * Takes over a whole touch gesture at its start when its TempoTouchDelegate reports the touch
 * inside the delegate's expanded area, so the children never receive it.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * コントロール領域のコンテナ。TempoTouchDelegate の拡張タッチ領域への ACTION_DOWN を
 * onInterceptTouchEvent で横取りする。
 */
public class MainControlsLayout extends ConstraintLayout {
    public MainControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting only ACTION_DOWN hands the gesture to this view, and View.onTouchEvent
        // offers each event to the touch delegate first; other touches follow normal dispatch.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && getTouchDelegate() instanceof TempoTouchDelegate
                && ((TempoTouchDelegate) getTouchDelegate()).isExpandedTouch(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
