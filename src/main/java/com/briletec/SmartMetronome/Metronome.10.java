package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams metronome clicks by writing PCM byte arrays to mAudioTrack in a loop, and records the
 * frame at which each beat starts so other parts can line up with what is heard.
 */
public class Metronome {

    /**
     * Each list is appended to only while holding that list's own monitor, so code reading or
     * draining it from another thread must lock the same list.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
    /**
     * Countdown sounds: mSoundCount opens each measure during the countdown and mSoundCount1 plays
     * on its other beats.
     */
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;
    private AudioTrack mAudioTrack;
    private boolean mPlaying;
    private boolean mCountDownFinished;
    /**
     * Beat index within the measure. The runnables wrap it at 3 or 4, and 0 marks the measure's
     * first beat.
     */
    private int mCount;
    /**
     * Running count of bytes handed to mAudioTrack. Halved, it is the frame position used in every
     * sync record, which relies on two bytes per frame.
     */
    private int mWrite;
    /**
     * Three beats per measure, with one sound per beat, or three voice sounds per beat when
     * sSoundPattern is 9.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // At a measure start update() is always consulted, and a true result ends the
                // loop. Mid-measure it is consulted only when sPlayMode is 2; otherwise the ||
                // short-circuits and the beat plays without calling it.
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    // Snapshot of the tempo, compared in the padding loop to notice a tempo change
                    // made while this beat is still being written.
                    float bpm = mBpm;
                    int num_sound = 1;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }

                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }

                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        // During the countdown only the count sounds play. After it, the first
                        // slot of beat 0 gets the accent, or the plain beat when sAddAccent is
                        // false, and later slots of a beat get the sub sound.
                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        // push is the byte length of one slot: seconds × sample rate × 2 bytes. At
                        // 120 bpm, 44100 Hz and one sound per beat, 0.5 × 44100 = 22050 frames, so
                        // push = 44100. It is always even, so writes stay sample-aligned.
                        double push_time = 60.0 / num_sound;
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        // A sound longer than its slot is cut off so the beat grid does not drift.
                        // pad is the silence that completes the slot.
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        // Sync records are taken once per beat, before its first byte is written,
                        // so mWrite / 2 here is the beat's start frame.
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                // No flush record is made while nothing has been written yet.
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        // Placed 5880 frames before the measure start, so it can
                                        // be negative near the start of playback.
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            // Pendulum swings are scheduled only after the countdown. The second
                            // argument is the beat period in ms, e.g. 500 at 120 bpm.
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    // With sPendulumEnd the swing is keyed to the beat start.
                                    // Otherwise it is keyed to the beat midpoint, num_sound × push
                                    // / 2 bytes later (22050 bytes, 11025 frames in the example
                                    // above).
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }

                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            // Count-in slots after the first are written as silence of the same
                            // length, so the countdown keeps the same timing as the real beats.
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }
                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        // Silence goes out in blocks of at most 1024 bytes, so a tempo change can
                        // still reshape the rest of the current beat.
                        while (true) {
                            // Recomputes the remaining silence for the new tempo, keeping what is
                            // already written (pad_first − pad). Example: pad_first 40000 and pad
                            // 10000 means 30000 bytes are written. A new_pad of 18000 then gives
                            // pad −12000: the slot is already longer than the new one, so the beat
                            // ends here. Not applied when sPlayMode is 2.
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                // Re-base so that pad_first − pad still equals the silence written
                                // so far if the tempo changes again.
                                pad_first = new_pad;
                            }
                            if (1024 >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                                pad -= 1024;
                            }
                        }
                    }
                    // Advance to the next beat. checkCountDown() sees the wrapped index.
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };
    private float mBpm;
    /**
     * Always three slots per beat, each a third of the beat period (push_time 20 is 60 / 3), with
     * three beats per measure.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_2 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    int num_sound = 3;
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        // Here soundBeat carries the sound that is written. It is the count sound
                        // during the countdown, accent or beat on beat 0's first slot, beat on
                        // other first slots, and the sub sound on later slots.
                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                            soundBeat = sound;
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                                soundBeat = sound;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                            }
                        }
                        double push_time = 20d;
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        // The length is clamped against soundBeat, the array actually written, not
                        // sound.
                        int write = Math.min(soundBeat.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(soundBeat, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(soundBeat, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }

                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(soundBeat.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (1024 >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                                pad -= 1024;
                            }
                        }
                    }
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };

    /**
     * Six slots per beat, or three when sSoundPattern is 9 so each voice sound plays once, with
     * three beats per measure. At 120 bpm and 44100 Hz with six slots, push = 2 × round(10 / 120 ×
     * 44100) = 7350 bytes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_3 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    int num_sound = 3 * 2;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        double push_time = 60.0 / num_sound;
                        // Slot length scales with num_sound, so the six slots together still span
                        // exactly one beat.
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }

                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (1024 >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                                pad -= 1024;
                            }
                        }
                    }
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };

    /**
     * One sound per beat, or three voice sounds when sSoundPattern is 9, with four beats per
     * measure.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable11_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // As in the other runnables, update() runs at every measure start but mid-measure
                // only when sPlayMode is 2.
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    int num_sound = 1;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        double push_time = 60.0 / num_sound;
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }
                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (1024 >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                                pad -= 1024;
                            }
                        }
                    }
                    mCount++;
                    // Four-beat measure: indices 0 to 3, where 0 takes the accent, the count sound
                    // mSoundCount and the bell record.
                    mCount %= 4;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };

}
