/*
 * Draws a filled triangle that spans the whole view and points left or right. setPointsRight and
 * setFillColor change the state and call invalidate, so onDraw repaints with it.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 全画面チューナーの左右の矢印（塗りつぶしの三角形）。
 */
public class ChevronView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mPointsRight;

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public void setPointsRight(boolean pointsRight) {
        mPointsRight = pointsRight;
        invalidate();
    }

    public void setFillColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // For a right-pointing arrow the flat side is at x=0 and the tip at x=w, at mid-height;
        // for example w=40 and h=60 give the corners (0,0), (40,30) and (0,60).
        float tip = mPointsRight ? w : 0, base = mPointsRight ? 0 : w;
        // The path object is reused on every draw, so it is reset first; otherwise each new
        // triangle would be added to the old ones.
        mPath.reset();
        mPath.moveTo(base, 0);
        mPath.lineTo(tip, h / 2);
        mPath.lineTo(base, h);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
