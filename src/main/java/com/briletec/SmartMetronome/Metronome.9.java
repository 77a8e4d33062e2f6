package com.briletec.SmartMetronome;

import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams a click track into mAudioTrack from one of several loop Runnables. For selected slots it
 * records the 16-bit sample position in the written stream where they begin.
 */
public class Metronome {
    private AudioTrack mAudioTrack;

    /**
     * These are the count-in sounds. In mRunnable8_3, mSoundCount plays on passes with mCount 0
     * and mSoundCount1 on the others. In the seven-slot loops, mSoundCount marks the first slot of
     * each group.
     */
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;

    /**
     * The writer loops add to each sync list only while holding that list's own monitor, so any
     * reader must lock the same list.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();

    private boolean mPlaying;
    private float mBpm;

    // Count 1回目か
    private int mCount;
    /**
     * Running sum of what mAudioTrack.write returns, in bytes. mWrite / 2 is the 16-bit sample
     * position where the next write lands, and that is the position the sync entries store.
     */
    private int mWrite;
    /**
     * While false, the loops play count-in sounds and record no swing entries.
     */
    private boolean mCountDownFinished;

    /**
     * Each outer pass writes one beat (60 / mBpm seconds) split into div slots. mCount alternates
     * 0, 1, so the accent, the bell entry and mSoundCount fall on every other pass.
     */
    private final Runnable mRunnable8_3 = new Runnable() {
        @Override
        public void run() {
            // update() runs on every pass in play mode 2. Otherwise it runs only when mCount is 0,
            // so outside mode 2 the loop can stop only at a pass with mCount 0. A true result ends
            // the loop.
            while (mPlaying && ((mCount == 0) ?
                    !update() :
                    GlobalManager.sPlayMode != 2 || !update()))
            {
                // The padding loops compare against this value; if mBpm changes while silence is
                // being written, the current slot is resized.
                float oldTempo = mBpm;

                // 一小節を構成する分割数
                int div = GlobalManager.sSoundPattern == 9 ? 3 : 6;

                // With sound pattern 9 each of the 3 slots uses its own voice sample. Otherwise
                // slot 0 gets the beat and the other slots get the sub click.
                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート、他はアップビートの音データ
                    final byte[] sound = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundAccent();
                    // 一拍分の音のデータ
                    byte[] beat = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundBeat();
                    // 16部音符のデータ
                    byte[] sub = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundSub();
                    byte[] writeBuf;
                    // During the count-in only slot 0 carries the count sound; the other slots get
                    // silence of the same length below.
                    if (!mCountDownFinished) {
                        writeBuf = (mCount == 0) ?
                            mSoundCount :
                            mSoundCount1;
                    }
                    else if (mCount == 0 && i == 0) {
                        // The accent replaces the beat only on slot 0 of a pass with mCount 0.
                        writeBuf = GlobalManager.sAddAccent ?
                            sound :
                            beat;
                    }
                    else {
                        writeBuf = (i == 0 ?
                            beat :
                            sub);
                    }

                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    double playDur = 60.0 / div;     //拍のdouble表現
                    // Bytes per slot are the samples in 60 / div seconds at mBpm, times 2 bytes
                    // per 16-bit sample. At 44100 Hz, 120 BPM and div 6: round(10 / 120 * 44100) =
                    // 3675 samples, 7350 bytes, and div slots make one beat.
                    int writeSize = (int) Math.round(
                                    playDur / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                    // A sound longer than its slot is cut off. A shorter one is followed by pdSize
                    // bytes of silence, so every slot keeps its computed length.
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    // Entries are added before the slot is written, so mWrite / 2 is the sample
                    // where this slot starts.
                    if (i == 0) {
                        // flush用同期
                        synchronized (mFlushSyncs) {
                            // No flush entry is made while nothing has been written yet, as on the
                            // very first slot.
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        // bell用同期
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    // The entry is placed 5880 samples before the slot start, so
                                    // it is negative while mWrite / 2 is below 5880.
                                    mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ - 5880,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                                }
                            }
                        }
                        // Swing entries start only after the count-in. Their length is one beat in
                        // milliseconds, e.g. 60 / 120 * 1000 = 500 ms.
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    // This marks the middle of the beat, writeSize * div / 2 bytes
                                    // on. At 120 BPM, 44100 Hz and div 6 that is 22050 bytes,
                                    // 11025 samples.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                        (mWrite + writeSize * div / 2) / 2 /* sizeof(short) */,
                                        (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                            }
                        }
                    }

                    // After the count-in every slot writes its sound; during it only slot 0 does.
                    if(mCountDownFinished){
                        mWrite += mAudioTrack.write(writeBuf, 0, length);
                    }
                    else{
                        if (i == 0) {
                            mWrite += mAudioTrack.write(writeBuf, 0, length);
                        }
                        else {
                            // Silence sized like the count sound keeps the slot length the same as
                            // when the sound is played.
                            mWrite += mAudioTrack.write(new byte[length], 0, length);
                        }
                    }

                    // 損を補正
                    int rest = pdSize;
                    // Pads with zeros in chunks of at most 1024 bytes, rechecking mBpm between
                    // chunks so a tempo change takes effect within the current slot. When rest is
                    // 0 the final write has length 0.
                    while (true) {
                        // In play mode 2 the slot keeps the size computed at its start.
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    playDur / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            // rest becomes the new padding total minus what is already padded
                            // (pdSize - rest). For example, pdSize 6000 with 3072 padded and
                            // newPdSize 4000 gives rest 928. With newPdSize 2000, rest is -1072
                            // and the slot ends at once.
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                // More silence was already written than the new tempo needs; the
                                // surplus stays in the stream.
                                break;
                            }
                            // Keeps pdSize - rest equal to the bytes padded so far, for the next
                            // recomputation.
                            pdSize = newPdSize;
                        }
                        if (1024 >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                        rest -= 1024;
                    }
                }
                mCount++;
                mCount %= 2;

                // Runs once per pass, after the whole beat is queued.
                checkCountDown();
            }
        }
    };

    /**
     * Writes seven slots of half a beat each (30 / mBpm seconds), grouped 3 + 2 + 2 with group
     * starts at slots 0, 3 and 5. update() is checked on every pass, and mCount is not used.
     */
    private final Runnable mRunnable9_9 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // The voice index restarts at 0 in each group: slots 0-2 use voices 0-2, and
                    // slots 3-4 and 5-6 use voices 0-1.
                    if (GlobalManager.sSoundPattern == 9) {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 3) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        }
                        else if (i < 5) {
                            sound = getSoundVoice(i - 3);
                            beat = sound;
                            sub = sound;
                        }
                        else {
                            sound = getSoundVoice(i - 5);
                            beat = sound;
                            sub = sound;
                        }
                    }
                    else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    byte[] writeBuf;
                    // Unlike mRunnable8_3, the count-in writes a sound in every slot: mSoundCount
                    // at group starts and mSoundCount1 elsewhere.
                    if (!mCountDownFinished) {
                        writeBuf = (i == 0 || i == 3 || i == 5) ?
                            mSoundCount :
                            mSoundCount1;
                    }
                    else if (i == 0) {
                        writeBuf = GlobalManager.sAddAccent ?
                            sound :
                            beat;
                    }
                    else {
                        // Group starts after slot 0 get the beat; all other slots get the sub
                        // sound.
                        writeBuf = (i == 3 || i == 5) ?
                            beat :
                            sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                            * mAudioTrack.getSampleRate());
                    // At 44100 Hz and 120 BPM, sampleNum = round(0.25 * 44100) = 11025 and
                    // writeSize is 22050 bytes; the seven slots span 3.5 beats.
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    // Here a flush entry is made for every slot, carrying the slot index where
                    // mRunnable8_3 passes mCount.
                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ - 5880,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }
                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            // Swing entries fall only on group starts. The 3-slot group lasts one
                            // and a half beats and a 2-slot group one beat.
                            if (i == 0) {
                                // With sPendulumEnd the length covers the whole group, 60 / 120 *
                                // 1000 * 1.5 = 750 ms at 120 BPM.
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                }
                                else {
                                    // This is the middle of the 3-slot group: sampleNum * 6 -
                                    // writeSize * 1.5 equals writeSize * 1.5 bytes past the start.
                                    // At 120 BPM and 44100 Hz that is 33075 bytes, truncated to
                                    // 16537 samples. The length is two slots, 500 ms.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                            + sampleNum * 6
                                            - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 3) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    // This is the middle of a 2-slot group: sampleNum * 4 -
                                    // writeSize equals one slot, writeSize bytes on.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                            + sampleNum * 4
                                            - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 5) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                            + sampleNum * 4
                                            - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    // Every slot writes its full sound, count-in included.
                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    // Same chunked padding and tempo recheck as in mRunnable8_3, with 30 / mBpm
                    // seconds per slot.
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (1024 >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                        rest -= 1024;
                    }
                }
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable9_9, but with groups 2 + 3 + 2 starting at slots 0, 2 and 5.
     */
    private final Runnable mRunnable9_10 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // Slots 0-1 use voices 0-1, slots 2-4 use voices 0-2, and slots 5-6 use voices
                    // 0-1.
                    if (GlobalManager.sSoundPattern == 9)
                    {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 2) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        }
                        else if (i < 5) {
                            sound = getSoundVoice(i - 2);
                            beat = sound;
                            sub = sound;
                        }
                        else {
                            sound = getSoundVoice(i - 5);
                            beat = sound;
                            sub = sound;
                        }
                    }
                    else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    // Count用処理
                    byte[] writeBuf;
                    if (!mCountDownFinished) {
                        writeBuf = (i == 0 || i == 2 || i == 5) ?
                                mSoundCount :
                                mSoundCount1;
                    }
                    else if (i == 0) {
                        writeBuf = GlobalManager.sAddAccent ?
                                sound :
                                beat;
                    }
                    else {
                        writeBuf = (i == 2 || i == 5) ?
                                beat :
                                sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                                    * mAudioTrack.getSampleRate());
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ - 5880,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 2) {
                                // The 3-slot group starts at slot 2 here, so it takes the 1.5-beat
                                // length and midpoint.
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                                    + sampleNum * 6
                                                    - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 5) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                            * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (1024 >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                        rest -= 1024;
                    }
                }
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable9_9, but with groups 2 + 2 + 3 starting at slots 0, 2 and 4.
     */
    private final Runnable mRunnable9_11 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // Slots 0-1 and 2-3 use voices 0-1, and slots 4-6 use voices 0-2.
                    if (GlobalManager.sSoundPattern == 9) {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 2) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        } else if (i < 4) {
                            sound = getSoundVoice(i - 2);
                            beat = sound;
                            sub = sound;
                        } else {
                            sound = getSoundVoice(i - 4);
                            beat = sound;
                            sub = sound;
                        }
                    } else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    byte[] writeBuf;
                    if (!mCountDownFinished) {
                        // Count用処理
                        writeBuf = (i == 0 || i == 2 || i == 4) ?
                                mSoundCount :
                                mSoundCount1;
                    } else if (i == 0) {
                        // Click初回時処理
                        writeBuf = GlobalManager.sAddAccent ?
                                sound :
                                beat;
                    } else {
                        // 最初の拍以外
                        writeBuf = (i == 2 || i == 4) ?
                                beat :
                                sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                                    * mAudioTrack.getSampleRate());
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ - 5880,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 2) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 4) {
                                // The 3-slot group comes last here, starting at slot 4.
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                                    + sampleNum * 6
                                                    - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                            * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (1024 >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                        rest -= 1024;
                    }
                }
                checkCountDown();
            }
        }
    };

}
