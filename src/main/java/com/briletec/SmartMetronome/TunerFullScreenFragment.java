/*
 * Runs a full-screen tuner and reference-tone player inside a fragment. A background thread reads
 * the microphone as 16-bit mono at 44.1 kHz and scales each block to floats. It passes each block
 * to a PitchDetector and stores the results in a small ring buffer. Every 50 ms a main-thread
 * runnable averages that ring and snaps the average to an 88-entry equal-tempered table built from
 * the base frequency. It then drives the arc needle, the note label and the chevron colors. The
 * speaker button stops tuning and plays a sine tone that the chevrons move by semitones, and
 * host-set tempo, theme and needle values are cached until the view exists.
 */
package com.briletec.SmartMetronome;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

/**
 * Full-screen tuner overlay.
 */
public class TunerFullScreenFragment extends Fragment {

    private static final int SAMPLING_RATE = 44100;
    private static final int BASEFREQ_DEFAULT = 440;
    /**
     * Bounds of the base-frequency picker, in Hz.
     */
    private static final int BASEFREQ_MIN = 410;
    private static final int BASEFREQ_MAX = 450;
    /**
     * Only the first three slots of mPitchTable are used: the write index wraps at this value, so
     * the display averages the three most recent detections.
     */
    private static final int PITCH_TABLE_MAX = 3;
    /**
     * Position is measured in units of 50 cents, so 0.17 means about 8.5 cents either side of the
     * note still counts as in tune.
     */
    private static final float IN_TUNE_THRESHOLD = 0.17f;

    /**
     * Index 0 is A because mFreqTable puts the base frequency at index 48, a multiple of 12, so an
     * index mod 12 gives the note name.
     */
    private static final List<String> NOTE_NAMES = Arrays.asList(
            "A", "B♭", "B", "C", "C#", "D", "E♭", "E", "F", "F#", "G", "G#"
    );

    /**
     * Chevron fills: yellow marks the side the pitch is off toward, and green on both means in
     * tune.
     */
    private static final int COLOR_YELLOW = Color.argb(229, 255, 194, 0);
    private static final int COLOR_GREEN = Color.argb(229, 76, 175, 80);

    // Views hosted in fragment_tuner_full.xml
    private TunerArcView mArcView;
    private TextView mNoteLabel;
    private ChevronView mChevronLeft;
    private ChevronView mChevronRight;
    private ImageButton mCloseBtn;
    private ImageButton mShrinkBtn;
    private ImageButton mSpeakerBtn;
    private TextView mBaseFreqLabel;
    private NumberPicker mBaseFreqPicker;
    private View mMetroCard;
    private ImageButton mTempoDownBtn;
    private ImageButton mTempoUpBtn;
    private TextView mTempoLabel;
    private TextView mMetronomeStartBtn;

    // Tuner state
    private volatile boolean mTuning = false;
    /**
     * Written by each recorder thread when it starts; a thread keeps reading only while this still
     * holds its own recorder, so a newer start makes an older thread quit.
     */
    private volatile AudioRecord mAudioRecord;
    private PitchDetector mPitchDetector;
    /**
     * Written by the recorder thread and read by updateDisplay on the main thread, with no locking
     * between them.
     */
    private final float[] mPitchTable = new float[100];
    private int mPitchTableCounter = 0;
    /**
     * One frequency per piano key. At base 440, index 0 is 27.5 Hz (A0), index 48 is 440 Hz and
     * index 87 is about 4186 Hz (C8).
     */
    private final float[] mFreqTable = new float[88];
    private int mBaseFreq;
    /**
     * Zero means nothing has been detected yet, and updateDisplay treats that as infinitely old.
     */
    private long mLastPitchTimeMs = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mUpdateRunnable;

    // Reference note state
    private boolean mIsPlayingReference = false;
    private SineWavePlayer mSineWavePlayer;
    /**
     * Semitones away from the base frequency in reference mode, kept within -12..12.
     */
    private int mReferenceOffset = 0;

    // Theme state
    private boolean mIsLightBackground = true;
    /**
     * TRANSPARENT means the host gave no tint, so applyThemeColors falls back to a default gray
     * chosen by mIsLightBackground.
     */
    private int mBgColor = Color.TRANSPARENT;
    private int mNeedleColor;
    {
        mNeedleColor = Color.argb(255, 212, 156, 43); // DEFAULT_NEEDLE
    }

    // Metronome co-host state
    private int mTempo = 60;
    private boolean mMetronomePlaying = false;

    // Callbacks
    public interface OnDismissListener { void onDismiss(); }
    public interface OnShrinkListener { void onShrink(); }
    public interface OnMetronomeActionListener {
        void onTempoDown();
        void onTempoUp();
        void onMetronomeStartStop();
    }
    public interface OnBaseFreqChangedListener { void onBaseFreqChanged(int newFreq); }

    /**
     * Every listener is optional; each click handler checks for null before calling it.
     */
    @Nullable private OnDismissListener mDismissListener;
    @Nullable private OnShrinkListener mShrinkListener;
    @Nullable private OnMetronomeActionListener mMetronomeActionListener;
    @Nullable private OnBaseFreqChangedListener mBaseFreqChangedListener;

    public void setOnDismissListener(@Nullable OnDismissListener l) { mDismissListener = l; }
    public void setOnShrinkListener(@Nullable OnShrinkListener l) { mShrinkListener = l; }
    public void setOnMetronomeActionListener(@Nullable OnMetronomeActionListener l) { mMetronomeActionListener = l; }
    public void setOnBaseFreqChangedListener(@Nullable OnBaseFreqChangedListener l) { mBaseFreqChangedListener = l; }

    public void setTempoDisplay(int bpm) {
        mTempo = bpm;
        if (mTempoLabel != null) mTempoLabel.setText(String.valueOf(bpm));
    }

    public void setMetronomePlaying(boolean playing) {
        mMetronomePlaying = playing;
        if (mMetronomeStartBtn != null) {
            mMetronomeStartBtn.setText(playing ? "STOP" : "START");
        }
    }

    /**
     * Apply the host theme. Applied immediately if the view exists,
     * otherwise on onViewCreated.
     */
    public void setThemeColor(int effectiveTint, boolean isLightBackground) {
        mBgColor = effectiveTint;
        mIsLightBackground = isLightBackground;
        if (getView() != null) applyThemeColors();
    }

    public void setNeedleColor(int needleColor) {
        mNeedleColor = needleColor;
        if (mArcView != null) mArcView.setNeedleColor(needleColor);
    }

    // === Lifecycle ===

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuner_full, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init views
        mArcView = view.findViewById(R.id.tunerArcView);
        mNoteLabel = view.findViewById(R.id.textNoteNameFull);
        mChevronLeft = view.findViewById(R.id.chevronLeft);
        mChevronRight = view.findViewById(R.id.chevronRight);
        mCloseBtn = view.findViewById(R.id.btnTunerClose);
        mShrinkBtn = view.findViewById(R.id.btnTunerShrink);
        mTempoDownBtn = view.findViewById(R.id.btnTunerTempoDown);
        mTempoUpBtn = view.findViewById(R.id.btnTunerTempoUp);
        mTempoLabel = view.findViewById(R.id.textTunerTempo);
        mMetronomeStartBtn = view.findViewById(R.id.btnTunerMetronomeStart);
        mSpeakerBtn = view.findViewById(R.id.btnSpeakerRef);
        mBaseFreqLabel = view.findViewById(R.id.labelBaseFreqFull);
        mBaseFreqPicker = view.findViewById(R.id.pickerBaseFreqFull);
        mMetroCard = view.findViewById(R.id.linearTunerMetronome);

        // Chevrons (mirror — left points right)
        mChevronLeft.setPointsRight(true);
        mChevronRight.setPointsRight(false);
        mChevronLeft.setOnClickListener(v -> leftArrowTapped());
        mChevronRight.setOnClickListener(v -> rightArrowTapped());
        mChevronLeft.setEnabled(false);
        mChevronRight.setEnabled(false);

        // Base frequency picker
        SharedPreferences prefs = requireContext().getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        mBaseFreq = prefs.getInt("basefreq", BASEFREQ_DEFAULT);
        // The table must exist before the first display update tries to snap a pitch to it.
        makeFreqTable();
        mBaseFreqPicker.setMinValue(BASEFREQ_MIN);
        mBaseFreqPicker.setMaxValue(BASEFREQ_MAX);
        mBaseFreqPicker.setValue(mBaseFreq);
        mBaseFreqPicker.setWrapSelectorWheel(false);
        // On each change the table is rebuilt, the value is saved and the host is notified, in
        // that order.
        mBaseFreqPicker.setOnValueChangedListener((p, oldVal, newVal) -> {
            mBaseFreq = newVal;
            makeFreqTable();
            prefs.edit().putInt("basefreq", mBaseFreq).apply();
            if (mBaseFreqChangedListener != null) {
                mBaseFreqChangedListener.onBaseFreqChanged(mBaseFreq);
            }
            // Reset label to A and update pitch if playing reference note
            if (mIsPlayingReference && mSineWavePlayer != null) {
                mReferenceOffset = 0;
                mNoteLabel.setText(NOTE_NAMES.get(0));
                mSineWavePlayer.setFrequency(mBaseFreq);
            }
        });

        // NumberPicker number color
        applyPickerColor();

        // Header buttons
        mCloseBtn.setOnClickListener(v -> closeTapped());
        mShrinkBtn.setOnClickListener(v -> shrinkTapped());
        mSpeakerBtn.setOnClickListener(v -> speakerTapped());

        // Metronome co-hosted controls
        mMetronomeStartBtn.setOnClickListener(v -> {
            if (mMetronomeActionListener != null) mMetronomeActionListener.onMetronomeStartStop();
        });
        mTempoUpBtn.setOnClickListener(v -> {
            if (mMetronomeActionListener != null) mMetronomeActionListener.onTempoUp();
        });
        mTempoDownBtn.setOnClickListener(v -> {
            if (mMetronomeActionListener != null) mMetronomeActionListener.onTempoDown();
        });
        // Replays values the host may have set before the view was inflated.
        setTempoDisplay(mTempo);
        setMetronomePlaying(mMetronomePlaying);

        applyThemeColors();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only resume tuning if not playing reference tone.
        if (!mIsPlayingReference) startTuning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopTuning only clears the flag; the recorder thread stops and releases its own recorder
        // at its next loop check.
        stopTuning();
        // Passing false keeps a pause from restarting tuning.
        if (mIsPlayingReference) stopReferenceNoteInternal(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTuning();
        if (mIsPlayingReference) stopReferenceNoteInternal(false);
    }

    // === Theme ===

    private void applyThemeColors() {
        if (getView() == null) return;
        // For example, with no tint on a light theme the background is #F2F2F2.
        int bgColor = (mBgColor != Color.TRANSPARENT)
                ? mBgColor
                : Color.parseColor(mIsLightBackground ? "#F2F2F2" : "#222222");
        getView().setBackgroundColor(bgColor);

        // Pick text colors from the background luminance.
        final double LIGHTNESS_THRESHOLD = 0.46;
        // #F2F2F2 has a luminance of about 0.89 and gets dark text, while #222222 is about 0.016
        // and gets white text.
        boolean lightBg = androidx.core.graphics.ColorUtils.calculateLuminance(bgColor) > LIGHTNESS_THRESHOLD;
        int textColor = Color.parseColor(lightBg ? "#262626" : "#FFFFFF");
        int roundEdgeColor = lightBg ? Color.argb(255, 89, 89, 89) : Color.argb(153, 255, 255, 255);
        int subTextColor = lightBg
                ? Color.argb(204, 64, 64, 64)   // 80% opacity mid gray
                : Color.argb(191, 255, 255, 255); // 75% opacity white

        mNoteLabel.setTextColor(textColor);
        mBaseFreqLabel.setTextColor(subTextColor);
        mCloseBtn.setColorFilter(subTextColor);
        mCloseBtn.setAlpha(1.0f);
        mShrinkBtn.setColorFilter(subTextColor);
        mSpeakerBtn.setColorFilter(subTextColor);

        if (mMetroCard != null) {
            float density = getResources().getDisplayMetrics().density;
            mMetroCard.setElevation(3f * density);
            android.graphics.drawable.Drawable bg = mMetroCard.getBackground();
            if (bg instanceof android.graphics.drawable.GradientDrawable) {
                // mutate() gives this view its own drawable state, so recoloring does not change
                // other views that share the same background resource.
                android.graphics.drawable.GradientDrawable gd = (android.graphics.drawable.GradientDrawable) bg.mutate();
                gd.setColor(bgColor);
                mMetroCard.setBackground(gd);
            }
        }
        if (mTempoLabel != null) mTempoLabel.setTextColor(textColor);

        // The stroke is 1.2 dp rounded up; at a density of 2.625 that is 3.15, so 4 px.
        final int strokePx = (int) Math.ceil(getResources().getDisplayMetrics().density * 1.2f);
        applyRoundButtonColors(mTempoDownBtn, textColor, roundEdgeColor, strokePx);
        applyRoundButtonColors(mTempoUpBtn, textColor, roundEdgeColor, strokePx);
        if (mMetronomeStartBtn != null) {
            mMetronomeStartBtn.setTextColor(textColor);
            android.graphics.drawable.Drawable bg = mMetronomeStartBtn.getBackground();
            if (bg instanceof android.graphics.drawable.GradientDrawable) {
                android.graphics.drawable.GradientDrawable gd = (android.graphics.drawable.GradientDrawable) bg.mutate();
                gd.setStroke(strokePx, roundEdgeColor);
                mMetronomeStartBtn.setBackground(gd);
            }
        }

        if (mArcView != null) {
            // Dark mode on the arc follows the luminance test, not mIsLightBackground.
            mArcView.setDarkMode(!lightBg);
            mArcView.setNeedleColor(mNeedleColor);
        }

        applyPickerColor();
    }

    /**
     * Tints the icon, and draws the outline only when the background is a GradientDrawable; any
     * other background keeps its own look.
     */
    private void applyRoundButtonColors(ImageButton btn, int color,
                                        int strokeColor, int strokePx) {
        if (btn == null) return;
        btn.setColorFilter(color);
        android.graphics.drawable.Drawable bg = btn.getBackground();
        if (bg instanceof android.graphics.drawable.GradientDrawable) {
            android.graphics.drawable.GradientDrawable gd =
                    (android.graphics.drawable.GradientDrawable) bg.mutate();
            gd.setStroke(strokePx, strokeColor);
            btn.setBackground(gd);
        }
    }

    @SuppressWarnings("deprecation")
    private void applyPickerColor() {
        if (mBaseFreqPicker == null) return;
        // Picker text follows mIsLightBackground, not the luminance test in applyThemeColors, so a
        // custom tint does not change it.
        boolean lightBg = mIsLightBackground;
        int color = Color.parseColor(lightBg ? "#262626" : "#FFFFFF");
        if (Build.VERSION.SDK_INT >= 29) {
            // The following method is only available with API >= 29.
            try { mBaseFreqPicker.setTextColor(color); }
            catch (Throwable ignored) { }
        }
        // Also recolors the picker's inner EditText, which shows the selected value as text.
        for (int i = 0; i < mBaseFreqPicker.getChildCount(); i++) {
            View child = mBaseFreqPicker.getChildAt(i);
            if (child instanceof android.widget.EditText) {
                ((android.widget.EditText) child).setTextColor(color);
            }
        }
        // Reads the private wheel Paint by reflection and tries each field name in turn. A missing
        // name is skipped, but any other failure ends the loop through the outer catch.
        try {
            String[] fieldNames = new String[] { "mSelectorWheelPaint", "mSelectorPaint" };
            for (String name : fieldNames) {
                try {
                    java.lang.reflect.Field f = android.widget.NumberPicker.class.getDeclaredField(name);
                    f.setAccessible(true);
                    Object val = f.get(mBaseFreqPicker);
                    if (val instanceof android.graphics.Paint) {
                        ((android.graphics.Paint) val).setColor(color);
                    }
                } catch (NoSuchFieldException ignored) { }
            }
        } catch (Throwable ignored) { }
        // Forces the wheel to redraw with the new paint color.
        mBaseFreqPicker.invalidate();
    }

    // === Actions ===

    private void closeTapped() {
        stopReferenceNoteInternal(true);
        stopTuning();
        // The host is told only after audio has been stopped.
        if (mDismissListener != null) mDismissListener.onDismiss();
    }

    private void shrinkTapped() {
        stopReferenceNoteInternal(false);
        stopTuning();
        if (mShrinkListener != null) mShrinkListener.onShrink();
    }

    // === Audio / tuning engine ===

    private void makeFreqTable() {
        for (int i = 0; i < 88; ++i) {
            // Equal temperament: index 48 is the base frequency, and each step is a factor of
            // 2^(1/12). With base 440, i = 49 gives about 466.16 Hz.
            mFreqTable[i] = mBaseFreq * (float) Math.pow(2, (i - 48) / 12.);
        }
    }

    private void startTuning() {
        // In screenshot mode the microphone is never opened.
        if (GlobalManager.SCREENSHOT_MODE) return;
        // A second call while a session is running does nothing.
        if (mTuning) return;
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;

        // Each session gets a new detector.
        mPitchDetector = new PitchDetector();
        mTuning = true;

        new Thread(() -> {
            // Raises the reader thread to audio priority so reads keep up with the recorder.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int minBufSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Each thread reads, stops and releases its own recorder, and ends once a later start
            // has put its own in the field.
            AudioRecord audioRecord;
            try {
                audioRecord = mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize);
                audioRecord.startRecording();
            } catch (Exception e) {
                // Clearing the flag here also stops the display runnable from rescheduling after
                // its next tick.
                mTuning = false;
                return;
            }

            // Each detect call sees at most 1024 samples, about 23 ms at 44.1 kHz, or fewer if the
            // minimum buffer is smaller.
            int readSize = Math.min(1024, minBufSize);
            short[] shortBuf = new short[readSize];
            float[] floatBuf = new float[readSize];

            // Ends when stopTuning clears the flag or a later startTuning replaces the shared
            // recorder.
            while (mTuning && mAudioRecord == audioRecord) {
                int read = audioRecord.read(shortBuf, 0, readSize);
                // Zero and negative results (AudioRecord error codes) are skipped.
                if (read <= 0) continue;
                // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 32767 becomes about
                // 0.99997.
                for (int i = 0; i < read; i++) floatBuf[i] = shortBuf[i] / 32768f;
                double freq = mPitchDetector.detect(floatBuf);
                // Results of 20 Hz or below are dropped, so they never reach the ring or refresh
                // the timestamp.
                if (freq > 20) {
                    mPitchTable[mPitchTableCounter] = (float) freq;
                    // The write index cycles 0, 1, 2, 0 and overwrites the oldest of the three
                    // slots.
                    mPitchTableCounter = (mPitchTableCounter + 1) % PITCH_TABLE_MAX;
                    mLastPitchTimeMs = System.currentTimeMillis();
                }
            }
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception ignored) { }
            // The field is cleared only if no newer session has replaced it.
            if (mAudioRecord == audioRecord) mAudioRecord = null;
        }).start();

        // Reschedules itself every 50 ms, about 20 updates a second, until mTuning turns false.
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updateDisplay();
                if (mTuning) mHandler.postDelayed(this, 50);
            }
        };
        mHandler.postDelayed(mUpdateRunnable, 50);
    }

    private void stopTuning() {
        if (!mTuning) return;
        mTuning = false;
        if (mUpdateRunnable != null) {
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdateRunnable = null;
        }
    }

    private void updateDisplay() {
        if (mArcView == null) return;
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE makes "never detected" fall into the reset branch below.
        long elapsedSinceDetection = mLastPitchTimeMs > 0 ? (now - mLastPitchTimeMs) : Long.MAX_VALUE;
        // After 4 s with no detection the needle centers and the label shows "--".
        if (elapsedSinceDetection > 4000) {
            mArcView.setNeedlePosition(0f);
            mNoteLabel.setText("--");
            resetArrowsToGray();
            return;
        }
        // Between 0.5 s and 4 s since the last detection the last reading stays on screen
        // unchanged.
        if (elapsedSinceDetection > 500) return;

        float detectedFreq;
        float sum = 0f;
        // A plain mean of the three slots; a slot that was never written still holds 0 and pulls
        // the mean down.
        for (int i = 0; i < PITCH_TABLE_MAX; i++) sum += mPitchTable[i];
        detectedFreq = sum / PITCH_TABLE_MAX;

        if (detectedFreq < 20f) return;

        int freqTableIndex = 0;
        while (freqTableIndex < 87 && detectedFreq > mFreqTable[freqTableIndex]) freqTableIndex++;
        // Steps back if the lower neighbor is closer in Hz. With base 440 and 450 Hz detected, the
        // scan stops at 466.16; 16.16 is more than 10, so the index drops to 48 (A).
        if (freqTableIndex > 0 &&
                ((mFreqTable[freqTableIndex] - detectedFreq) > (detectedFreq - mFreqTable[freqTableIndex - 1]))) {
            freqTableIndex--;
        }

        double fractionalStep = Math.log(detectedFreq / mFreqTable[freqTableIndex]) / Math.log(2.0);
        // Continuing the example: 1200 × log2(450/440) is about 38.9 cents, so the position is
        // about 0.78 and the right chevron turns yellow.
        double cents = fractionalStep * 1200.0;
        float position = (float) cents / 50f;
        // Clamped to the arc's range; anything beyond ±50 cents pins the needle at the end.
        position = Math.max(-1f, Math.min(1f, position));

        // Index 48 is A, so the index mod 12 lines up with NOTE_NAMES.
        int noteIndex = freqTableIndex % 12;

        mArcView.setNeedlePosition(position);
        mNoteLabel.setText(NOTE_NAMES.get(noteIndex));
        updateArrowsForPosition(position);
    }

    // === Arrow color ===

    private int idleArrowColor() {
        // Gray for chevrons that are not lit: darker and fainter on a light theme, white and
        // stronger on a dark one.
        int base = mIsLightBackground ? 77 : 255;
        int alpha = mIsLightBackground ? 115 : 204;
        return Color.argb(alpha, base, base, base);
    }

    private void updateArrowsForPosition(float position) {
        if (mChevronLeft == null || mChevronRight == null) return;
        // A negative position means the pitch is below the nearest note, so only the left chevron
        // is highlighted.
        if (position < -IN_TUNE_THRESHOLD) {
            mChevronLeft.setFillColor(COLOR_YELLOW);
            mChevronRight.setFillColor(idleArrowColor());
        } else if (position > IN_TUNE_THRESHOLD) {
            mChevronLeft.setFillColor(idleArrowColor());
            mChevronRight.setFillColor(COLOR_YELLOW);
        } else {
            mChevronLeft.setFillColor(COLOR_GREEN);
            mChevronRight.setFillColor(COLOR_GREEN);
        }
    }

    private void resetArrowsToGray() {
        if (mChevronLeft != null) mChevronLeft.setFillColor(idleArrowColor());
        if (mChevronRight != null) mChevronRight.setFillColor(idleArrowColor());
    }

    private void setArrowsActiveColor() {
        if (mChevronLeft == null) return;
        // Reference mode lights both chevrons evenly, since they act as buttons there.
        int color = mIsLightBackground ? Color.argb(204, 51, 51, 51) : Color.argb(216, 242, 242, 242);
        mChevronLeft.setFillColor(color);
        mChevronRight.setFillColor(color);
    }

    // === Reference note ===

    private void speakerTapped() {
        if (mIsPlayingReference) {
            stopReferenceNoteInternal(true);
        } else {
            startReferenceNote();
        }
    }

    private void startReferenceNote() {
        // Tuning stays off while the tone plays; onResume also skips tuning in this mode.
        stopTuning();
        mIsPlayingReference = true;
        mReferenceOffset = 0;

        if (mArcView != null) mArcView.setNeedlePosition(0f);
        mNoteLabel.setText(NOTE_NAMES.get(0));
        // Flips both chevrons horizontally for reference mode; stopReferenceNoteInternal sets
        // scaleX back to 1.
        mChevronLeft.setScaleX(-1f);
        mChevronRight.setScaleX(-1f);
        mChevronLeft.setEnabled(true);
        mChevronRight.setEnabled(true);
        setArrowsActiveColor();

        mSpeakerBtn.setImageResource(R.drawable.ic_speaker_high);

        // Created on demand and set to null on stop, so each reference session gets a fresh
        // player.
        if (mSineWavePlayer == null) mSineWavePlayer = new SineWavePlayer();
        mSineWavePlayer.setFrequency(mBaseFreq);
        mSineWavePlayer.start();
    }

    private void leftArrowTapped() {
        if (!mIsPlayingReference) return;
        // Offsets stop at one octave below the base; the right chevron stops at one octave above.
        if (mReferenceOffset > -12) {
            mReferenceOffset--;
            updateReferenceNote();
        }
    }

    private void rightArrowTapped() {
        if (!mIsPlayingReference) return;
        if (mReferenceOffset < 12) {
            mReferenceOffset++;
            updateReferenceNote();
        }
    }

    private void updateReferenceNote() {
        // The double modulo keeps negative offsets in range: -1 becomes 11 (G#), and the tone is
        // 440 × 2^(-1/12), about 415.3 Hz.
        int noteIndex = ((mReferenceOffset % 12) + 12) % 12;
        mNoteLabel.setText(NOTE_NAMES.get(noteIndex));
        if (mSineWavePlayer != null) {
            // For example, an offset of 3 gives 440 × 2^0.25, about 523.25 Hz, shown as C.
            float freq = (float) (mBaseFreq * Math.pow(2, mReferenceOffset / 12.0));
            mSineWavePlayer.setFrequency(freq);
        }
    }

    private void stopReferenceNoteInternal(boolean resumeTuning) {
        // Returns early when no tone is playing, so pause, destroy and the buttons can all call
        // this.
        if (!mIsPlayingReference) return;
        mIsPlayingReference = false;
        if (mSineWavePlayer != null) {
            mSineWavePlayer.stop();
            mSineWavePlayer = null;
        }
        mSpeakerBtn.setImageResource(R.drawable.ic_speaker_low);
        if (mNoteLabel != null) mNoteLabel.setText("--");
        if (mChevronLeft != null) {
            mChevronLeft.setScaleX(1f);
            mChevronRight.setScaleX(1f);
            mChevronLeft.setEnabled(false);
            mChevronRight.setEnabled(false);
            resetArrowsToGray();
        }
        // Only the close and speaker paths pass true; pause, destroy and shrink leave tuning off.
        if (resumeTuning) startTuning();
    }
}
