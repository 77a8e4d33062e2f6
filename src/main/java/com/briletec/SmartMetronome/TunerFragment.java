/*
 * Runs a tuner screen that listens to the microphone, estimates pitch from short blocks of
 * samples, averages the latest estimates and shows the nearest note name and a swinging needle. It
 * can also play a reference sine tone, record the microphone to a WAV file in app storage, and
 * play that file back while analysing it with the same pitch pipeline. Each mode runs worker
 * threads that loop while a boolean field stays true, so stopping a mode means clearing its flag,
 * and some stop methods also join the thread before releasing audio objects. The modes share
 * mAudioRecord, mAudioTrack, mRecordingFreqTable and mFreqTable, which is why each button stops
 * the other modes before starting its own. The base frequency and note index are kept in the
 * "SaveData" preferences.
 */
package com.briletec.SmartMetronome;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Process;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// チューナー 開閉
public class TunerFragment extends Fragment {

    /**
     * Used for recording, tone playback and recorded playback alike, and also as the divisor that
     * turns the recorded sample count into seconds.
     */
    private static final int SAMPLING_RATE = 44100; // サンプリングレート（再生）
    /**
     * Samples per generated tone block, the upper limit on an analysis block, and the buffer size
     * in bytes passed to each AudioTrack.
     */
    private static final int PLAYING_BUFSIZE = 1024; // バッファサイズたち（再生）
    /**
     * Index range of the 88 entries built by makeFreqTable; index 48 is the base frequency itself,
     * because its exponent (48 - 48) / 12 is 0.
     */
    private static final int PLAYINGFREQ_INDEX_MAX = 87; // 音程数の最大値
    private static final int PLAYINGFREQ_INDEX_MIN = 0; // 音程数の最小値
    /**
     * Applied as the pickers' range; setBaseFreq also clamps the lower end itself.
     */
    private static final int BASEFREQ_MAX = 450; // 基準周波数の最大値
    private static final int BASEFREQ_MIN = 410; // 基準周波数の最小値
    /**
     * Twelve names starting at A, read with index % 12, so index 0 and index 48 give "A" and index
     * 51 gives "C".
     */
    private static final List<String> sNoteNames = Arrays.asList("A", "B\u266d", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#");

    /**
     * Set in onAttach and cleared in onDetach; the display loops test it for null so they stop
     * posting once the fragment is detached.
     */
    private MainActivity mActivity;
    private NeedleView mViewNeedle; // 針
    private TextView mTextViewNoteName, mTextViewBaseFreq; // 音名、基準周波数：文字列で保持
    /**
     * Only one of the two pickers is visible at a time, chosen by updateColor; both forward
     * changes to setBaseFreq.
     */
    private NumberPicker mPickerBaseFreqLight, mPickerBaseFreqDark; // 基準周波数表示用 ライトモード、ダークモード
    private ImageView mImgViewDivideMark; // 目盛り
    private ImageButton mImgBtnPlayTunner, mImgBtnMetronome, mImgBtnPrevNote, mImgBtnNextNote; // 音出しボタン、戻るボタン、前の音、次の音
    private View mViewDividerPickerBaseFreqTop, mViewDividerPickerBaseFreqBottom; // 基準周波数の上下のライン
    private ConstraintLayout mConstraintTuner; // 本体

    /**
     * Shared by tone playback and recorded playback; each start releases any earlier track before
     * creating a new one.
     */
    private AudioTrack mAudioTrack; // 再生部
    private Thread mStreamThread; // 再生スレッド
    /**
     * Read by the tone loop in mRunnable, so clearing it ends that thread after its current block.
     */
    private boolean mPlaying; // 音出し中フラグ
    /**
     * While true, the tone loop keeps rendering the previous pitch until its waveform crosses zero
     * going upward, and only then switches to the new pitch.
     */
    private boolean mChanging; // 音程切り替え中フラグ
    /**
     * The "prev" values are snapshots taken when a pitch change starts; the tone loop uses them to
     * finish the old waveform.
     */
    private int mBaseFreq, mPrevBaseFreq; // 基準周波数
    private int mPlayingIndex, mPrevPlayingIndex; // 再生中のサンプル番号
    private int mPlayingFreqIndex, mPrevPlayingFreqIndex; // 音程を半音ぶんの刻みで
    /**
     * Holds 88 frequencies derived from mBaseFreq and is replaced by a new list whenever the base
     * frequency changes.
     */
    private ArrayList<Double> mFreqTable; // インデックスから音程を求めるためのテーブル
    private ObjectAnimator mAnimation;
    /**
     * Computed once after the first layout; swing scales and clamps the needle to plus or minus
     * this angle, and it is 0 until then.
     */
    private float mMaxDegrees;

    private AudioRecord mAudioRecord; // 録音部

    /**
     * Read by both realtime threads, the sampling thread and the display thread, so one assignment
     * of false stops both.
     */
    private boolean mRealtimeRecording; // 録音中にするかフラグ
    private PitchDetector mPitchDetector;
    /**
     * Rolling window of recent pitch estimates, appended by the audio threads, trimmed to
     * mPitchTableMax entries and copied by getAverageFreq.
     */
    private ArrayList<Double> mRecordingFreqTable;
    /**
     * Set to 12 in onViewCreated; besides the window length it sets the refresh and animation
     * time, 12 / 20.0 * 1000 = 600 ms.
     */
    private int mPitchTableMax;

    /**
     * Loop flag of the WAV recorder thread; that thread also sets it to false itself when the time
     * or storage limit is reached.
     */
    private boolean mRecording;

    private boolean mPlayingRecorded;

    private Thread mPlayingRecordedThread; // 記録音再生スレッド

    /**
     * Read position, in samples, inside the decoded recording; it wraps back to the start so
     * playback repeats.
     */
    private int mCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        mActivity.setTunerFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to 440 for the base frequency and 48 for the note index when nothing has been
        // saved yet.
        mBaseFreq = mPrevBaseFreq = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getInt("basefreq", 440);
        mPitchTableMax = 12;
        mPlayingFreqIndex = mPrevPlayingFreqIndex = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getInt("playingfreqindex", 48);

        mRecordingFreqTable = new ArrayList<>();

        // Must run after mBaseFreq is loaded, because every table entry is scaled by it.
        makeFreqTable();

        RelativeLayout layout = mActivity.findViewById(R.id.relativeTuner);

        mConstraintTuner = mActivity.findViewById(R.id.constraintTuner);

        mImgBtnMetronome = mActivity.findViewById(R.id.imgBtnMetronome);
        mImgBtnPrevNote = mActivity.findViewById(R.id.imgBtnPrevNote);
        mImgBtnNextNote = mActivity.findViewById(R.id.imgBtnNextNote);
        mImgBtnPlayTunner = mActivity.findViewById(R.id.imgBtnPlayTunner);

        ImageButton imgBtnStopRecord = mActivity.findViewById(R.id.imgBtnStopRecord);
        ImageButton imgBtnPlayRecord = mActivity.findViewById(R.id.imgBtnPlayRecord);
        ImageButton imgBtnRecord = mActivity.findViewById(R.id.imgBtnRecord);

        mViewDividerPickerBaseFreqTop = mActivity.findViewById(R.id.viewDividerPickerBaseFreqTop);
        mViewDividerPickerBaseFreqBottom = mActivity.findViewById(R.id.viewDividerPickerBaseFreqBottom);

        mViewNeedle = mActivity.findViewById(R.id.viewNeedle);
        mTextViewNoteName = mActivity.findViewById(R.id.textViewNoteName);
        mTextViewBaseFreq = mActivity.findViewById(R.id.textViewBaseFreq);
        mPickerBaseFreqLight = mActivity.findViewById(R.id.pickerBaseFreqLight);
        mPickerBaseFreqDark = mActivity.findViewById(R.id.pickerBaseFreqDark);
        mImgViewDivideMark = mActivity.findViewById(R.id.imgViewDivideMark);

        // The range is set before setValue so the saved value is accepted within 410 to 450.
        mPickerBaseFreqLight.setMinValue(BASEFREQ_MIN);
        mPickerBaseFreqDark.setMinValue(BASEFREQ_MIN);
        mPickerBaseFreqLight.setMaxValue(BASEFREQ_MAX);
        mPickerBaseFreqDark.setMaxValue(BASEFREQ_MAX);
        mPickerBaseFreqLight.setValue(mBaseFreq);
        mPickerBaseFreqDark.setValue(mBaseFreq);
        mPickerBaseFreqLight.setWrapSelectorWheel(false);
        mPickerBaseFreqDark.setWrapSelectorWheel(false);

        // ナンバーピッカーのリスナー
        mPickerBaseFreqLight.setOnValueChangedListener((picker, oldVal, newVal) -> {
            setBaseFreq(newVal);
        });
        mPickerBaseFreqDark.setOnValueChangedListener((picker, oldVal, newVal) -> {
            setBaseFreq(newVal);
        });

        // メトロノームに戻るボタンのリスナー
        mImgBtnMetronome.setOnClickListener(v -> {
            closeFragment();
        });
        // 前の音、次の音ボタンのリスナー
        mImgBtnPrevNote.setOnClickListener(v -> {
            if (mChanging == false) {
                mPrevPlayingIndex = mPlayingIndex;
                mPrevPlayingFreqIndex = mPlayingFreqIndex;
                mPrevBaseFreq = mBaseFreq;
            }
            mChanging = true;
            // The new tone starts at sample 0, where sin(0) = 0, matching the upward zero crossing
            // where the old tone ends.
            mPlayingIndex = 0;
            mPlayingFreqIndex--;
            if (mPlayingFreqIndex < PLAYINGFREQ_INDEX_MIN) mPlayingFreqIndex = PLAYINGFREQ_INDEX_MIN;
            mTextViewNoteName.setText(getNoteName(mPlayingFreqIndex));
            // Only indexes above 35 are saved; for example, stepping down to 35 updates the
            // display but leaves the stored index unchanged.
            if (mPlayingFreqIndex > 35)
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("playingfreqindex", mPlayingFreqIndex).apply();
        });
        // Mirror of the previous-note listener, stepping up and clamping at 87.
        mImgBtnNextNote.setOnClickListener(v -> {
            if (mChanging == false) {
                mPrevPlayingIndex = mPlayingIndex;
                mPrevPlayingFreqIndex = mPlayingFreqIndex;
                mPrevBaseFreq = mBaseFreq;
            }
            mChanging = true;
            mPlayingIndex = 0;
            mPlayingFreqIndex++;
            if (mPlayingFreqIndex > PLAYINGFREQ_INDEX_MAX) mPlayingFreqIndex = PLAYINGFREQ_INDEX_MAX;
            mTextViewNoteName.setText(getNoteName(mPlayingFreqIndex));
            if (mPlayingFreqIndex > 35)
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("playingfreqindex", mPlayingFreqIndex).apply();
        });
        // Toggles the reference tone and is ignored while recording or playing a recording;
        // startPlay stops realtime listening itself, and stopping the tone resumes it.
        mImgBtnPlayTunner.setOnClickListener(v -> {
            if (mRecording || mPlayingRecorded) return;
            if (mPlaying == true) {
                // 音出し停止
                stopPlay();
                startRealtimeRecord();
            } else {
                // 音出し
                startPlay();
            }
        });
        // Does nothing unless recording or recorded playback is active; stopPlayRecorded joins the
        // playback thread before listening restarts.
        imgBtnStopRecord.setOnClickListener(v -> {
            if (mRecording == false && mPlayingRecorded == false) return;
            stopRecord();
            stopPlayRecorded();
            startRealtimeRecord();
        });
        // Requires an existing recorded.wav and stops every other mode before playback so only one
        // mode drives the shared audio objects.
        imgBtnPlayRecord.setOnClickListener(v -> {
            if (mRecording == true) return;
            File file = new File(mActivity.getFilesDir() + "/recorded.wav");
            if (!file.exists()) return;
            stopPlayRecorded();
            stopPlay();
            stopRealtimeRecord();
            stopRecord();
            startPlayRecorded();
        });
        // Stops all other modes, then starts a new recording that overwrites the same file.
        imgBtnRecord.setOnClickListener(v -> {
            if (mRecording) return;
            stopPlayRecorded();
            stopPlay();
            stopRealtimeRecord();
            stopRecord();
            startRecord();
        });

        // 8 dp converted to pixels, then added to the activity's top safe inset for the top
        // controls.
        int margin = (int) (8 * mActivity.getDensity());
        ((ConstraintLayout.LayoutParams) mImgBtnMetronome.getLayoutParams()).topMargin = mActivity.getSafeInsetTop() + margin;
        ((ConstraintLayout.LayoutParams) mPickerBaseFreqLight.getLayoutParams()).topMargin = mActivity.getSafeInsetTop() + margin;
        ((ConstraintLayout.LayoutParams) mPickerBaseFreqDark.getLayoutParams()).topMargin = mActivity.getSafeInsetTop() + margin;

        mActivity.applyBottomInset(mActivity.findViewById(R.id.constraintTuner));

        // Waits for the first layout so view sizes are known, and removes itself at once so this
        // runs only a single time.
        mImgViewDivideMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mImgViewDivideMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mViewNeedle.getLayoutParams();
                // Places the needle one third of the way down the scale image.
                layoutParams.topMargin = mImgViewDivideMark.getHeight() / 3;
                mViewNeedle.requestLayout();

                // Pivot at bottom centre, so setRotation swings the needle around its base.
                mViewNeedle.setPivotX(mViewNeedle.getWidth() / 2.0f);
                mViewNeedle.setPivotY(mViewNeedle.getHeight() * 1.0f);

                Point displaySize = new Point();
                mActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);
                // The limit angle is atan2(x, y) with x = half the display width plus half the
                // needle width and y = needle height minus half its width; for a 1080-pixel
                // display and a 40 by 600 needle, x = 560, y = 580 and the limit is about 44
                // degrees.
                int x = displaySize.x / 2 + mViewNeedle.getWidth() / 2;
                int y = (int) (mViewNeedle.getHeight() * 1.0f) - mViewNeedle.getWidth() / 2;
                mMaxDegrees = (float) Math.toDegrees(Math.atan2(x, y));
            }
        });

        // 下の余白調整
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // 購入していたら広告は表示されないので広告分のマージンは必要ない
        if (mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false) || GlobalManager.SCREENSHOT_MODE) {
            lp.bottomMargin = 36;
        } else {
            lp.bottomMargin = (int) (mActivity.getAdSize().getHeight() * mActivity.getDensity());
        }

        updateColor();
    }


    /**
     * Starts live pitch tracking with two threads. One reads float PCM blocks from the microphone,
     * scales each block so its peak is 1, runs PitchDetector on it and appends the result to
     * mRecordingFreqTable. The other wakes every 600 ms, averages the window, finds the nearest
     * note and posts the note name and needle angle to the UI thread. Both loops end when
     * stopRealtimeRecord clears the flag.
     */
    private void startRealtimeRecord() {
        mRealtimeRecording = true;

        // 録音スレッド作成
        int recBufsize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_FLOAT);
        if (mAudioRecord != null) mAudioRecord.release();
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_FLOAT, recBufsize);
        mAudioRecord.startRecording();
        // A finishing thread releases only its own recorder, never the one the next mode made.
        AudioRecord audioRecord = mAudioRecord;

        // A fresh detector for each session.
        mPitchDetector = new PitchDetector();

        // スレッドだけ動かす
        Thread recordThread = new Thread(() -> {
            android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Block length is the smaller of 1024 and the minimum buffer size.
            int bufSize = Math.min(PLAYING_BUFSIZE, recBufsize);
            float[] inputData = new float[bufSize];
            short[] playingData = new short[bufSize];
            while (mRealtimeRecording == true) {
                // READ_BLOCKING makes the call wait until the whole block is filled.
                audioRecord.read(inputData, 0, bufSize, AudioRecord.READ_BLOCKING);
                // 音量を調整する
                float max = 0;
                for (int i = 0; i < bufSize; i++) max = Math.max(Math.abs(inputData[i]), max);
                // ベクトル正規化
                if (max != 0 && max != 1.0f) {
                    max = 1.0f / max;
                    for (int i = 0; i < bufSize; i++) inputData[i] *= max;
                }
                // Entries may be null; getAverageFreq skips them.
                mRecordingFreqTable.add(mPitchDetector.detect(inputData));
                // Drops the oldest entries so that at most mPitchTableMax remain; with 13 entries,
                // idx is 1 and only the first is removed.
                if (mRecordingFreqTable.size() > mPitchTableMax) {
                    int idx = mRecordingFreqTable.size() - mPitchTableMax;
                    if (0 < idx) mRecordingFreqTable.subList(0, idx).clear();
                }
            }
            if (mAudioRecord == audioRecord) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mAudioRecord = null;
            }
        });

        recordThread.start();

        // Stops when the flag clears or the fragment detaches, because it posts through mActivity.
        Thread thread = new Thread(() -> {
            while (mRealtimeRecording == true && mActivity != null) {
                double averageFreq = getAverageFreq();
                int nearest = getClosestIndex(averageFreq);
                // getGap gives 1000 times the natural log of the ratio; 445 Hz against 440 gives
                // about 11.30, times 50 / 29.3 is about 19.28, which swing scales again by
                // mMaxDegrees / 40. With no estimates the average is 0, the nearest index is 0,
                // and the log is negative infinity, which swing clamps to the left limit.
                final double degree = getGap(averageFreq, nearest) * 50 / 29.3;
                mActivity.runOnUiThread(() -> {
                    mTextViewNoteName.setText(getNoteName(nearest));
                    swing(degree);
                });
                try {
                    // Sleeps 600 ms for a window of 12, with a floor of 1 ms.
                    Thread.sleep(Math.max(1, (long) (mPitchTableMax / 20.0 * 1000)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Only clears the flag; neither thread is joined, and the sampling thread releases its own
     * recorder after its current block.
     */
    private void stopRealtimeRecord() {
        mRealtimeRecording = false;
    }

    /**
     * Plays recorded.wav in a loop through a new AudioTrack and feeds each chunk to the same pitch
     * pipeline as live input. It walks the RIFF chunks to find "data", decodes 16-bit
     * little-endian samples, then starts a writer thread and a 600 ms display thread. The note
     * name is dimmed to alpha 0.4 while playback runs.
     */
    private void startPlayRecorded() {
        InputStream inputStream;
        try {
            // If the file cannot be opened, the method returns before the playing flag is set.
            inputStream = new FileInputStream(mActivity.getFilesDir() + "/recorded.wav");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mPlayingRecorded = true;
        mTextViewNoteName.setAlpha(0.4f);

        mPitchDetector = new PitchDetector();

        byte[] data;
        try {
            byte[] buf = new byte[4];
            // Reads the 4-byte RIFF id without checking it, then skips the 4-byte size and the
            // 4-byte form type, leaving the stream at the first chunk.
            if (inputStream.read(buf) < 0) return;
            inputStream.skip(8);
            int dataSize;
            // Each chunk is a 4-byte id, a 4-byte little-endian size and a body; bodies of chunks
            // other than "data" are skipped by their size.
            while (true) {
                if (inputStream.read(buf) < 0) {
                    data = null;
                    break;
                }
                if (buf[0] == 'd' && buf[1] == 'a' && buf[2] == 't' && buf[3] == 'a') {
                    inputStream.read(buf);
                    // Little-endian assembly of the size, so the bytes 0x10 0x27 0x00 0x00 give
                    // 10000.
                    dataSize = (0xff & buf[0]) | ((0xff & buf[1]) << 8) | ((0xff & buf[2]) << 16) | ((0xff & buf[3]) << 24);
                    data = new byte[dataSize];
                    inputStream.read(data);
                    break;
                }
                if (inputStream.read(buf) < 0) {
                    data = null;
                    break;
                }
                dataSize = (0xff & buf[0]) | ((0xff & buf[1]) << 8) | ((0xff & buf[2]) << 16) | ((0xff & buf[3]) << 24);
                // The mask turns the size into an unsigned 32-bit value so skip receives a
                // non-negative long.
                inputStream.skip(0xffffffffL & dataSize);
            }
            if (data == null) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on every path, including the early returns inside the try block.
            try { inputStream.close(); } catch (Exception ignored) { }
        }

        // Pairs of bytes become one sample each; the low byte is masked and the high byte keeps
        // its sign, so 0x00 0x80 gives -32768. An odd trailing byte is dropped.
        short[] shortData = new short[data.length / 2];
        for (int i = 0; i < shortData.length; i++)
            shortData[i] = (short) (((data[i * 2 + 1] << 8) | (data[i * 2] & 0xff)));

        // 再生ステートを準備する
        int minSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.release();
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, PLAYING_BUFSIZE, AudioTrack.MODE_STREAM);
        // Playback always starts from the first sample.
        mCount = 0;

        // スレッド作成 ここからマルチスレッドの動作
        mPlayingRecordedThread = new Thread(() -> {

            android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (mPlayingRecorded == true) {
                // Each pass handles up to min(1024, minSize) samples.
                int num = Math.min(PLAYING_BUFSIZE, minSize);
                int end = Math.min(mCount + num, shortData.length);
                if (end - mCount <= 0) continue;
                float[] inputData = new float[end - mCount];
                byte[] playingData = new byte[(end - mCount) * 2];
                for (int i = mCount; i < end; i++) {
                    // 音量を調整する
                    inputData[i - mCount] = (float) shortData[i] / Short.MIN_VALUE;
                    inputData[i - mCount] = Math.max(-1.0f, Math.min(inputData[i - mCount], 1.0f));
                    // The same samples are re-encoded little-endian for the byte-array write.
                    playingData[(i - mCount) * 2] = (byte) (shortData[i]);
                    playingData[(i - mCount) * 2 + 1] = (byte) (shortData[i] >> 8);
                }
                try {
                    // In streaming mode this write waits for room in the track's buffer, which
                    // paces the loop to playback speed.
                    mAudioTrack.write(playingData, 0, playingData.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Wraps the position so the recording loops; with 2500 samples and 1024-sample
                // chunks, the ends are 1024, 2048 and 2500, and 2500 % 2500 returns the position
                // to 0.
                mCount = end;
                if (mCount >= shortData.length)
                    mCount = mCount % shortData.length;

                // Same peak scaling as the live path before detection.
                float max = 0;
                for (int i = 0; i < inputData.length; i++) max = Math.max(Math.abs(inputData[i]), max);
                if (max != 0 && max != 1.0f) {
                    max = 1.0f / max;
                    for (int i = 0; i < inputData.length; i++) inputData[i] *= max;
                }
                mRecordingFreqTable.add(mPitchDetector.detect(inputData));
                if (mRecordingFreqTable.size() > mPitchTableMax) {
                    int idx = mRecordingFreqTable.size() - mPitchTableMax;
                    if (0 < idx) mRecordingFreqTable.subList(0, idx).clear();
                }
            }
        });
        mPlayingRecordedThread.start();
        mAudioTrack.play();

        // Same display loop as live listening, driven by the playback flag instead.
        Thread thread = new Thread(() -> {
            while (mPlayingRecorded == true && mActivity != null) {
                double averageFreq = getAverageFreq();
                int nearest = getClosestIndex(averageFreq);
                final double degree = getGap(averageFreq, nearest) * 50 / 29.3;
                mActivity.runOnUiThread(() -> {
                    mTextViewNoteName.setText(getNoteName(nearest));
                    swing(degree);
                });
                try {
                    Thread.sleep(Math.max(1, (long) (mPitchTableMax / 20.0 * 1000)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Clears the flag and restores the note name's opacity, then joins the writer thread and
     * releases the track. When no playback was started, the thread is null and only the opacity is
     * reset.
     */
    private void stopPlayRecorded() {
        mPlayingRecorded = false;
        mTextViewNoteName.setAlpha(1.0f);
        if (mPlayingRecordedThread != null) {
            try {
                mPlayingRecordedThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // The playback's own track is released once its last write is done.
            mPlayingRecordedThread = null;
            if (mAudioTrack != null) {
                mAudioTrack.flush();
                mAudioTrack.release();
            }
            mAudioTrack = null;
        }
    }

    /**
     * Records the microphone as 16-bit PCM into recorded.wav through MyWaveFile. It shows "R" and
     * centres the needle, then a thread appends each block until the flag is cleared, about 600
     * seconds have been stored, or fewer than 100 bytes of storage remain. That thread then
     * releases its own recorder and closes the file.
     */
    private void startRecord() {
        mRecording = true;
        mTextViewNoteName.setText("R");
        swing(0);
        // The same path that the playback and play-button code read.
        File file = new File(mActivity.getFilesDir() + "/recorded.wav");
        MyWaveFile myWaveFile = new MyWaveFile();
        myWaveFile.createFile(file.getPath());

        // 録音スレッド作成
        int bufsize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        if (mAudioRecord != null) mAudioRecord.release();
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufsize);
        mAudioRecord.startRecording();
        AudioRecord audioRecord = mAudioRecord;

        // スレッドだけ動かす
        Thread recordThread = new Thread(() -> {
            android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Block length is the smaller of 1024 and the minimum buffer size.
            int bufSize = Math.min(PLAYING_BUFSIZE, bufsize);
            short[] inputData = new short[bufSize];
            while (mRecording == true) {
                audioRecord.read(inputData, 0, bufSize);
                // 録音処理
                myWaveFile.addLittleEndianData(inputData);
                // Treats getDataSize as bytes of 16-bit mono samples: 52,920,000 / 2 / 44100 =
                // 600, which ends the loop.
                if ((myWaveFile.getDataSize() / 2) / SAMPLING_RATE >= 600) mRecording = false;
                // Free space is checked after each block; below 100 bytes the loop ends.
                StatFs stat = new StatFs(mActivity.getFilesDir().toString());
                long availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                if (availableBytes < 100) mRecording = false;
            }
            if (mAudioRecord == audioRecord) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mAudioRecord = null;
            }
            // The file is closed only after the loop ends and the recorder has been released.
            myWaveFile.close();
        });

        recordThread.start();
    }

    /**
     * Only clears the flag; the recorder thread finishes its current block and closes the file
     * itself.
     */
    private void stopRecord() {
        mRecording = false;
    }

    // 再生ボタン
    private void startPlay() {
        stopRealtimeRecord();

        ColorPattern colorPattern;
        // For pattern value 14, the index comes from the last entry in list order whose dateFrom
        // is not after now, or 0 when none qualifies.
        if (GlobalManager.sColorPattern == 14) {
            Date now = new Date();
            int idx = 0;

            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData data = GlobalManager.sSeasonDateDatas.get(i);

                if (now.compareTo(data.dateFrom) >= 0) idx = data.seasonColorPattern;
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(idx).colorPattern;
        } else
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);

        mImgBtnPlayTunner.setImageResource(colorPattern.darkText ? R.drawable.mute : R.drawable.mute_w);

        // 動作モードを音出しモードにする
        mPlaying = true;
        mTextViewNoteName.setText(getNoteName(mPlayingFreqIndex));
        // The running needle animation is cancelled first, so the new one starts from the needle's
        // current angle.
        if (mAnimation != null) mAnimation.cancel();
        float prevDegree = mViewNeedle.getRotation();
        long duration = Math.max(1, (long) (mPitchTableMax / 20.0 * 1000));
        mAnimation = ObjectAnimator.ofFloat(mViewNeedle, View.ROTATION, prevDegree, 0).setDuration(duration);
        mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimation.start();
        mImgBtnPrevNote.setVisibility(View.VISIBLE);
        mImgBtnNextNote.setVisibility(View.VISIBLE);

        // Cleared so the first block plays the selected note directly instead of finishing an old
        // one.
        mChanging = false;

        // 再生ステートを準備する
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.release();
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, PLAYING_BUFSIZE, AudioTrack.MODE_STREAM);
        // スレッド作成
        mStreamThread = new Thread(mRunnable);
        mStreamThread.start();
        // 再生ステートを開始する
        mAudioTrack.play();
        mImgBtnPlayTunner.setContentDescription(getString(R.string.Stop));
    }

    // 音停止ボタン
    private void stopPlay() {
        ColorPattern colorPattern;
        if (GlobalManager.sColorPattern == 14) {
            Date now = new Date();
            int idx = 0;

            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData data = GlobalManager.sSeasonDateDatas.get(i);

                if (now.compareTo(data.dateFrom) >= 0) idx = data.seasonColorPattern;
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(idx).colorPattern;
        } else
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);

        mImgBtnPlayTunner.setImageResource(colorPattern.darkText ? R.drawable.volume1 : R.drawable.volume1_w);
        mImgBtnPrevNote.setVisibility(View.INVISIBLE);
        mImgBtnNextNote.setVisibility(View.INVISIBLE);

        // 音出しモードを解除する
        mPlaying = false;
        // 再生ステートを停止する
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            mAudioTrack.pause();
        if (mStreamThread != null) {
            try {
                mStreamThread.join(); // 再生スレッドの終了を待つ
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs only after the join, so no write from the tone thread can overlap the release.
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.release();
        }
        mAudioTrack = null;
        mImgBtnPlayTunner.setContentDescription(getString(R.string.Play));
    }

    // 設値
    private void setBaseFreq(int freq) {
        if (mChanging == false) {
            mPrevPlayingIndex = mPlayingIndex;
            mPrevPlayingFreqIndex = mPlayingFreqIndex;
            mPrevBaseFreq = mBaseFreq;
        }
        mChanging = true;
        mPlayingIndex = 0;
        mBaseFreq = freq;
        if (mBaseFreq < BASEFREQ_MIN) mBaseFreq = BASEFREQ_MIN;

        makeFreqTable();

        mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("basefreq", mBaseFreq).apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            closeFragment();
            return;
        }

        startRealtimeRecord();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopRealtimeRecord();
        stopPlay();
        stopRecord();
        stopPlayRecorded();
    }

    // 音程テーブル作成
    private void makeFreqTable() {
        mFreqTable = new ArrayList<>();
        for (int i = 0; i < 88; i++) mFreqTable.add(mBaseFreq * Math.pow(2.0, (i - 48.0) / 12));
    }

    // 現在の配列の平均周波数を返す
    private double getAverageFreq() {
        ArrayList<Double> cloneArray = new ArrayList<>(mRecordingFreqTable);
        float summation = 0;
        int count = 0;
        for (int i = 0; i < cloneArray.size(); i++) {
            if (cloneArray.get(i) == null) continue;
            summation += cloneArray.get(i);
            count++;
        }
        if (count == 0) return 0;
        return summation / count;
    }

    // 音名を返す（ロケールによらず固定）
    private String getNoteName(int freqIndex) {
        if (freqIndex == -1) return "";
        return sNoteNames.get(freqIndex % 12);
    }

    // 最も近い音との周波数比の対数の1000倍を返す
    private double getGap(double freq, int nearestIndex) {
        if (nearestIndex < 0 || mFreqTable.size() <= nearestIndex) return 0;
        return Math.log(freq / mFreqTable.get(nearestIndex)) * 1000.0;
    }

    // 最も近いインデックス（音）を返す。
    private int getClosestIndex(double freq) {
        int prevI = -1;
        double prev = Double.MAX_VALUE;
        for (int i = 0; i < mFreqTable.size(); i++) {
            double cand = Math.abs(mFreqTable.get(i) - freq);
            if (cand < prev) {
                prev = cand;
                prevI = i;
            }
        }
        return prevI;
    }

    // 針の更新をする
    private void swing(double degree) {
        if (mAnimation != null) mAnimation.cancel();
        float prevDegree = mViewNeedle.getRotation();
        degree = (float) degree * mMaxDegrees / 40.0f;
        if (degree < -mMaxDegrees) degree = -mMaxDegrees;
        if (degree > mMaxDegrees) degree = mMaxDegrees;
        long duration = Math.max(1, (long) (mPitchTableMax / 20.0 * 1000));
        mAnimation = ObjectAnimator.ofFloat(mViewNeedle, View.ROTATION, prevDegree, (float) degree).setDuration(duration);
        mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimation.start();
    }

    /**
     * Generates the reference sine in blocks of 1024 samples and recomputes both frequencies at
     * the start of each block, so base or note changes take effect on the next block. At 440 Hz
     * each sample advances the phase by 2π × 440 / 44100.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            double prevPlayingFreq, nextPlayingFreq; // 計算用周波数
            while (mPlaying == true) {
                prevPlayingFreq = mPrevBaseFreq * Math.pow(2, (mPrevPlayingFreqIndex - 48.0) / 12);
                nextPlayingFreq = mBaseFreq * Math.pow(2, (mPlayingFreqIndex - 48.0) / 12);
                double[] inputData = new double[PLAYING_BUFSIZE];
                short[] playingData = new short[PLAYING_BUFSIZE];
                // prev restarts at 0 in each block, so the first sample of a block cannot end a
                // change; the next upward crossing within the block does.
                double prev = 0;
                for (int i = 0; i < PLAYING_BUFSIZE; i++) {
                    if (mChanging == true) {
                        inputData[i] = Math.sin(2 * Math.PI * prevPlayingFreq / SAMPLING_RATE * mPrevPlayingIndex);
                        mPrevPlayingIndex++;
                        if (mPrevPlayingIndex >= Integer.MAX_VALUE) mPrevPlayingIndex = 0;
                        // 終わる条件
                        if (prev < 0 && inputData[i] >= 0) mChanging = false;
                        prev = inputData[i];
                    }
                    // On the sample where the change ends, this block overwrites it with the new
                    // tone at index 0, which is sin(0) = 0.
                    if (mChanging == false) {
                        inputData[i] = Math.sin(2 * Math.PI * nextPlayingFreq / SAMPLING_RATE * mPlayingIndex);
                        mPlayingIndex++;
                        if (mPlayingIndex >= Integer.MAX_VALUE) mPlayingIndex = 0;
                    }
                    // Full scale maps to 16-bit range, so 1.0 becomes 32767.
                    playingData[i] = (short) (Short.MAX_VALUE * inputData[i]);
                }
                // The blocking stream write paces generation to playback; stopPlay joins this
                // thread before releasing the track.
                mAudioTrack.write(playingData, 0, PLAYING_BUFSIZE);
            }
        }
    };

    /**
     * Does nothing once detached. It stops recording, recorded playback and the tone, then removes
     * the fragment with a slide animation. Live listening ends in onPause when the removal runs.
     * commitAllowingStateLoss lets the removal go through even after the activity's state has been
     * saved.
     */
    public void closeFragment() {
        if (mActivity == null) return;

        stopRecord();
        stopPlayRecorded();
        stopPlay();

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        transaction.remove(this).commitAllowingStateLoss();

        ColorPattern colorPattern;
        if (GlobalManager.sColorPattern == 14) {
            Date now = new Date();
            int idx = 0;

            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData data = GlobalManager.sSeasonDateDatas.get(i);

                if (now.compareTo(data.dateFrom) >= 0) idx = data.seasonColorPattern;
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(idx).colorPattern;
        } else
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);

        // Light status-bar icons are requested only for patterns with dark text.
        if (colorPattern.darkText) {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Gives accessibility focus back to the activity's own views once the tuner is closed.
        mActivity.setImportantForAccessibility(true);
    }

    /**
     * Applies the current color pattern, chosen the same way as in startPlay. The background gets
     * 4 dp rounded top corners and square bottom corners, and darkText selects the light picker
     * and dark icons, or the dark picker and white icons. The play icon follows mPlaying, so it
     * stays correct when colors change during playback.
     */
    private void updateColor() {
        ColorPattern colorPattern;
        if (GlobalManager.sColorPattern == 14) {
            Date now = new Date();
            int idx = 0;

            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData data = GlobalManager.sSeasonDateDatas.get(i);

                if (now.compareTo(data.dateFrom) >= 0) idx = data.seasonColorPattern;
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(idx).colorPattern;
        } else
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 0, 0, 0, 0});
        gradientDrawable.setColor(colorPattern.backgroundColor);

        mConstraintTuner.setBackground(gradientDrawable);

        mViewNeedle.setColor(colorPattern.needleColor);
        if (colorPattern.darkText) {
            mPickerBaseFreqLight.setVisibility(View.VISIBLE);
            mPickerBaseFreqDark.setVisibility(View.INVISIBLE);
            mImgBtnMetronome.setImageResource(R.drawable.metronome);
            mImgViewDivideMark.setImageResource(R.drawable.dividemark);
            mTextViewNoteName.setTextColor(Color.parseColor("#1C1C1C"));
            mImgBtnPrevNote.setImageResource(R.drawable.prev);
            mImgBtnNextNote.setImageResource(R.drawable.forward);
            mTextViewBaseFreq.setTextColor(Color.parseColor("#1C1C1C"));
            mImgBtnPlayTunner.setImageResource(mPlaying == true ? R.drawable.mute : R.drawable.volume1);
            mViewDividerPickerBaseFreqTop.setBackgroundColor(Color.parseColor("#1C1C1C"));
            mViewDividerPickerBaseFreqBottom.setBackgroundColor(Color.parseColor("#1C1C1C"));
        } else {
            mPickerBaseFreqLight.setVisibility(View.INVISIBLE);
            mPickerBaseFreqDark.setVisibility(View.VISIBLE);
            mImgBtnMetronome.setImageResource(R.drawable.metronome_w);
            mImgViewDivideMark.setImageResource(R.drawable.dividemark_w);
            mTextViewNoteName.setTextColor(Color.WHITE);
            mImgBtnPrevNote.setImageResource(R.drawable.prev_w);
            mImgBtnNextNote.setImageResource(R.drawable.forward_w);
            mTextViewBaseFreq.setTextColor(Color.WHITE);
            mImgBtnPlayTunner.setImageResource(mPlaying == true ? R.drawable.mute_w : R.drawable.volume1_w);
            mViewDividerPickerBaseFreqTop.setBackgroundColor(Color.WHITE);
            mViewDividerPickerBaseFreqBottom.setBackgroundColor(Color.WHITE);
        }
    }
}
