package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams metronome clicks into mAudioTrack from a worker Runnable and records the sample position
 * of each beat in the sync lists. Each Runnable loops while mPlaying. mCount cycles 0..1 in the
 * 1_x runnables and 0..2 in mRunnable2_0.
 */
public class Metronome {
    /**
     * Countdown click used when mCount is 0.
     */
    private final byte[] mSoundCount;
    /**
     * Countdown click used when mCount is not 0.
     */
    private final byte[] mSoundCount1;

    /**
     * Each sync list is only added to inside a synchronized block on that same list, so any reader
     * must lock the list too.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
    private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<>();

    private boolean mPlaying;
    private float mBpm;
    private AudioTrack mAudioTrack;
    private int mCount;
    /**
     * Total bytes handed to mAudioTrack so far. Halved wherever a sample position is needed,
     * because size counts two bytes per sample.
     */
    private int mWrite;
    private boolean mCountDownFinished;

    /**
     * Each beat is split into two subdivisions, or one when sSoundPattern is 9.
     */
    private final Runnable mRunnable1_1 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, sizeList, wave_delay, sub_delay;

            while (mPlaying) {
                // update() runs once per two-beat cycle, or on every beat in program mode 2. A
                // true result ends playback.
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                // Snapshot of the tempo, used to detect a change made while the gap after the
                // click is being written.
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    repeat = 1;
                } else {
                    repeat = 2;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    // Sounds are fetched again for every subdivision, so a change of sound takes
                    // effect on the next one.
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        // The accent can only fall on the first subdivision of count 0. Later
                        // subdivisions use soundSub.
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // Bytes per subdivision. At 120 bpm, 44100 Hz and repeat 2: 60/2/120*44100 =
                    // 11025 samples, times 2 gives 22050 bytes.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    sizeList = sound.length;
                    // A click longer than the subdivision is cut off. Silence fills the rest, so
                    // every subdivision spans exactly size bytes.
                    wave_delay = Math.min(sizeList, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        synchronized (mFlushSyncs) {
                            // No flush entry is made at position 0, so the very first beat has
                            // none.
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    // Bell positions are placed 5880 samples before the beat and
                                    // are recorded only on count 0.
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    // Period in ms. At 120 bpm it is 500.
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    // Position halfway through the whole beat (size * repeat
                                    // bytes), converted to samples.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            // During the countdown only the first subdivision clicks. New arrays
                            // are zero-filled, so this writes silence and keeps the timing
                            // unchanged.
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    // Silence is written in 1024-byte chunks so that a tempo change by another
                    // thread during the gap can change the remaining length. At 44100 Hz each
                    // chunk is 512 samples, about 11.6 ms.
                    while (true) {
                        // Tempo tracking is skipped in program mode 2.
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                int newSubDelay = size - Math.min(sound.length, size);
                                // Remaining gap = new gap length minus the silence already written
                                // (sub_delay - sub_delay_diff).
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                // The written silence already exceeds the new gap, so this
                                // subdivision ends at once, slightly long.
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (1024 >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                            sub_delay_diff -= 1024;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                // Alternates 0 and 1, so update() and the accent land on every second beat.
                mCount %= 2;
                // Runs after the count has advanced, so the countdown check sees the next beat's
                // count.
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable1_1, but with three subdivisions per beat.
     */
    private final Runnable mRunnable1_2 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, sizeList, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    repeat = 1;
                } else {
                    // Three subdivisions per beat, or one when sSoundPattern is 9.
                    repeat = 3;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // At 120 bpm, 44100 Hz and repeat 3: 7350 samples, giving 14700 bytes.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    sizeList = sound.length;
                    wave_delay = Math.min(sizeList, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            // Countdown silence for the subdivisions that do not click.
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    // Silence in 1024-byte chunks so a tempo change can shorten or lengthen the
                    // remaining gap.
                    while (true) {
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                int newSubDelay = size - Math.min(sound.length, size);
                                // Remaining gap = new gap length minus the silence already
                                // written.
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (1024 >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                            sub_delay_diff -= 1024;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                mCount %= 2;
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable1_1, but with four subdivisions per beat.
     */
    private final Runnable mRunnable1_3 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, sizeList, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    repeat = 1;
                } else {
                    // Four subdivisions per beat, or one when sSoundPattern is 9.
                    repeat = 4;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // At 120 bpm, 44100 Hz and repeat 4: 5512.5 rounds to 5513 samples, giving
                    // 11026 bytes. The rounding drifts slightly against the beat length.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    sizeList = sound.length;
                    wave_delay = Math.min(sizeList, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            // Countdown silence for the subdivisions that do not click.
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                int newSubDelay = size - Math.min(sound.length, size);
                                // Remaining gap = new gap length minus the silence already
                                // written.
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (1024 >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                            sub_delay_diff -= 1024;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                mCount %= 2;
                checkCountDown();
            }
        }
    };

    /**
     * One click per beat with no subdivisions, on a three-beat cycle. Program mode 2 also records
     * a ProgramSyncSaver on every beat.
     */
    private final Runnable mRunnable2_0 = new Runnable() {
        public void run() {
            float bpm;
            byte[] sound, soundAccent, soundBeat;
            int size, sizeList, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                // In program mode 2 the tempo is scaled by sProgramSpeedRate. Tempo tracking below
                // is skipped in that mode, so this scaled value is never compared with the raw
                // mBpm.
                bpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1.0f);
                // ----- ビートワーク音生成 -----
                soundAccent = getSoundAccent();
                soundBeat = getSoundBeat();
                if (mCountDownFinished == false) {
                    // ----- カウントダウン時 -----
                    sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                } else {
                    sound = (GlobalManager.sAddAccent && mCount == 0 ? soundAccent : soundBeat);
                }
                // Bytes per beat. At 120 bpm and 44100 Hz: 22050 samples, giving 44100 bytes.
                size = (int) Math.round(mAudioTrack.getSampleRate() * (60.0 / bpm)) * 2;
                sizeList = sound.length;
                wave_delay = Math.min(sizeList, size);
                sub_delay = size - wave_delay;
                // ----- 同期情報を記録 -----
                synchronized (mFlushSyncs) {
                    // No flush entry is made at position 0, so the very first beat has none.
                    if (mWrite > 0) {
                        mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                    }
                }
                if (GlobalManager.sPlayMode == 1) {
                    synchronized (mBellSyncs) {
                        if (mCount == 0) {
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                } else if (GlobalManager.sPlayMode == 2) {
                    synchronized (mProgramSyncs) {
                        // Uses the same 5880-sample offset as the bell entries, but is recorded on
                        // every beat together with its count.
                        mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                    }
                }
                if (mCountDownFinished == true) {
                    synchronized (mSwingSyncs) {
                        if (GlobalManager.sPendulumEnd) {
                            mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                        } else {
                            // Position halfway through the beat, converted to samples.
                            mSwingSyncs.add(new SwingSyncSaver((mWrite + size / 2) / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                        }
                    }
                }
                // ----- 音声書き込み開始 -----
                mWrite += mAudioTrack.write(sound, 0, wave_delay);
                // ----- BPM変化追従付きsub_delay再生ループ -----
                int sub_delay_diff = sub_delay;
                // Silence in 1024-byte chunks so a tempo change in modes other than 2 can adjust
                // the remaining gap.
                while (true) {
                    if (GlobalManager.sPlayMode != 2) {
                        if (bpm != mBpm) {
                            // ----- sub_delay算出 -----
                            size = (int) Math.round(60.0 / mBpm * mAudioTrack.getSampleRate()) * 2;
                            int newSubDelay = size - Math.min(sound.length, size);
                            // Remaining gap = new gap length minus the silence already written. A
                            // negative result ends the beat at once.
                            sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                            bpm = mBpm;
                            if (sub_delay_diff < 0) {
                                break;
                            }
                            sub_delay = newSubDelay;
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ2 -----
                    if (1024 >= sub_delay_diff) {
                        mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                        break;
                    } else {
                        mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                        sub_delay_diff -= 1024;
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                // Cycles 0, 1, 2, so update() and the accent land on every third beat.
                mCount %= 3;
                checkCountDown();
            }
        }
    };

    /**
     * The same Runnable instance as mRunnable2_0, not a copy. Both names run identical code on the
     * same fields.
     */
    private final Runnable mRunnableForProgram3_4 = mRunnable2_0;
}
