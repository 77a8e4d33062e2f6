/*
 * Custom view that draws a 100° arc, eleven ticks and a needle, all pivoting on the bottom centre
 * of the view. Callers set the arc colour through setDarkMode, and the needle's colour and
 * position through their setters; each setter calls invalidate so the next draw uses the new
 * value.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 全画面チューナーの目盛り（円弧）と針。針の位置は -1〜+1（±50 セント）。
 */
public class TunerArcView extends View {

    private static final float MAX_ANGLE = 50f; // 針の位置 ±1 に当たる角度

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 points straight up; ±1 reaches the arc ends.
     */
    private float mPosition;

    public TunerArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(2 * density);
        mNeedlePaint.setStrokeWidth(4 * density);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
        // The arc starts with the light-mode colour.
        setDarkMode(false);
    }

    public void setDarkMode(boolean dark) {
        // Alpha 153 of 255 draws the arc at 60% opacity.
        mArcPaint.setColor(dark ? Color.argb(153, 255, 255, 255) : Color.argb(153, 38, 38, 38));
        invalidate();
    }

    public void setNeedleColor(int color) {
        mNeedlePaint.setColor(color);
        invalidate();
    }

    public void setNeedlePosition(float position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc is centred on the bottom middle of the view, and the needle pivots there.
        float cx = getWidth() / 2f, cy = getHeight();
        // The radius is 90% of the smaller of half the width and the full height, so the arc fits
        // both ways.
        float radius = Math.min(cx, cy) * 0.9f;
        // Canvas angles run clockwise from 3 o'clock, so starting at -140° and sweeping 100° spans
        // 50° on each side of straight up.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90 - MAX_ANGLE, 2 * MAX_ANGLE, false, mArcPaint);
        // Ticks every 10 cents, the centre one twice as long.
        for (int i = -5; i <= 5; i++) {
            // i*10°, from -50° to +50°.
            double angle = Math.toRadians(i * MAX_ANGLE / 5);
            float inner = radius * (i == 0 ? 0.8f : 0.9f);
            canvas.drawLine(cx + inner * (float) Math.sin(angle), cy - inner * (float) Math.cos(angle),
                    cx + radius * (float) Math.sin(angle), cy - radius * (float) Math.cos(angle), mArcPaint);
        }
        // The position is scaled by MAX_ANGLE, so 0.5 puts the needle 25° right of vertical.
        double angle = Math.toRadians(mPosition * MAX_ANGLE);
        // x uses sin and y subtracts cos because canvas y grows downward and angle 0 points up.
        canvas.drawLine(cx, cy, cx + radius * (float) Math.sin(angle), cy - radius * (float) Math.cos(angle), mNeedlePaint);
    }
}
