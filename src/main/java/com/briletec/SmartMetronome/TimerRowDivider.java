/*
 * Item decoration that draws a border-coloured line at the bottom edge of each visible child
 * except the last one. The theme colour is read on every draw, so a theme change takes effect on
 * the next redraw.
 */
package com.briletec.SmartMetronome;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A hairline under every timer row but the last.
 */
public class TimerRowDivider extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();

    TimerRowDivider(float density) {
        // The stroke is density pixels wide and never thinner than 1 px.
        mPaint.setStrokeWidth(Math.max(1, density));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        mPaint.setColor(ThemePalette.auxiliary(parent.getContext()).border);
        // Counts the attached children, so the line skipped is the last visible row.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding translationY keeps the line under its row while the row animates or is
            // dragged.
            float y = child.getBottom() + child.getTranslationY();
            c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, mPaint);
        }
    }
}
