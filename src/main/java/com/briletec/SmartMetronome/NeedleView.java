/*
 * Draws the tuner needle as a rounded bar that fills the view. Callers only change its colour, and
 * setColor redraws at once.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * チューナーの針。ビューいっぱいに角丸の棒を描く（回転は TunerFragment が行う）。
 */
public class NeedleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NeedleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the width makes both ends of a tall, thin view fully rounded.
        float radius = getWidth() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, mPaint);
    }
}
