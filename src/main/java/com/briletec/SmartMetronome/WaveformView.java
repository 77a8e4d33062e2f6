/*
 * Draws one bar per peak value, spread evenly across the width, and colours the bars to the left
 * of the progress point as played. It then draws beat markers at frame numbers scaled by the
 * recording's total frame count. The data setters redraw the view. setTotalDuration and
 * setSampleRate don't redraw, so they should be called before a setter that does.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 録音の波形。1 ピクセルごとのピーク（0〜1）を棒で描き、再生済みの部分と拍のマーカーを色分けする。
 */
public class WaveformView extends View {

    private final Paint mPlayedPaint = new Paint();
    private final Paint mUnplayedPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();
    private List<Float> mSampleData;
    private List<Long> mBeatMarkerFrames = new ArrayList<>();
    /**
     * Fraction of the width already played, from 0 to 1.
     */
    private float mProgress;
    private double mTotalDuration;
    /**
     * Total frames of the audio file; 0 means unknown.
     */
    private long mAudioFileFrames;
    /**
     * Used only when the frame count is unknown.
     */
    private int mSampleRate = 44100;

    public WaveformView(Context context) {
        super(context);
        mPlayedPaint.setColor(ThemePalette.ACCENT);
        mUnplayedPaint.setColor(Color.GRAY);
        mMarkerPaint.setColor(Color.rgb(40, 110, 200));
        mMarkerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setSampleData(List<Float> sampleData) {
        mSampleData = sampleData;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setTotalDuration(double totalDuration) {
        mTotalDuration = totalDuration;
    }

    public void setBeatMarkerFrames(List<Long> beatMarkerFrames) {
        mBeatMarkerFrames = beatMarkerFrames;
        invalidate();
    }

    public void setAudioFileFrames(long audioFileFrames) {
        mAudioFileFrames = audioFileFrames;
        invalidate();
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no peaks nothing is drawn, not even the markers.
        if (mSampleData == null || mSampleData.isEmpty()) return;
        float width = getWidth(), mid = getHeight() / 2f;
        // For example, 500 peaks on 1000 px give 2 px per bar, each drawn 1.6 px wide to leave a
        // gap.
        float barWidth = width / mSampleData.size();
        float playedX = mProgress * width;
        for (int i = 0; i < mSampleData.size(); i++) {
            float x = i * barWidth;
            // The half height is at least 1 px, so silence still shows as a line.
            float half = Math.max(1, mSampleData.get(i) * mid);
            // A bar counts as played when its left edge is before the progress point.
            canvas.drawRect(x, mid - half, x + Math.max(1, barWidth * 0.8f), mid + half, x < playedX ? mPlayedPaint : mUnplayedPaint);
        }
        // Markers are frame numbers, placed by the PCM length that the bars span.
        long frames = mAudioFileFrames > 0 ? mAudioFileFrames : (long) (mTotalDuration * mSampleRate);
        // frames is the file's frame count when set, otherwise duration times sample rate, for
        // example 2.5 s at 44100 Hz gives 110250; when neither is known the markers are skipped.
        if (frames <= 0) return;
        for (long frame : mBeatMarkerFrames) {
            // With 110250 frames on 1000 px, frame 55125 is drawn at x = 500.
            float x = frame * width / frames;
            canvas.drawLine(x, 0, x, getHeight(), mMarkerPaint);
        }
    }
}
