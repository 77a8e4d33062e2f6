/*
 * Draws the buckets from PracticeLog.buckets as bars scaled to the largest one, with numbers in a
 * 16 dp strip at the bottom. setBuckets replaces the data and the mode, then asks for a redraw.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Bar chart of the practice log: one bar per bucket, labelled with the day, or the month in year mode.
 */
public class PracticeLogChartView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<PracticeLog.Bucket> mBuckets = new ArrayList<>();
    private boolean mYearMode;

    public PracticeLogChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setBuckets(ArrayList<PracticeLog.Bucket> buckets, boolean yearMode) {
        mBuckets = buckets;
        mYearMode = yearMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float chartHeight = getHeight() - 16 * density;
        // Each bucket gets an equal share of the width; max(1, …) avoids dividing by zero when
        // there are no buckets.
        float slot = (float) getWidth() / Math.max(1, mBuckets.size());
        // A bar takes 60% of its slot but is never wider than 24 dp.
        float barWidth = Math.min(slot * 0.6f, 24 * density);
        // Starting at 1 keeps the ratio finite when every bucket is zero, so all bars then have
        // zero height.
        int max = 1;
        for (PracticeLog.Bucket bucket : mBuckets) {
            max = Math.max(max, bucket.seconds);
        }
        mPaint.setTextSize(10 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mBuckets.size(); i++) {
            PracticeLog.Bucket bucket = mBuckets.get(i);
            float center = i * slot + slot / 2;
            mPaint.setColor(ThemePalette.ACCENT);
            // The top is proportional: a bucket with half the largest time reaches half the chart
            // height.
            canvas.drawRect(center - barWidth / 2, chartHeight * (1 - (float) bucket.seconds / max), center + barWidth / 2, chartHeight, mPaint);
            // 月表示は日数が多いので 5 本おきにラベルを付ける
            if (mBuckets.size() <= 12 || i % 5 == 0) {
                mPaint.setColor(Color.DKGRAY);
                // Calendar months count from 0, hence the +1. Up to 12 buckets are all labelled,
                // while a 28 to 31 day month labels only days 1, 6, 11 and so on.
                int label = mYearMode ? bucket.date.get(Calendar.MONTH) + 1 : bucket.date.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(String.valueOf(label), center, getHeight() - 4 * density, mPaint);
            }
        }
    }
}
