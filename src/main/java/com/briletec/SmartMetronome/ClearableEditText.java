/*
 * A single-line text field that shows a clear icon at its end edge and empties its text when a
 * finger lifts over that icon. All other touches go to the normal text-editing handling.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Single-line text field with a clear button at its end; a tap on the button empties it.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context) {
        super(context);
        setSingleLine(true);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_button_clear, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The end drawable sits right of the text padding, so a touch past it hits the button.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingEnd()) {
            // Returning true consumes the release, so super.onTouchEvent never sees it and the
            // cursor does not move.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
