/*
 * Records 16-bit mono microphone audio at 44.1 kHz to a WAV file, shows it as a horizontally
 * scrolling waveform with beat markers, plays it back at normal or half speed with 10-second
 * seeks, and can render it as an MP4 with an AAC soundtrack. Recording, playback, waveform loading
 * and video encoding run on worker threads, while a main-looper Handler drives the time label and
 * takes results back to the UI. Playback position is computed from mTimeOffset,
 * mPlayStartTimeNanos and mPlaybackRate, which start, pause, resume, seek and the speed toggle
 * update together. The file name and marker frames persist in the SaveData preferences for init to
 * restore.
 */
package com.briletec.SmartMetronome;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecorderView extends FrameLayout {

    private static final String TAG = "RecorderView";
    /**
     * Frames per second shared by capture, playback, every duration calculation, marker frames and
     * the AAC encoder; with mono 16-bit PCM one second of audio is 44,100 × 2 = 88,200 bytes.
     */
    private static final int SAMPLING_RATE = 44100;
    /**
     * Seconds of audio that one scroll-view width of waveform covers; loadWaveformData derives
     * pixels per second from it, so a 1080 px wide scroll view gives 1080 / 4 = 270 px per second.
     */
    private static final float SECONDS_PER_SCREEN = 4.0f;
    /**
     * Added to a beat marker's elapsed time before it becomes a frame index, so a tap at 2.000 s
     * into the recording is stored at 2.180 s.
     */
    private static final long BEAT_MARKER_OFFSET_MS = 180;

    private WaveformView mWaveformView;
    private HorizontalScrollView mScrollView;

    private AudioRecord mAudioRecord;
    private MyWaveFile mWaveFile;
    private File mRecordingFile;
    /**
     * volatile because the capture thread polls it in its read loop while the UI thread clears it
     * in stopRecording; clearing it is what ends that loop and triggers the WAV close.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Elapsed recording seconds, refreshed by the recording timer on each 100 ms tick.
     */
    private double mRecordedDuration = 0;
    /**
     * nanoTime origin for elapsed recording time, marker positions and the label timer; the
     * capture thread moves it back after its first read so it matches when samples actually began.
     */
    private long mRecordingStartTimeNanos = 0;

    /**
     * Peak values from the last waveform load, one per waveform pixel column, each in the range 0
     * to 1.
     */
    private List<Float> mSampleData;

    /**
     * Holds whichever periodic timer was started last, the 100 ms recording timer or the 33 ms
     * playback timer; both are cancelled through this one field.
     */
    private Runnable mProgressRunnable;
    private ImageButton mRewindButton, mForwardButton, mShareButton;
    private TextView mTimeLabel;
    private TextView mSlowPlayButton;
    private ProgressBar mMovieProgressBar;
    private TextView mMovieProgressLabel;
    private RecorderViewListener mListener;
    /**
     * volatile because the playback thread reads it in its write loop while UI-thread calls change
     * it; mIsPaused makes that loop sleep in 50 ms steps instead of writing.
     */
    private volatile boolean mIsPlaying = false;
    private volatile boolean mIsPaused = false;
    private AudioTrack mAudioTrack;
    /**
     * stopPlaying joins this thread after releasing the track, so the old write loop has ended
     * before the caller goes on, for example before a seek starts a new one.
     */
    private Thread mPlaybackThread; // 再生スレッド参照
    /**
     * Length in seconds used for progress fractions, the time label, the seek clamp and the movie
     * length; it prefers the stop-time measurement and otherwise comes from file or PCM size.
     */
    private double mTotalDuration = 0;
    /**
     * Because the recording is mono, frames equal entries of the PCM short array; auto-scroll maps
     * time to x with this count rather than with mTotalDuration.
     */
    private long mAudioFileFrames = 0; // 実際の音声PCMデータのフレーム数（WAVファイルから取得）
    /**
     * Marker positions as sample-frame indices counted from the recording start; saved as
     * comma-separated text and handed to the waveform view on each load.
     */
    private List<Long> mBeatMarkerFrames = new ArrayList<>();
    /**
     * Zero until a recording is stopped in this instance, so a file restored by init gets its
     * duration from its size instead.
     */
    private double mRecordingDurationByTime = 0; // System.nanoTime()ベース（録音停止時にセット）
    /**
     * Filled by startPlaying; startPlayingFromOffset returns early while it is null, so seeking
     * works only after a normal start.
     */
    private short[] mPlaybackBuffer; // PCMデータを保持（再生・シーク用）

    private boolean mIsSlowPlay = false;
    /**
     * Multiplies wall-clock time since mPlayStartTimeNanos when the playback position is computed;
     * only 1.0 and 0.5 are ever set.
     */
    private float mPlaybackRate = 1.0f; // 1.0=通常, 0.5=半速
    /**
     * Playback position in seconds at the last rebase by pause, seek or the speed toggle.
     */
    private double mTimeOffset = 0; // seekや倍速変更時の位置記録
    private long mPlayStartTimeNanos = 0; // 再生開始時刻（nanoTime）

    private float mDensity;
    private final android.os.Handler mHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True from finger-down until 800 ms after lift; updateProgress skips auto-scroll while it is
     * set, so playback does not drag the view away from the user's scroll.
     */
    private boolean mUserScrolling = false;

    /**
     * Host callbacks; the shown code calls them from the UI-thread handler, click handlers or the
     * public methods, never directly from a worker thread.
     */
    public interface RecorderViewListener {
        void onRecordingStarted();
        void onUpdateTime(double elapsed);
        void onReachedMaxDuration();
        void onFinishedPlaying();
        void onStartedPlayingFromSeek();
        void onRequestShare(File file);
        void onRequestShareMovie(File file);
        void onRequestPresent(android.app.AlertDialog dialog);
    }

    /**
     * Each constructor delegates to init, so views built in code and from XML get the same setup.
     */
    public RecorderView(Context context) {
        super(context);
        init(context);
    }

    public RecorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets up the rounded background, restores the last file name and markers from preferences,
     * builds the child views, then loads the restored file if it holds more than 100 bytes;
     * buildUI must run first because loading touches the share button, scroll view and waveform
     * view.
     */
    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;

        // 角丸の背景
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(16 * mDensity);
        bg.setColor(ThemePalette.STANDARD.surface);
        setBackground(bg);
        setClipToPadding(false);
        setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        setClipToOutline(false);

        // SharedPreferencesから前回の録音を復元
        SharedPreferences prefs = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        String lastFileName = prefs.getString("lastRecordingFileName", null);
        if (lastFileName != null) {
            // Only a File reference is made here; whether it still exists is checked before
            // loading.
            mRecordingFile = new File(context.getFilesDir(), lastFileName);
        }
        // 保存済みのマーカーフレームを復元
        String savedMarkers = prefs.getString("lastBeatMarkerFrames", null);
        // Markers are stored as frame numbers joined by commas; a malformed entry is dropped on
        // its own, so "100,x,300" restores the list [100, 300].
        if (savedMarkers != null && !savedMarkers.isEmpty()) {
            mBeatMarkerFrames = new ArrayList<>();
            for (String s : savedMarkers.split(",")) {
                try { mBeatMarkerFrames.add(Long.parseLong(s.trim())); }
                catch (NumberFormatException ignored) {}
            }
        }

        buildUI(context);

        // UI構築後に波形データを読み込み
        if (mRecordingFile != null && mRecordingFile.exists() && mRecordingFile.length() > 100) {
            loadRecordedFile();
        }
    }

    /**
     * Lays out children of this FrameLayout with gravity and dp margins: the time label top-right,
     * the scroll view filling the rest between 30 dp top and 6 dp bottom margins, and four buttons
     * pinned along the bottom over the waveform.
     */
    private void buildUI(Context context) {
        int pad = (int) (8 * mDensity);

        // 再生時間（上部右寄せ）
        mTimeLabel = new TextView(context);
        mTimeLabel.setTextSize(14);
        mTimeLabel.setTextColor(Color.parseColor("#999999"));
        mTimeLabel.setText("0:00 / 0:00");
        mTimeLabel.setTypeface(android.graphics.Typeface.MONOSPACE);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = pad;
        lp.rightMargin = (int) (12 * mDensity);
        addView(mTimeLabel, lp);

        // 横スクロールの波形
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        // タッチ検出：スクロール中のイベント設定をON
        mScrollView.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mUserScrolling = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 指を離してから少し遅延して解除
                    mHandler.postDelayed(() -> mUserScrolling = false, 800);
                    break;
            }
            return false; // イベントは消費しない（スクロールを妨げない）
        });
        LayoutParams scrollLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollLp.topMargin = (int) (30 * mDensity);
        scrollLp.bottomMargin = (int) (6 * mDensity);
        scrollLp.leftMargin = pad;
        scrollLp.rightMargin = pad;
        addView(mScrollView, scrollLp);

        // The waveform starts at the scroll view's width; loadWaveformData later gives it an
        // explicit width matching the recording so there is a range to scroll.
        mWaveformView = new WaveformView(context);
        mWaveformView.setBackgroundColor(ThemePalette.STANDARD.secondary);
        FrameLayout.LayoutParams wfLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mScrollView.addView(mWaveformView, wfLp);

        // 10秒戻しボタン
        mRewindButton = new ImageButton(context);
        mRewindButton.setImageResource(R.drawable.ic_rewind_10);
        mRewindButton.setBackgroundColor(Color.TRANSPARENT);
        mRewindButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mRewindButton.setContentDescription(context.getString(R.string.si_recorder_rewind10));
        // Seeking has an effect only while playback is active; seekByOffset returns otherwise.
        mRewindButton.setOnClickListener(v -> seekByOffset(-10.0));
        LayoutParams rewindLp = new LayoutParams(
                (int) (52 * mDensity), (int) (52 * mDensity));
        rewindLp.gravity = Gravity.BOTTOM | Gravity.END;
        rewindLp.bottomMargin = (int) (4 * mDensity);
        // Right margins of 124, 64 and 12 dp place, from right to left, the speed button, then
        // forward, then rewind along the bottom edge.
        rewindLp.rightMargin = (int) (124 * mDensity);
        addView(mRewindButton, rewindLp);

        // 10秒送りボタン
        mForwardButton = new ImageButton(context);
        mForwardButton.setImageResource(R.drawable.ic_forward_10);
        mForwardButton.setBackgroundColor(Color.TRANSPARENT);
        mForwardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mForwardButton.setContentDescription(context.getString(R.string.si_recorder_forward10));
        mForwardButton.setOnClickListener(v -> seekByOffset(10.0));
        LayoutParams forwardLp = new LayoutParams(
                (int) (52 * mDensity), (int) (52 * mDensity));
        forwardLp.gravity = Gravity.BOTTOM | Gravity.END;
        forwardLp.bottomMargin = (int) (4 * mDensity);
        forwardLp.rightMargin = (int) (64 * mDensity);
        addView(mForwardButton, forwardLp);

        // 倍速ボタン（右下）
        mSlowPlayButton = new TextView(context);
        // The label shows the speed a tap switches to, so "x0.5" means normal speed is active;
        // toggleSlowPlay and resetSlowPlay swap the text.
        mSlowPlayButton.setText("x0.5");
        mSlowPlayButton.setTextSize(15);
        mSlowPlayButton.setTextColor(Color.parseColor("#666666"));
        mSlowPlayButton.setGravity(Gravity.CENTER);
        GradientDrawable slowBg = new GradientDrawable();
        slowBg.setCornerRadius(22 * mDensity);
        slowBg.setColor(Color.WHITE);
        mSlowPlayButton.setBackground(slowBg);
        mSlowPlayButton.setOnClickListener(v -> toggleSlowPlay());
        LayoutParams slowLp = new LayoutParams(
                (int) (44 * mDensity), (int) (44 * mDensity));
        slowLp.gravity = Gravity.BOTTOM | Gravity.END;
        slowLp.bottomMargin = (int) (8 * mDensity);
        slowLp.rightMargin = (int) (12 * mDensity);
        addView(mSlowPlayButton, slowLp);

        // 共有ボタン（左下）
        mShareButton = new ImageButton(context);
        mShareButton.setImageResource(android.R.drawable.ic_menu_share);
        mShareButton.setBackgroundColor(Color.TRANSPARENT);
        mShareButton.setContentDescription(context.getString(R.string.Share));
        mShareButton.setOnClickListener(v -> shareButtonTapped());
        LayoutParams shareLp = new LayoutParams(
                (int) (44 * mDensity), (int) (44 * mDensity));
        shareLp.gravity = Gravity.BOTTOM | Gravity.START;
        shareLp.bottomMargin = (int) (8 * mDensity);
        shareLp.leftMargin = (int) (12 * mDensity);
        addView(mShareButton, shareLp);
    }

    // ========== Share ==========

    private void shareButtonTapped() {
        if (mRecordingFile == null || !mRecordingFile.exists()) return;
        android.content.Context ctx = getContext();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.Share));
        String[] items = {
            ctx.getString(R.string.si_share_audio),
            ctx.getString(R.string.si_share_movie)
        };
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                if (mListener != null) mListener.onRequestShare(mRecordingFile);
            } else {
                showMovieInputDialog();
            }
        });
        builder.setNegativeButton(ctx.getString(R.string.Cancel), null);
        builder.show();
    }

    /**
     * OK passes both field texts, possibly empty, to generateMovie, which leaves out the title or
     * message line when its text is empty; Cancel discards them.
     */
    private void showMovieInputDialog() {
        android.content.Context ctx = getContext();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.si_movie_dialog_title));

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * mDensity);
        layout.setPadding(pad, (int)(8*mDensity), pad, (int)(8*mDensity));

        android.widget.EditText titleEdit = new android.widget.EditText(ctx);
        titleEdit.setHint(ctx.getString(R.string.si_movie_title_hint));
        titleEdit.setSingleLine(true);
        layout.addView(titleEdit);

        android.widget.EditText msgEdit = new android.widget.EditText(ctx);
        msgEdit.setHint(ctx.getString(R.string.si_movie_message_hint));
        msgEdit.setSingleLine(true);
        layout.addView(msgEdit);

        builder.setView(layout);

        builder.setPositiveButton(ctx.getString(R.string.OK), (dialog, which) -> {
            generateMovie(titleEdit.getText().toString(), msgEdit.getText().toString());
        });
        builder.setNegativeButton(ctx.getString(R.string.Cancel), null);
        builder.show();
    }

    // ========== Public API ==========

    public void setListener(RecorderViewListener listener) {
        mListener = listener;
    }

    /**
     * 録音開始
     */
    public void startRecording() {
        if (mIsRecording) return;

        Context ctx = getContext();
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // 前回の録音ファイルを削除
        SharedPreferences prefs = ctx.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        String lastFileName = prefs.getString("lastRecordingFileName", null);
        if (lastFileName != null) {
            File lastFile = new File(ctx.getFilesDir(), lastFileName);
            if (lastFile.exists()) lastFile.delete();
        }

        // 新しいファイル名を日付ベースで生成
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US);
        // Names have minute resolution, so a second recording started within the same minute
        // reuses the name of the file just deleted above.
        String fileName = "REC_" + df.format(new Date()) + ".wav";
        mRecordingFile = new File(ctx.getFilesDir(), fileName);
        // The name is saved before capture starts, so a later init finds this file even if the
        // recording is never stopped through this view.
        prefs.edit().putString("lastRecordingFileName", fileName).apply();

        // 波形リセット
        mWaveformView.setSampleData(null);
        mWaveformView.setProgress(0);
        mWaveformView.setTotalDuration(0);
        mTotalDuration = 0;
        mRecordedDuration = 0;
        mTimeLabel.setText("0.0s");

        mWaveFile = new MyWaveFile();
        mWaveFile.createFile(mRecordingFile.getPath());

        // Markers from the previous recording are dropped; addBeatMarker appends to this fresh
        // list.
        mBeatMarkerFrames = new ArrayList<>();
        mIsRecording = true;
        // Provisional start time so the timer and markers work at once; the capture thread refines
        // it after the first read.
        mRecordingStartTimeNanos = System.nanoTime();

        // 録音スレッド
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // Opening the microphone requires the permission, so it is checked again on this
            // thread right before the AudioRecord is built.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // If capture cannot start, the thread frees the recorder and writer and clears
            // mIsRecording; the label timer then sees the cleared flag and stops rescheduling.
            try {
                mAudioRecord.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mIsRecording = false;
                mAudioRecord.release();
                mWaveFile.close();
                return;
            }

            // Reads at most 1024 samples per call, about 1024 / 44,100 ≈ 23 ms of audio.
            int readSize = Math.min(1024, bufferSize);
            short[] pcmBuffer = new short[readSize];
            boolean isFirstRead = true;

            while (mIsRecording && mAudioRecord != null) {
                int samplesRead = mAudioRecord.read(pcmBuffer, 0, readSize);

                // 1回目のread()は初期化待ちでブロックするため、
                // その完了時刻を録音開始時刻として再設定する
                if (isFirstRead) {
                    isFirstRead = false;
                    if (samplesRead > 0) {
                        long readEndNanos = System.nanoTime();
                        // If the first read returns 1024 samples, they cover 1024 / 44,100 ≈
                        // 0.0232 s, so the start is set about 23 ms before that read returned.
                        long captureDurationNanos = (long)((samplesRead / (double)SAMPLING_RATE) * 1_000_000_000L);
                        mRecordingStartTimeNanos = readEndNanos - captureDurationNanos;
                        Log.d(TAG, "actual record start adjusted by " + (captureDurationNanos / 1_000_000) + "ms");
                    }
                }

                mWaveFile.addLittleEndianData(pcmBuffer);

                // dataSizeからサンプル数を算出
                long dataSize = mWaveFile.getDataSize();
                long totalSamples = dataSize / 2;
                double recordedSec = totalSamples / (double)SAMPLING_RATE;

                if (recordedSec >= MAX_RECORDING_SECONDS) {
                    // stopRecording and the listener touch views, so they are posted to the UI
                    // thread; the break ends the loop right away so the cleanup below runs on this
                    // thread.
                    mHandler.post(() -> {
                        stopRecording();
                        if (mListener != null) mListener.onReachedMaxDuration();
                    });
                    break;
                }
            }

            // The recorder is stopped and released before the WAV writer is closed; stopRecording
            // waits before loading the file because this closing happens here, asynchronously.
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord = null;

            if (mWaveFile != null) {
                mWaveFile.close();
            }
        }).start();

        // The listener hears about the start as soon as the thread is launched, before the first
        // sample is read.
        if (mListener != null) mListener.onRecordingStarted();
        startRecordingTimer();
    }

    /**
     * 録音停止
     */
    public void stopRecording() {
        if (!mIsRecording) return;

        // System.nanoTimeベースの録音時間をキャプチャ（停止処理の時間を除外）
        mRecordingDurationByTime = (System.nanoTime() - mRecordingStartTimeNanos) / 1_000_000_000.0;

        mIsRecording = false;

        // 録音時間表示のタイマーを止める
        if (mProgressRunnable != null) {
            mHandler.removeCallbacks(mProgressRunnable);
            mProgressRunnable = null;
        }

        // マーカーフレームをSharedPreferencesに保存
        saveBeatMarkers();

        // ファイル書き込みが終わるのを待ってからUI更新
        // MyWaveFile.close()は録音スレッドのwhileループ終了後に呼ばれる
        mHandler.postDelayed(() -> {
            if (mRecordingFile != null && mRecordingFile.exists() && mRecordingFile.length() > 100) {
                loadRecordedFile();
            } else {
                // ファイルがまだ準備できていない場合、もう少し待つ
                mHandler.postDelayed(() -> {
                    loadRecordedFile();
                }, 500);
            }
        }, 500);
    }

    /**
     * PCM再生開始
     */
    public void startPlaying() {
        if (mRecordingFile == null || !mRecordingFile.exists()) return;

        short[] pcmData = loadWavPcmData(mRecordingFile);
        if (pcmData == null || pcmData.length == 0) {
            return;
        }

        mPlaybackBuffer = pcmData;
        mAudioFileFrames = pcmData.length;

        // With no stop measured in this instance the length comes from the samples, so 441,000
        // samples give 441,000 / 44,100 = 10.0 s.
        double realDuration = mRecordingDurationByTime > 0 ?
                mRecordingDurationByTime : pcmData.length / (double)SAMPLING_RATE;
        mTotalDuration = realDuration;
        mWaveformView.setTotalDuration(mTotalDuration);

        mIsPlaying = true;
        mIsPaused = false;
        mTimeOffset = 0;
        mPlayStartTimeNanos = System.nanoTime();

        int bufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // A track left from a previous run is released before the field is replaced.
        if (mAudioTrack != null) mAudioTrack.release();
        // In stream mode write blocks while the track buffer is full, which paces the write loop
        // to real playback speed; the buffer is at least 4096 bytes.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
        // Half speed chosen before starting is applied with pitch held at 1.0, so slow playback
        // keeps its key.
        if (mIsSlowPlay) mAudioTrack.setPlaybackParams(new android.media.PlaybackParams().setSpeed(mPlaybackRate).setPitch(1.0f));

        mPlaybackThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            mAudioTrack.play();

            int offset = 0;
            int writeSize = 1024;

            // Ends when mIsPlaying is cleared or every sample has been written.
            while (mIsPlaying && offset < mPlaybackBuffer.length) {
                if (mIsPaused) {
                    try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                    continue;
                }
                int toWrite = Math.min(writeSize, mPlaybackBuffer.length - offset);
                mAudioTrack.write(mPlaybackBuffer, offset, toWrite);
                offset += toWrite;
            }

            // Only a loop that wrote every sample reports completion; a stop that interrupts
            // writing leaves offset short, so no finished callback follows.
            if (offset >= mPlaybackBuffer.length) {
                mHandler.post(() -> {
                    mIsPlaying = false;
                    resetSlowPlay();
                    if (mListener != null) mListener.onFinishedPlaying();
                });
            }
        });
        mPlaybackThread.start();

        startProgressTimer();
    }

    /**
     * 再生一時停止
     */
    public void pausePlaying() {
        // Folds the time played since the last rebase into mTimeOffset, so an offset of 2 s plus 6
        // s wall time at rate 0.5 becomes 5 s; the write loop then idles until resume.
        if (!mIsPlaying) return;

        double elapsed = (System.nanoTime() - mPlayStartTimeNanos) / 1_000_000_000.0;
        mTimeOffset += elapsed * mPlaybackRate;

        mIsPaused = true;
        if (mAudioTrack != null) mAudioTrack.pause();
        stopProgressTimer();
    }

    /**
     * 再生再開（一時停止から）
     */
    public void resumePlaying() {
        if (!mIsPlaying || !mIsPaused) return;

        mIsPaused = false;
        mPlayStartTimeNanos = System.nanoTime();
        if (mAudioTrack != null) mAudioTrack.play();
        startProgressTimer();
    }

    /**
     * 再生停止
     */
    public void stopPlaying() {
        mIsPlaying = false;
        mIsPaused = false;
        stopProgressTimer();
        resetSlowPlay();
        if (mAudioTrack != null) {
            try {
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.release();
                mPlaybackThread.join();
            } catch (IllegalStateException | InterruptedException ignored) {}
            mAudioTrack = null;
        }
    }

    /**
     * 録音中のビートマーカー追加
     */
    public void addBeatMarker() {
        if (!mIsRecording || mRecordingStartTimeNanos <= 0) return;

        double elapsed = (System.nanoTime() - mRecordingStartTimeNanos) / 1_000_000_000.0;
        double markerSec = elapsed + BEAT_MARKER_OFFSET_MS / 1000.0; // 180msオフセット

        long frame = (long)(markerSec * SAMPLING_RATE);
        if (frame < 0) frame = 0;
        mBeatMarkerFrames.add(frame);
        Log.d(TAG, "addBeatMarker: elapsed=" + String.format(Locale.US, "%.3f", elapsed)
                + "s offset=" + BEAT_MARKER_OFFSET_MS + "ms frame=" + frame);
        // マーカーはloadWaveformData()で波形にまとめて設定する
    }

    /**
     * Seconds since the adjusted start while recording, 0 otherwise.
     */
    public double currentRecordingTime() {
        if (!mIsRecording) return 0;
        return (System.nanoTime() - mRecordingStartTimeNanos) / 1_000_000_000.0;
    }

    public boolean isRecording() { return mIsRecording; }
    public boolean isPlaying() { return mIsPlaying; }
    public boolean isPaused() { return mIsPaused; }

    /**
     * Reapplies the standard palette to the background and waveform, tints the label and image
     * buttons with one grey, and gives the speed button a white background with grey text.
     */
    public void setDarkMode(boolean isDark) {
        // RecorderViewの背景
        GradientDrawable bg = (GradientDrawable) getBackground();
        if (bg != null) {
            bg.setColor(ThemePalette.STANDARD.surface);
        }
        // 波形背景
        if (mWaveformView != null) {
            mWaveformView.setBackgroundColor(ThemePalette.STANDARD.secondary);
        }
        // テキスト・ボタン色
        int textColor = Color.parseColor("#666666");
        mTimeLabel.setTextColor(textColor);
        mRewindButton.setColorFilter(textColor);
        mForwardButton.setColorFilter(textColor);
        mShareButton.setColorFilter(textColor);

        // x0.5ボタンの背景・文字色
        mSlowPlayButton.setTextColor(textColor);
        GradientDrawable slowBg = (GradientDrawable) mSlowPlayButton.getBackground();
        if (slowBg != null) {
            slowBg.setColor(Color.WHITE);
        }
    }

    /**
     * Share ボタンの有効/無効を設定
     */
    public void setShareButtonEnabled(boolean enabled) {
        mShareButton.setEnabled(enabled);
        mShareButton.setAlpha(enabled ? 1.0f : 0.3f);
    }

    // ========== Private ==========

    private void loadRecordedFile() {
        if (mRecordingFile == null || !mRecordingFile.exists() || mRecordingFile.length() <= 100) return;

        // 録音ファイルがあるのでShareボタンを表示
        mShareButton.setVisibility(VISIBLE);

        // 録音停止時のnanoTimeベースの時間があればそれを使い、なければファイルサイズから算出
        double displayDuration = mRecordingDurationByTime > 0 ?
                mRecordingDurationByTime : (mRecordingFile.length() - 44) / (double)(SAMPLING_RATE * 2);
        mTotalDuration = displayDuration;
        mWaveformView.setTotalDuration(displayDuration);

        loadWaveformData();
    }

    /**
     * If the scroll view has no width yet, a one-shot global-layout listener reruns this once it
     * has one and removes itself; otherwise PCM is read and reduced to one peak per pixel on a
     * worker thread, and the result applied on the UI thread.
     */
    private void loadWaveformData() {
        if (mRecordingFile == null || !mRecordingFile.exists()) return;

        // UIレイアウトが完了していなければレイアウト後に再実行
        if (mScrollView.getWidth() <= 0) {
            mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mScrollView.getWidth() > 0) {
                        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        loadWaveformData();
                    }
                }
            });
            return;
        }

        new Thread(() -> {
            short[] pcmData = loadWavPcmData(mRecordingFile);
            Log.d(TAG, "loadWavPcmData: file=" + mRecordingFile.getAbsolutePath()
                    + " size=" + mRecordingFile.length()
                    + " pcm=" + (pcmData == null ? "null" : pcmData.length));
            if (pcmData == null || pcmData.length == 0) return;

            mAudioFileFrames = pcmData.length;
            double totalSec = pcmData.length / (double)SAMPLING_RATE;
            int scrollViewWidth = mScrollView.getWidth();
            // 300 dp stands in as the view width when none can be read.
            if (scrollViewWidth <= 0) scrollViewWidth = (int)(300 * mDensity);

            // At 1080 px wide, 270 px per second; a 10 s recording gives 2,700 px, while anything
            // shorter than one screen is widened to the view width.
            float pixelsPerSecond = scrollViewWidth / SECONDS_PER_SCREEN;
            int totalWidth = (int)(totalSec * pixelsPerSecond);
            totalWidth = Math.max(totalWidth, scrollViewWidth);

            // At least 500 buckets: 1 s of audio in a 300 px view gives 500 buckets of 44,100 /
            // 500 = 88.2 samples each.
            int sampleCount = Math.max(500, totalWidth);
            List<Float> samples = new ArrayList<>();
            double samplesPerPixel = pcmData.length / (double)sampleCount;

            // Each bucket keeps its largest absolute sample divided by 32,768, so a full-scale
            // −32,768 maps to 1.0 and silence to 0.
            for (int i = 0; i < sampleCount; i++) {
                int start = (int)(i * samplesPerPixel);
                int end = (int)((i + 1) * samplesPerPixel);
                end = Math.min(end, pcmData.length);
                float maxAbs = 0;
                for (int j = start; j < end; j++) {
                    float v = Math.abs(pcmData[j] / 32768f);
                    if (v > maxAbs) maxAbs = v;
                }
                samples.add(maxAbs);
            }

            final int finalWidth = totalWidth;
            // Views can only be changed on the UI thread, so the new width, samples, markers,
            // frame count and sample rate are applied in one posted block.
            mHandler.post(() -> {
                mSampleData = samples;
                // An explicit pixel width replaces the width that matched the parent, which gives
                // the scroll view its scroll range.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        finalWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                mWaveformView.setLayoutParams(lp);
                mWaveformView.setMinimumWidth(finalWidth);
                mWaveformView.requestLayout();
                mScrollView.requestLayout();
                mWaveformView.setSampleData(samples);
                mWaveformView.setBeatMarkerFrames(mBeatMarkerFrames);
                mWaveformView.setAudioFileFrames(mAudioFileFrames);
                mWaveformView.setSampleRate(SAMPLING_RATE);
                mWaveformView.setProgress(0);
                mWaveformView.invalidate();
                Log.d(TAG, "waveform set: width=" + finalWidth
                        + " sampleSize=" + samples.size()
                        + " scrollViewSize=" + mScrollView.getWidth() + "x" + mScrollView.getHeight()
                        + " wfViewSize=" + mWaveformView.getWidth() + "x" + mWaveformView.getHeight());
                mWaveformView.post(() -> {
                    Log.d(TAG, "waveform after layout: wfWidth=" + mWaveformView.getWidth()
                            + " wfHeight=" + mWaveformView.getHeight()
                            + " scrollableX=" + (mWaveformView.getWidth() - mScrollView.getWidth()));
                });

                // Minutes and seconds of the whole length, so 125 s shows "0:00 / 2:05".
                int totalSec2 = (int)mTotalDuration;
                mTimeLabel.setText(String.format(Locale.US, "0:00 / %d:%02d", totalSec2 / 60, totalSec2 % 60));
            });
        }).start();
    }

    /**
     * Checks RIFF and WAVE, walks the chunks to find the data chunk and returns its bytes as
     * little-endian 16-bit samples; non-RIFF input goes to the fallback, and a short file or any
     * exception gives null.
     */
    private short[] loadWavPcmData(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long fileLen = raf.length();
            // The RIFF id, the size field and the WAVE id take 12 bytes, so a shorter file cannot
            // be a WAV.
            if (fileLen < 12) return null;

            // RIFFヘッダー確認
            byte[] riffHeader = new byte[4];
            raf.readFully(riffHeader);
            if (riffHeader[0] != 'R' || riffHeader[1] != 'I' || riffHeader[2] != 'F' || riffHeader[3] != 'F') {
                return loadWavPcmDataFallback(file); // 非WAVファイルはフォールバック
            }

            raf.skipBytes(4); // file size
            byte[] waveHeader = new byte[4];
            raf.readFully(waveHeader);
            if (waveHeader[0] != 'W' || waveHeader[1] != 'A' || waveHeader[2] != 'V' || waveHeader[3] != 'E') {
                return loadWavPcmDataFallback(file);
            }

            // "data"チャンクを検索
            int dataOffset = -1;
            int dataLength = -1;
            // Chunks begin right after the 12-byte RIFF header.
            long chunkStart = 12;

            while (chunkStart + 8 <= fileLen) {
                raf.seek(chunkStart);
                byte[] chunkId = new byte[4];
                byte[] chunkSizeBytes = new byte[4];
                raf.readFully(chunkId);
                raf.readFully(chunkSizeBytes);
                // Little-endian 32-bit size; a value of 2^31 or more comes out negative in an int.
                int chunkSize = (chunkSizeBytes[0] & 0xFF)
                        | ((chunkSizeBytes[1] & 0xFF) << 8)
                        | ((chunkSizeBytes[2] & 0xFF) << 16)
                        | ((chunkSizeBytes[3] & 0xFF) << 24);

                if (chunkId[0] == 'd' && chunkId[1] == 'a' && chunkId[2] == 't' && chunkId[3] == 'a') {
                    dataOffset = (int)(chunkStart + 8);
                    dataLength = chunkSize;
                    break;
                }

                // A 16-byte "fmt " chunk at 12 leads to 12 + 8 + 16 = 36, where a data chunk then
                // has its samples at 44; an odd size of 17 adds one pad byte, giving 38.
                long nextChunk = chunkStart + 8 + chunkSize;
                // 奇数サイズチャンクの場合はパディング1バイトを加算
                if ((chunkSize & 1) != 0) nextChunk++;
                // Stops the walk when a size would not move forward, as with a negative size.
                if (nextChunk <= chunkStart) break; // 無限ループ防止
                chunkStart = nextChunk;
            }

            // With no data chunk the samples are taken from byte 44 to the end; a data chunk whose
            // size is zero keeps its offset but also runs to the end of the file.
            if (dataOffset < 0 || dataLength <= 0) {
                // dataチャンクが見つからない場合は旧形式（44バイトヘッダ）として扱い、
                // サイズが未確定の場合はファイル末尾までをデータとする
                if (dataOffset < 0) dataOffset = 44;
                dataLength = (int)Math.max(0, fileLen - dataOffset);
            }

            // 実ファイルサイズで制限
            dataLength = (int)Math.min(dataLength, fileLen - dataOffset);
            if (dataLength <= 0) return null;

            raf.seek(dataOffset);
            byte[] data = new byte[dataLength];
            int totalRead = 0;
            while (totalRead < dataLength) {
                int read = raf.read(data, totalRead, dataLength - totalRead);
                if (read <= 0) break;
                totalRead += read;
            }

            // A trailing odd byte is left out of the sample count.
            int sampleCount = totalRead / 2;
            short[] pcm = new short[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                int lo = data[i * 2] & 0xFF;
                // The high byte is left signed so the sign carries into the short: bytes 0x00 then
                // 0xFF give (−1 << 8) | 0 = −256.
                int hi = data[i * 2 + 1];
                pcm[i] = (short)((hi << 8) | lo);
            }
            return pcm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 非WAVファイル向けフォールバック: 44バイトヘッダをスキップして全読込
     */
    private short[] loadWavPcmDataFallback(File file) {
        try {
            java.io.InputStream is = new java.io.FileInputStream(file);
            long totalLen = file.length();
            if (totalLen <= 44) { is.close(); return null; }

            long skipped = 0;
            // skip may advance fewer bytes than asked, so it repeats until 44 bytes are skipped or
            // no progress is made.
            while (skipped < 44) {
                long n = is.skip(44 - skipped);
                if (n <= 0) break;
                skipped += n;
            }

            int dataLen = (int)(totalLen - 44);
            byte[] data = new byte[dataLen];
            int totalRead = 0;
            while (totalRead < dataLen) {
                int read = is.read(data, totalRead, dataLen - totalRead);
                if (read <= 0) break;
                totalRead += read;
            }
            is.close();

            int sampleCount = totalRead / 2;
            short[] pcm = new short[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                int lo = data[i * 2] & 0xFF;
                int hi = data[i * 2 + 1];
                pcm[i] = (short)((hi << 8) | lo);
            }
            return pcm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refreshes the label as seconds with one decimal and tells the listener every 100 ms; the
     * chain ends on its own once mIsRecording is false.
     */
    private void startRecordingTimer() {
        // 100ms間隔で現在の録音時間を更新する
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsRecording) return;
                double elapsed = (System.nanoTime() - mRecordingStartTimeNanos) / 1_000_000_000.0;
                mRecordedDuration = elapsed;
                mTimeLabel.setText(String.format(Locale.US, "%.1fs", elapsed));
                if (mListener != null) mListener.onUpdateTime(elapsed);
                mHandler.postDelayed(this, 100);
            }
        };
        mHandler.postDelayed(mProgressRunnable, 100);
    }

    /**
     * Cancels any stored timer first, then updates progress every 33 ms, about 30 times a second;
     * the chain stops when playback ends or pauses.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsPlaying || mIsPaused) return;
                updateProgress();
                mHandler.postDelayed(this, 33);
            }
        };
        mHandler.postDelayed(mProgressRunnable, 33);
    }

    private void stopProgressTimer() {
        if (mProgressRunnable != null) {
            mHandler.removeCallbacks(mProgressRunnable);
            mProgressRunnable = null;
        }
    }

    private void updateProgress() {
        double elapsed = (System.nanoTime() - mPlayStartTimeNanos) / 1_000_000_000.0;
        // Playback position = offset at the last rebase + real time since then × rate. Seek and the
        // speed toggle keep this relation by rebasing both values; pause folds the played time into
        // the offset, and while paused no time is added.
        double currentTime = mTimeOffset + elapsed * mPlaybackRate;

        // With no known length there is nothing to scale, so neither bar, label nor scroll is
        // touched.
        if (mTotalDuration <= 0) return;
        if (currentTime >= mTotalDuration) currentTime = mTotalDuration;

        // Playback at 4.5 s of 9 s sets progress 0.5; the clamp keeps the bar in 0 to 1 when the
        // position passes the end.
        float progress = (float)(currentTime / mTotalDuration);
        progress = Math.min(1f, Math.max(0f, progress));
        mWaveformView.setProgress(progress);

        // Both times are truncated to whole seconds, so 65.9 s of 130.2 s shows "1:05 / 2:10".
        int curSec = (int)currentTime;
        int totSec = (int)mTotalDuration;
        mTimeLabel.setText(String.format(Locale.US, "%d:%02d / %d:%02d",
                curSec / 60, curSec % 60, totSec / 60, totSec % 60));

        // 自動スクロール: ユーザーがスクロール中は中断
        if (!mUserScrolling && mAudioFileFrames > 0 && mWaveformView.getWidth() > 0) {
            double audioDuration = mAudioFileFrames / (double)SAMPLING_RATE;
            float scrollWidth = mWaveformView.getWidth();
            float viewWidth = mScrollView.getWidth();
            float targetX = (float)(currentTime / audioDuration) * scrollWidth;
            targetX = targetX - (viewWidth * 3f / 4f); // 再生位置を右75%に
            float maxScroll = Math.max(0, scrollWidth - viewWidth);
            targetX = Math.max(0, Math.min(targetX, maxScroll));
            mScrollView.scrollTo((int)targetX, 0);
        }
    }

    // ========== 10秒戻し / 送り ==========

    private void seekByOffset(double offsetSec) {
        if (!mIsPlaying || mTotalDuration <= 0) return;

        double elapsed = mIsPaused ? 0 : (System.nanoTime() - mPlayStartTimeNanos) / 1_000_000_000.0;
        double currentTime = mTimeOffset + elapsed * mPlaybackRate;
        double newTime = Math.max(0, Math.min(currentTime + offsetSec, mTotalDuration - 0.5));
        mTimeOffset = newTime;
        mPlayStartTimeNanos = System.nanoTime();

        // 即座に止めて新しい位置から再生し直す
        boolean slow = mIsSlowPlay;
        stopPlaying();
        if (slow) toggleSlowPlay();
        startPlayingFromOffset(newTime);
        if (mListener != null) mListener.onStartedPlayingFromSeek();
    }

    /**
     * Restarts output from memory without rereading the file; 12.5 s becomes sample 12.5 × 44,100
     * = 551,250, clamped to the last sample.
     */
    private void startPlayingFromOffset(double startTime) {
        if (mPlaybackBuffer == null || mPlaybackBuffer.length == 0) return;

        int startOffset = (int)(startTime * SAMPLING_RATE);
        startOffset = Math.max(0, Math.min(startOffset, mPlaybackBuffer.length - 1));
        final int startFrame = startOffset;

        mIsPlaying = true;
        mIsPaused = false;
        mTimeOffset = startTime;
        mPlayStartTimeNanos = System.nanoTime();

        int bufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);

        mPlaybackThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            mAudioTrack.play();

            // 半速の場合はPlaybackParamsで設定
            if (mIsSlowPlay) {
                try {
                    android.media.PlaybackParams params = new android.media.PlaybackParams();
                    params.setSpeed(mPlaybackRate);
                    params.setPitch(1.0f);
                    mAudioTrack.setPlaybackParams(params);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            int offset = startFrame;
            int writeSize = 1024;

            while (mIsPlaying && offset < mPlaybackBuffer.length) {
                if (mIsPaused) {
                    try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                    continue;
                }
                int toWrite = Math.min(writeSize, mPlaybackBuffer.length - offset);
                mAudioTrack.write(mPlaybackBuffer, offset, toWrite);
                offset += toWrite;
            }

            if (offset >= mPlaybackBuffer.length) {
                mHandler.post(() -> {
                    mIsPlaying = false;
                    resetSlowPlay();
                    if (mListener != null) mListener.onFinishedPlaying();
                });
            }
        });
        mPlaybackThread.start();

        startProgressTimer();
    }

    // ========== 倍速再生 ==========

    private void toggleSlowPlay() {
        mIsSlowPlay = !mIsSlowPlay;

        // 現在の位置を保持
        double elapsed = mIsPaused ? 0 : (System.nanoTime() - mPlayStartTimeNanos) / 1_000_000_000.0;
        double currentTime = mTimeOffset + elapsed * mPlaybackRate;

        if (mIsSlowPlay) {
            mPlaybackRate = 0.5f;
            mSlowPlayButton.setText("x1.0");
            mSlowPlayButton.setTextColor(Color.WHITE);
            GradientDrawable bg = (GradientDrawable) mSlowPlayButton.getBackground();
            if (bg != null) bg.setColor(ThemePalette.ACCENT);
        } else {
            mPlaybackRate = 1.0f;
            mSlowPlayButton.setText("x0.5");
            mSlowPlayButton.setTextColor(Color.parseColor("#666666"));
            GradientDrawable bg = (GradientDrawable) mSlowPlayButton.getBackground();
            if (bg != null) bg.setColor(Color.WHITE);
        }

        mTimeOffset = currentTime;
        mPlayStartTimeNanos = System.nanoTime();

        // 再生中なら即座にPlaybackParams適用
        if (mAudioTrack != null) {
            try {
                android.media.PlaybackParams params = new android.media.PlaybackParams();
                params.setSpeed(mPlaybackRate);
                params.setPitch(1.0f);
                mAudioTrack.setPlaybackParams(params);
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on stop and on natural completion, so each new playback begins at normal speed with
     * the "x0.5" label.
     */
    private void resetSlowPlay() {
        mIsSlowPlay = false;
        mPlaybackRate = 1.0f;
        mSlowPlayButton.setText("x0.5");
        mSlowPlayButton.setTextColor(Color.parseColor("#666666"));
        GradientDrawable bg = (GradientDrawable) mSlowPlayButton.getBackground();
        if (bg != null) bg.setColor(Color.WHITE);
    }

    // ========== Marker Persistence ==========

    private void saveBeatMarkers() {
        SharedPreferences prefs = getContext().getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mBeatMarkerFrames.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(mBeatMarkerFrames.get(i));
        }
        prefs.edit().putString("lastBeatMarkerFrames", sb.toString()).apply();
    }

    // ========== Movie Generation ==========

    private void generateMovie(final String title, final String message) {
        if (mRecordingFile == null || !mRecordingFile.exists()) return;

        // プログレスインジケータ表示
        mMovieProgressBar = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams progLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progLp.gravity = Gravity.CENTER;
        addView(mMovieProgressBar, progLp);

        // ラベル追加
        mMovieProgressLabel = new TextView(getContext());
        mMovieProgressLabel.setText(getContext().getString(R.string.si_movie_preparing));
        mMovieProgressLabel.setTextColor(Color.parseColor("#666666"));
        mMovieProgressLabel.setTextSize(14);
        mMovieProgressLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLp.gravity = Gravity.CENTER;
        labelLp.topMargin = (int)(48 * mDensity);
        addView(mMovieProgressLabel, labelLp);

        setShareButtonEnabled(false);

        new Thread(() -> {
            try {
                File videoFile = generateMovieFile(title, message);
                if (videoFile != null && videoFile.exists()) {
                    // 映像と音声を結合
                    final File finalFile = mergeAudioToVideo(videoFile);
                    mHandler.post(() -> {
                        removeMovieIndicator();
                        setShareButtonEnabled(true);
                        if (mListener != null && finalFile != null) {
                            mListener.onRequestShareMovie(finalFile);
                        }
                    });
                } else {
                    mHandler.post(() -> {
                        removeMovieIndicator();
                        setShareButtonEnabled(true);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(() -> {
                    removeMovieIndicator();
                    setShareButtonEnabled(true);
                });
            }
        }).start();
    }

    /**
     * Either view may already be gone; each is removed only if still referenced.
     */
    private void removeMovieIndicator() {
        if (mMovieProgressBar != null) {
            removeView(mMovieProgressBar);
            mMovieProgressBar = null;
        }
        if (mMovieProgressLabel != null) {
            removeView(mMovieProgressLabel);
            mMovieProgressLabel = null;
        }
    }

    // バックグラウンドスレッドから呼ばれる
    private File generateMovieFile(String title, String message) throws Exception {
        int frameRate = 24;
        double duration = mTotalDuration > 0 ? mTotalDuration : 1.0;
        // 60秒以上の場合は10fps
        if (duration >= 60) {
            frameRate = 10;
        }
        long totalFrames = (long)(duration * frameRate);

        int width = 540;
        int height = 960;
        int bitRate = 2_000_000;

        // 出力ファイル
        File outputFile = new File(getContext().getFilesDir(), "share_movie.mp4");
        // A fixed name is reused, so each movie replaces the previous one.
        if (outputFile.exists()) outputFile.delete();

        // H.264エンコーダを列挙し、優先順のカラーフォーマットに対応するものを選択
        int[] preferredColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        };
        int selectedColorFormat = 0;
        android.media.MediaCodecInfo selectedEncoderInfo = null;

        android.media.MediaCodecList codecList = new android.media.MediaCodecList(
                android.media.MediaCodecList.REGULAR_CODECS);
        for (android.media.MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase("video/avc")) continue;
                android.media.MediaCodecInfo.CodecCapabilities caps =
                        info.getCapabilitiesForType(type);
                for (int cf : preferredColorFormats) {
                    for (int supported : caps.colorFormats) {
                        if (supported == cf) {
                            selectedColorFormat = cf;
                            selectedEncoderInfo = info;
                            break;
                        }
                    }
                    if (selectedColorFormat != 0) break;
                }
                if (selectedColorFormat != 0) break;
            }
            if (selectedColorFormat != 0) break;
        }

        if (selectedColorFormat == 0) {
            // fallback：デフォルトのFlexible
            selectedColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }

        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectedColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // 対応encoderから選択、なければ指定なし
        MediaCodec encoder;
        if (selectedEncoderInfo != null) {
            encoder = MediaCodec.createByCodecName(selectedEncoderInfo.getName());
        } else {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        MediaMuxer muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int videoTrackIndex = -1;
        boolean muxerStarted = false;

        for (long i = 0; i < totalFrames; i++) {
            // Frame 360 of 720 gives 0.5, so the view shows the state halfway through.
            double progress = (double)i / totalFrames;

            // UIスレッドで波形ビューを直接レンダリング
            Bitmap frame = null;
            final boolean[] done = new boolean[1];
            final Bitmap[] frameHolder = new Bitmap[1];
            final Object lock = new Object();

            // Views may only be drawn on the UI thread, so the snapshot is posted and this worker
            // waits on the lock; wait(1000) loops until the posted block has stored the bitmap.
            mHandler.post(() -> {
                mWaveformView.setProgress((float)progress);
                if (mAudioFileFrames > 0 && mWaveformView.getWidth() > 0) {
                    double audioDuration = mAudioFileFrames / (double)SAMPLING_RATE;
                    double currentTimeSec = mTotalDuration * progress;
                    float scrollWidth = mWaveformView.getWidth();
                    float viewWidth = mScrollView.getWidth();
                    float targetX = (float)(currentTimeSec / audioDuration) * scrollWidth
                            - (viewWidth * 3f / 4f);
                    float maxScroll = Math.max(0, scrollWidth - viewWidth);
                    targetX = Math.max(0, Math.min(targetX, maxScroll));
                    mScrollView.scrollTo((int)targetX, 0);
                }
                int curSec = (int)(mTotalDuration * progress);
                int totSec = (int)mTotalDuration;
                mTimeLabel.setText(String.format(Locale.US, "%d:%02d / %d:%02d",
                        curSec / 60, curSec % 60, totSec / 60, totSec % 60));

                // ボタン類とラベルを一時非表示
                mShareButton.setVisibility(View.INVISIBLE);
                mRewindButton.setVisibility(View.INVISIBLE);
                mForwardButton.setVisibility(View.INVISIBLE);
                mSlowPlayButton.setVisibility(View.INVISIBLE);
                if (mMovieProgressLabel != null) mMovieProgressLabel.setVisibility(View.INVISIBLE);
                if (mMovieProgressBar != null) mMovieProgressBar.setVisibility(View.INVISIBLE);
                Bitmap fb = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(fb);
                draw(c);
                mShareButton.setVisibility(View.VISIBLE);
                mRewindButton.setVisibility(View.VISIBLE);
                mForwardButton.setVisibility(View.VISIBLE);
                mSlowPlayButton.setVisibility(View.VISIBLE);
                if (mMovieProgressLabel != null) mMovieProgressLabel.setVisibility(View.VISIBLE);
                if (mMovieProgressBar != null) mMovieProgressBar.setVisibility(View.VISIBLE);

                synchronized (lock) {
                    frameHolder[0] = fb;
                    done[0] = true;
                    lock.notify();
                }
            });

            synchronized (lock) {
                while (!done[0]) {
                    lock.wait(1000);
                }
                frame = done[0] ? frameHolder[0] : null;
            }
            if (frame == null) continue;

            // 540x960のキャンバスを作成して合成
            Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);

            // リキッドグレーの背景
            canvas.drawColor(Color.parseColor("#EFEAED"));

            // 波形ビューを縦25%〜75%の領域にスケール
            int topPad = (int)(height * 0.25f);
            int bottom = (int)(height * 0.75f);
            int cardHeight = bottom - topPad;
            Bitmap scaled = Bitmap.createScaledBitmap(frame, width, cardHeight, true);
            frame.recycle();

            // 角丸の白カード ＋ シャドウ
            float cardRadius = height * 0.012f;
            RectF cardRect = new RectF(0, topPad, width, bottom);
            Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cardPaint.setColor(Color.WHITE);
            cardPaint.setShadowLayer(8f, 0, 3f, 0x33000000);
            canvas.drawRoundRect(cardRect, cardRadius, cardRadius, cardPaint);

            // カード内に波形を角丸クリップで描画
            Bitmap clipped = Bitmap.createBitmap(width, cardHeight, Bitmap.Config.ARGB_8888);
            Canvas clipCanvas = new Canvas(clipped);
            Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF clipRect = new RectF(0, 0, width, cardHeight);
            clipCanvas.drawRoundRect(clipRect, cardRadius, cardRadius, clipPaint);
            clipPaint.setXfermode(new android.graphics.PorterDuffXfermode(
                    android.graphics.PorterDuff.Mode.SRC_IN));
            clipCanvas.drawBitmap(scaled, 0, 0, clipPaint);
            canvas.drawBitmap(clipped, 0, topPad, null);
            scaled.recycle();
            clipped.recycle();

            // テキストオーバーレイ
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // タイトル
            if (title != null && !title.isEmpty()) {
                textPaint.setColor(Color.parseColor("#333333"));
                textPaint.setTextSize(height * 0.045f);
                textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(title, width / 2f, height * 0.13f, textPaint);
            }

            // メッセージ（タイトルの次の行に配置）
            if (message != null && !message.isEmpty()) {
                textPaint.setColor(Color.parseColor("#666666"));
                textPaint.setTextSize(height * 0.03f);
                textPaint.setTypeface(android.graphics.Typeface.DEFAULT);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(message, width / 2f, height * 0.2f, textPaint);
            }

            // ブランド（波形下部の余白に配置）
            textPaint.setColor(Color.parseColor("#999999"));
            textPaint.setTextSize(height * 0.022f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(android.graphics.Typeface.DEFAULT);
            canvas.drawText("Smart Metronome & Tuner",
                    width / 2f, height * 0.95f, textPaint);

            // キャンバスをYUVに変換してエンコード
            int inputIndex = encoder.dequeueInputBuffer(10_000);
            if (inputIndex >= 0) {
                // The Image form carries plane strides, so it suits any layout; without one the
                // frame is packed as a plain byte array in the chosen format.
                android.media.Image image = encoder.getInputImage(inputIndex);
                if (image != null) {
                    fillImageFromBitmap(image, canvasBitmap);
                } else {
                    // フォールバック: 従来のByteBuffer方式
                    java.nio.ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        byte[] yuvData = bitmapToYUV420(canvasBitmap, selectedColorFormat);
                        int putSize = Math.min(yuvData.length, inputBuffer.capacity());
                        inputBuffer.put(yuvData, 0, putSize);
                    }
                }
                // 540 × 960 × 3 / 2 = 777,600 bytes per frame; frame 48 at 24 fps is stamped
                // 1,000,000 × 48 / 24 = 2,000,000 µs.
                encoder.queueInputBuffer(inputIndex, 0,
                        width * height * 3 / 2, 1000000L * i / frameRate, 0);
            }
            canvasBitmap.recycle();

            // エンコード済みデータをMuxerへ書き出す
            while (true) {
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxerStarted) {
                        videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (outputIndex >= 0) {
                    java.nio.ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                    if (outputBuffer != null && bufferInfo.size > 0 && muxerStarted) {
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                    }
                    encoder.releaseOutputBuffer(outputIndex, false);
                } else {
                    break;
                }
            }
        }

        // EOSを通知
        int inputIndex = encoder.dequeueInputBuffer(10_000);
        if (inputIndex >= 0) {
            encoder.queueInputBuffer(inputIndex, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000);
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxerStarted) {
                    videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (outputIndex >= 0) {
                java.nio.ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                if (outputBuffer != null && bufferInfo.size > 0 && muxerStarted) {
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                }
                encoder.releaseOutputBuffer(outputIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else {
                break;
            }
        }

        encoder.stop();
        encoder.release();
        if (muxerStarted) muxer.stop();
        muxer.release();

        // 動画生成完了：UIを初期状態に戻す
        mHandler.post(() -> {
            mWaveformView.setProgress(0f);
            mScrollView.scrollTo(0, 0);
            mTimeLabel.setText("0:00 / 0:00");
        });

        return outputFile;
    }

    /**
     * Writes the bitmap into the encoder's planes one row at a time, honouring each plane's row
     * and pixel stride; chroma is taken from the average of each 2×2 block, so width and height
     * must be even.
     */
    private void fillImageFromBitmap(android.media.Image image, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        android.media.Image.Plane[] planes = image.getPlanes();
        java.nio.ByteBuffer yBuf = planes[0].getBuffer();
        java.nio.ByteBuffer uBuf = planes[1].getBuffer();
        java.nio.ByteBuffer vBuf = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();
        int uRowStride = planes[1].getRowStride();
        int vRowStride = planes[2].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();

        // Yプレーン
        byte[] yRow = new byte[Math.max(yRowStride, width)];
        for (int y = 0; y < height; y++) {
            java.util.Arrays.fill(yRow, (byte)0);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                // Integer RGB-to-Y with coefficients scaled by 256: white gives (220 × 255 + 128)
                // >> 8 + 16 = 235, black gives 16.
                int yVal = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yRow[x * yPixelStride] = (byte)Math.max(0, Math.min(255, yVal));
            }
            yBuf.position(y * yRowStride);
            yBuf.put(yRow, 0, Math.min(yRowStride, yBuf.remaining()));
        }

        // UVプレーン
        int uvH = height / 2;
        int uvW = width / 2;
        // A pixel stride of 2 on both chroma planes is handled as interleaved chroma, with U,V
        // pairs written through the U plane's buffer only.
        if (uPixelStride == 2 && vPixelStride == 2) {
            // インターリーブ形式（NV12/NV21）: UとVが交互に並ぶ
            byte[] uvRow = new byte[Math.max(uRowStride, uvW * 2)];
            for (int y = 0; y < uvH; y++) {
                java.util.Arrays.fill(uvRow, (byte)0);
                for (int x = 0; x < uvW; x++) {
                    int r0 = 0, g0 = 0, b0 = 0;
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int p = pixels[(y * 2 + dy) * width + x * 2 + dx];
                            r0 += (p >> 16) & 0xFF;
                            g0 += (p >> 8) & 0xFF;
                            b0 += p & 0xFF;
                        }
                    r0 /= 4; g0 /= 4; b0 /= 4;
                    // For a neutral grey the U and V terms cancel, so both come out at 128.
                    int uVal = ((-38 * r0 - 74 * g0 + 112 * b0 + 128) >> 8) + 128;
                    int vVal = ((112 * r0 - 94 * g0 - 18 * b0 + 128) >> 8) + 128;
                    uVal = Math.max(0, Math.min(255, uVal));
                    vVal = Math.max(0, Math.min(255, vVal));
                    uvRow[x * 2] = (byte)uVal;
                    uvRow[x * 2 + 1] = (byte)vVal;
                }
                uBuf.position(y * uRowStride);
                uBuf.put(uvRow, 0, Math.min(uRowStride, uBuf.remaining()));
            }
        } else {
            // 独立形式: UとVが別々のプレーン
            byte[] uRow = new byte[Math.max(uRowStride, uvW)];
            byte[] vRow = new byte[Math.max(vRowStride, uvW)];
            for (int y = 0; y < uvH; y++) {
                java.util.Arrays.fill(uRow, (byte)0);
                java.util.Arrays.fill(vRow, (byte)0);
                for (int x = 0; x < uvW; x++) {
                    int r0 = 0, g0 = 0, b0 = 0;
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int p = pixels[(y * 2 + dy) * width + x * 2 + dx];
                            r0 += (p >> 16) & 0xFF;
                            g0 += (p >> 8) & 0xFF;
                            b0 += p & 0xFF;
                        }
                    r0 /= 4; g0 /= 4; b0 /= 4;
                    int uVal = ((-38 * r0 - 74 * g0 + 112 * b0 + 128) >> 8) + 128;
                    int vVal = ((112 * r0 - 94 * g0 - 18 * b0 + 128) >> 8) + 128;
                    uVal = Math.max(0, Math.min(255, uVal));
                    vVal = Math.max(0, Math.min(255, vVal));
                    uRow[x * uPixelStride] = (byte)uVal;
                    vRow[x * vPixelStride] = (byte)vVal;
                }
                uBuf.position(y * uRowStride);
                uBuf.put(uRow, 0, Math.min(uRowStride, uBuf.remaining()));
                vBuf.position(y * vRowStride);
                vBuf.put(vRow, 0, Math.min(vRowStride, vBuf.remaining()));
            }
        }
    }

    /**
     * Bitmapを指定のカラーフォーマットでYUVバイト配列に変換
     */
    private byte[] bitmapToYUV420(Bitmap bitmap, int colorFormat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int frameSize = width * height;
        int[] pixels = new int[frameSize];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] yuv = new byte[frameSize * 3 / 2];

        // SemiPlanar: UVが交互（NV12形式: UVUV...）
        // Planar: U、Vが連続（I420形式: UUUU...VVVV...）
        boolean isSemiPlanar =
            colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
            colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

        // Y平面: 全ピクセル
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = pixels[index];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                int yVal = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[index] = (byte)Math.max(0, Math.min(255, yVal));
            }
        }

        int uvHeight = height / 2;
        int uvWidth = width / 2;

        if (isSemiPlanar) {
            // UVインタリーブ形式（NV12）: U,Vが交互に並ぶ
            for (int y = 0; y < uvHeight; y++) {
                for (int x = 0; x < uvWidth; x++) {
                    int rAvg = 0, gAvg = 0, bAvg = 0;
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int p = pixels[(y * 2 + dy) * width + (x * 2 + dx)];
                            rAvg += (p >> 16) & 0xFF;
                            gAvg += (p >> 8) & 0xFF;
                            bAvg += p & 0xFF;
                        }
                    rAvg /= 4; gAvg /= 4; bAvg /= 4;
                    int uVal = ((-38 * rAvg - 74 * gAvg + 112 * bAvg + 128) >> 8) + 128;
                    int vVal = ((112 * rAvg - 94 * gAvg - 18 * bAvg + 128) >> 8) + 128;
                    // Interleaved rows hold uvWidth U,V pairs, so each chroma row spans width
                    // bytes after the Y plane.
                    int uvIndex = frameSize + y * width + x * 2;
                    yuv[uvIndex] = (byte)Math.max(0, Math.min(255, uVal));
                    yuv[uvIndex + 1] = (byte)Math.max(0, Math.min(255, vVal));
                }
            }
        } else {
            // 完全平面形式（I420）: U平面 -> V平面
            int uBase = frameSize;
            // Planar layout puts U at 518,400 and V a quarter frame later at 648,000 for 540×960.
            int vBase = frameSize + frameSize / 4;
            for (int y = 0; y < uvHeight; y++) {
                for (int x = 0; x < uvWidth; x++) {
                    int rAvg = 0, gAvg = 0, bAvg = 0;
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int p = pixels[(y * 2 + dy) * width + (x * 2 + dx)];
                            rAvg += (p >> 16) & 0xFF;
                            gAvg += (p >> 8) & 0xFF;
                            bAvg += p & 0xFF;
                        }
                    rAvg /= 4; gAvg /= 4; bAvg /= 4;
                    int uVal = ((-38 * rAvg - 74 * gAvg + 112 * bAvg + 128) >> 8) + 128;
                    int vVal = ((112 * rAvg - 94 * gAvg - 18 * bAvg + 128) >> 8) + 128;
                    yuv[uBase + y * uvWidth + x] = (byte)Math.max(0, Math.min(255, uVal));
                    yuv[vBase + y * uvWidth + x] = (byte)Math.max(0, Math.min(255, vVal));
                }
            }
        }
        return yuv;
    }

    /**
     * Adds the video track and, if the recording yields samples and AAC encodes, an audio track
     * before starting the muxer, then copies all video samples followed by all audio samples; on
     * success the video-only file is deleted, and on failure it is returned unchanged.
     */
    private File mergeAudioToVideo(File videoFile) {
        try {
            File outputFile = new File(getContext().getFilesDir(), "share_movie_final.mp4");
            if (outputFile.exists()) outputFile.delete();

            MediaMuxer muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // 映像トラック: 抽出から取得
            MediaExtractor videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoFile.getPath());
            int videoTrack = -1;
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat fmt = videoExtractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    videoExtractor.selectTrack(i);
                    videoTrack = muxer.addTrack(fmt);
                    break;
                }
            }

            // 音声トラック: PCMデータから直接MediaCodecを構成してエンコード
            MediaExtractor audioExtractor = null;
            int audioTrack = -1;
            short[] pcmData = loadWavPcmData(mRecordingFile);
            if (pcmData != null && pcmData.length > 0) {
                File audioFile = encodePcmToAac(pcmData);
                if (audioFile != null && audioFile.exists()) {
                    audioExtractor = new MediaExtractor();
                    audioExtractor.setDataSource(audioFile.getPath());
                    for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                        MediaFormat fmt = audioExtractor.getTrackFormat(i);
                        String mime = fmt.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("audio/")) {
                            audioExtractor.selectTrack(i);
                            audioTrack = muxer.addTrack(fmt);
                            break;
                        }
                    }
                }
            }

            muxer.start();

            // Each compressed sample is read whole into this 1 MiB buffer, so a single sample must
            // fit in it.
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(1048576);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // 映像
            if (videoTrack >= 0) {
                while (true) {
                    int size = videoExtractor.readSampleData(buffer, 0);
                    if (size < 0) break;
                    bufferInfo.offset = 0;
                    bufferInfo.size = size;
                    bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    bufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, buffer, bufferInfo);
                    videoExtractor.advance();
                }
            }

            // 音声（対応している場合のみ）
            if (audioTrack >= 0 && audioExtractor != null) {
                while (true) {
                    int size = audioExtractor.readSampleData(buffer, 0);
                    if (size < 0) break;
                    bufferInfo.offset = 0;
                    bufferInfo.size = size;
                    bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    bufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrack, buffer, bufferInfo);
                    audioExtractor.advance();
                }
                audioExtractor.release();
            }

            videoExtractor.release();
            muxer.stop();
            muxer.release();

            videoFile.delete(); // 一時ファイル削除

            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            return videoFile; // マージ失敗時は映像のみ
        }
    }

    /**
     * PCMデータをAAC(.m4a)にエンコード
     */
    private File encodePcmToAac(short[] pcmData) {
        try {
            File aacFile = new File(getContext().getFilesDir(), "temp_audio.m4a");
            if (aacFile.exists()) aacFile.delete();

            // AACエンコーダを構成
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLING_RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaMuxer muxer = new MediaMuxer(aacFile.getPath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            boolean muxerStarted = false;

            int pcmOffset = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEos = false;
            boolean outputEos = false;

            while (!outputEos) {
                if (!inputEos) {
                    int inIdx = encoder.dequeueInputBuffer(10000);
                    if (inIdx >= 0) {
                        java.nio.ByteBuffer inBuf = encoder.getInputBuffer(inIdx);
                        if (inBuf != null) {
                            inBuf.clear();
                            // Two bytes per sample, so an 8,192-byte input buffer takes 4,096
                            // samples; a chunk at sample 44,100 is stamped 1,000,000 µs.
                            int maxSamples = inBuf.capacity() / 2;
                            int samples = Math.min(pcmData.length - pcmOffset, maxSamples);
                            if (samples > 0) {
                                for (int i = 0; i < samples; i++) {
                                    inBuf.putShort(pcmData[pcmOffset + i]);
                                }
                                encoder.queueInputBuffer(inIdx, 0, samples * 2,
                                        (long)(pcmOffset) * 1_000_000 / SAMPLING_RATE, 0);
                                pcmOffset += samples;
                            } else {
                                encoder.queueInputBuffer(inIdx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEos = true;
                            }
                        }
                    }
                }

                int outIdx = encoder.dequeueOutputBuffer(info, 10000);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxerStarted) {
                        track = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (outIdx >= 0) {
                    java.nio.ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                    if (outBuf != null && info.size > 0 && muxerStarted) {
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        muxer.writeSampleData(track, outBuf, info);
                    }
                    encoder.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEos = true;
                    }
                }
            }

            encoder.stop();
            encoder.release();
            if (muxerStarted) muxer.stop();
            muxer.release();
            return aacFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 300 seconds, checked by the capture thread against the bytes written.
     */
    private static final int MAX_RECORDING_SECONDS = 300;
}
