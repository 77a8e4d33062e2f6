package com.briletec.SmartMetronome;

import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams clicks into an AudioTrack by writing each count's sound followed by silence, so timing
 * comes from the byte count. mWrite totals the bytes written; halved, it gives the frame positions
 * stored in the sync lists.
 */
public class Metronome {
    private AudioTrack mAudioTrack;
    private int mCount;
    private boolean mCountDownFinished;
    private int mWrite;
    /**
     * Writers add to these lists only while holding the list's own lock, so readers must lock the
     * same list.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;
    private boolean mPlaying;
    private float mBpm;

    private final Runnable mRunnable7_7 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // Leaves the thread when update() returns true; this is checked once per bar.
                if (update()) return;

                // Tempo the gap lengths were computed with; each silence loop compares it with
                // mBpm to detect a change.
                float keepBpm = mBpm;

                // Five counts per bar grouped 3 + 2. Counts 0 and 3 start groups, and voice
                // samples run 0,1,2,0,1.
                for (int count = 0; count < 5; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundSub();
                    // During the count-down the group starts play mSoundCount and the rest
                    // mSoundCount1. After it, count 0 plays the accent (the beat sound if
                    // sAddAccent is off), count 3 the beat, and the others the sub sound.
                    if (!mCountDownFinished) {
                        first = count == 0 || count == 3 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 3 ? second : third;
                    }

                    // A count lasts half a beat, 30 / bpm seconds. offset is that in frames and
                    // duration in bytes, at two bytes per frame as the mWrite / 2 positions
                    // assume. At 120 bpm and 44100 Hz: 0.25 s, offset 11025, duration 22050.
                    double barmuSec = 30.0 / mBpm;
                    double barmuSmpl = barmuSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(barmuSmpl);
                    int duration = offset * 2;
                    // A sound longer than the count is cut to the count; adjustSize is the silence
                    // that fills the rest.
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    synchronized (mFlushSyncs) {
                        // Nothing is recorded before the first write, so the first count of
                        // playback has no flush entry.
                        if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, count));
                    }
                    if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                        if (count == 0) {
                            // Only in play mode 1, once per bar, 5880 frames before the bar start;
                            // this is negative on the opening bar when mWrite is 0.
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                    if (mCountDownFinished) synchronized (mSwingSyncs) {
                        if (count == 0) {
                            // With sPendulumEnd the swing starts at this count and spans the
                            // three-count group, 1.5 beats (750 ms at 120 bpm). Otherwise it
                            // starts at mWrite / 2 + 1.5 * offset frames, mid-group, and lasts one
                            // beat.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
                                        (int)Math.round(60.0 / mBpm * 1000.0 * 1.5)));
                            } else mSwingSyncs.add(new SwingSyncSaver((int)((mWrite + offset * 6 - duration * 1.5) / 2.0), (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        } else if (count == 3) {
                            // Two-count group: one beat from here with sPendulumEnd, otherwise
                            // starting at mWrite / 2 + offset, the middle of the group.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 4 - duration) / 2, (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        }
                    }

                    mWrite += mAudioTrack.write(second, 0, writeSize1);

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        // In play mode 2 a gap already started keeps its length; a new tempo
                        // applies from the next count.
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double barmuSec2 = 30.0 / mBpm;
                            double barmuSmpl2 = barmuSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(barmuSmpl2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            // Keeps the silence already written and recomputes only what is left:
                            // new gap minus (old gap minus remaining). Example: old gap 10000
                            // bytes with 4000 left means 6000 written, so a new gap of 8000 leaves
                            // 2000.
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            // If the new gap is shorter than the silence already written, the
                            // count ends at once rather than writing a negative length.
                            if (writeSizeRemain1 < 0) break;
                            // Later tempo changes within this gap are measured against the new gap
                            // length.
                            adjustSize = adjustSize2;
                        }

                        // Silence goes out in 1024-byte pieces so a tempo change is seen between
                        // pieces, not only after the whole gap.
                        int bufferSize = 1024;
                        if (bufferSize >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[bufferSize], 0, bufferSize);
                            writeSizeRemain1 -= bufferSize;
                        }
                    }
                }

                // Runs only after a whole bar is written, so mCountDownFinished is the same for
                // every count of a bar.
                checkCountDown();
            }
        }
    };

    private final Runnable mRunnable7_8 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (update()) return;

                float keepBpm = mBpm;

                // Grouped 2 + 3: counts 0 and 2 start groups, with voices 0,1,0,1,2. The accent
                // and swing rules mirror the 3 + 2 case.
                for (int count = 0; count < 5; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundSub();
                    if (!mCountDownFinished) {
                        first = count == 0 || count == 2 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 2 ? second : third;
                    }

                    double barmuSec = 30.0 / mBpm;
                    double barmuSmpl = barmuSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(barmuSmpl);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, count));
                    }
                    if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                        if (count == 0) {
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                    if (mCountDownFinished) synchronized (mSwingSyncs) {
                        if (count == 0) {
                            // Two-count group: one beat. Otherwise the swing starts at mWrite / 2
                            // + offset, mid-group.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 4 - duration) / 2, (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        } else if (count == 2) {
                            // Three-count group: 1.5 beats. Otherwise the swing starts at mWrite /
                            // 2 + 1.5 * offset.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
                                        (int)Math.round(60.0 / mBpm * 1000.0 * 1.5)));
                            } else mSwingSyncs.add(new SwingSyncSaver((int)((mWrite + offset * 6 - duration * 1.5) / 2.0), (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        }
                    }

                    mWrite += mAudioTrack.write(second, 0, writeSize1);

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double barmuSec2 = 30.0 / mBpm;
                            double barmuSmpl2 = barmuSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(barmuSmpl2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        int bufferSize = 1024;
                        if (bufferSize >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[bufferSize], 0, bufferSize);
                            writeSizeRemain1 -= bufferSize;
                        }
                    }
                }

                checkCountDown();
            }
        }
    };

    private final Runnable mRunnable8_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // update() runs only before a pass with mCount 0, or before every pass in play
                // mode 2.
                if (mCount == 0 ? update() : GlobalManager.sPlayMode == 2 ? update() : false) return;

                float keepBpm = mBpm;

                // The voice pattern splits the beat into three counts, one per voice sample;
                // otherwise there is one count per beat.
                int max = GlobalManager.sSoundPattern == 9 ? 3 : 1;
                for (int count = 0; count < max; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundSub();
                    if (!mCountDownFinished) {
                        first = mCount == 0 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (mCount == 0 && count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 0 ? second : third;
                    }

                    // Each count is 60 / max / bpm seconds, so a pass always lasts one beat. At
                    // 120 bpm, 44100 Hz and max 3: offset 7350 frames, duration 14700 bytes.
                    double barmuSec = 60.0 / max;
                    double barmuSmpl = barmuSec / mBpm * (double)mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(barmuSmpl);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    // Sync entries are made once per pass, at its first count; the flush entry
                    // carries mCount, the pass parity.
                    if (count == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                        if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                        // Both swings last one beat. Without sPendulumEnd the swing starts at
                        // mWrite / 2 + offset * max / 2 frames, half a beat in.
                        if (mCountDownFinished) synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * max) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                        }
                    }

                    if (mCountDownFinished) mWrite += mAudioTrack.write(second, 0, writeSize1);
                    else {
                        // During the count-down only the first count sounds. The others are
                        // written as silence of the same length so the timing is unchanged.
                        if (count == 0) mWrite += mAudioTrack.write(second, 0, writeSize1);
                        else mWrite += mAudioTrack.write(new byte[writeSize1], 0, writeSize1);
                    }

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double barmuSec2 = 60.0 / max;
                            double barmuSmpl2 = barmuSec2 / mBpm * (double)mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(barmuSmpl2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        int bufferSize = 1024;
                        if (bufferSize >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[bufferSize], 0, bufferSize);
                            writeSizeRemain1 -= bufferSize;
                        }
                    }
                }

                // mCount alternates 0 and 1, so accents, bells and update() fall on every other
                // pass.
                mCount++;
                mCount %= 2;

                checkCountDown();
            }
        }
    };

    private final Runnable mRunnable8_2 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? update() : GlobalManager.sPlayMode == 2 ? update() : false) return;

                float keepBpm = mBpm;

                // Always three counts of 20 / bpm seconds, a third of a beat, whatever the sound
                // pattern.
                int max = 3;
                for (int count = 0; count < max; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundSub();
                    if (!mCountDownFinished) {
                        first = mCount == 0 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (mCount == 0 && count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 0 ? second : third;
                    }

                    double barmuSec = 20.0 / mBpm;
                    double barmuSmpl = barmuSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(barmuSmpl);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    if (count == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                        if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                        // Without sPendulumEnd the swing starts at mWrite / 2 + 1.5 * offset
                        // frames, the middle of the beat.
                        if (mCountDownFinished) synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 6 / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                        }
                    }

                    if (mCountDownFinished) mWrite += mAudioTrack.write(second, 0, writeSize1);
                    else {
                        if (count == 0) mWrite += mAudioTrack.write(second, 0, writeSize1);
                        else mWrite += mAudioTrack.write(new byte[writeSize1], 0, writeSize1);
                    }

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double barmuSec2 = 20.0 / mBpm;
                            double barmuSmpl2 = barmuSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(barmuSmpl2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        int bufferSize = 1024;
                        if (bufferSize >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[bufferSize], 0, bufferSize);
                            writeSizeRemain1 -= bufferSize;
                        }
                    }
                }

                mCount++;
                mCount %= 2;

                checkCountDown();
            }
        }
    };
}
