package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Fills mAudioTrack with clicks and silence on a worker loop and logs beat, bar and swing
 * positions in frames, so other code can line up with the audio.
 */
public class Metronome {
    private float mBpm;
    private int mCount;
    private AudioTrack mAudioTrack;
    /**
     * Each sync list is only added to while holding that list's own monitor, so code that reads or
     * clears it must lock the same list.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
    private boolean mPlaying;
    private boolean mCountDownFinished;
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;
    /**
     * This is the running total of bytes written to mAudioTrack, and halving it gives the frame
     * position stored in the sync savers. It is an int, so at 44100 Hz and two bytes per frame it
     * passes Integer.MAX_VALUE after about 6.7 hours of play.
     */
    private int mWrite;

    private final Runnable mRunnable5_1 = new Runnable() {
        @Override
        public void run() {
            int playBackRate;
            // update() runs at every bar start (mCount 0). On other beats it runs only in play
            // mode 2, because short-circuiting skips it otherwise. Playback stops when mPlaying is
            // cleared or when update() returns true.
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                // This snapshot of the beat-start tempo is what the padding loop compares against
                // to notice a change. The per-subdivision length below still reads mBpm fresh each
                // time.
                float bpm = mBpm;
                // Pattern 9 plays one click per beat with no subdivisions, so the for loop runs
                // once.
                if (GlobalManager.sSoundPattern == 9) {
                    playBackRate = 1;
                }
                else {
                    playBackRate = 2;
                }
                for (int i = 0; i < playBackRate; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    // Before the count-down finishes, count 0 uses mSoundCount and every other
                    // count uses mSoundCount1, whatever the sound settings are.
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        // After the count-down, only the first subdivision of count 0 can carry
                        // the accent, and only when sAddAccent is set. Every other first
                        // subdivision uses the beat sound and the rest use the sub sound.
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }

                    final double interTime = 60.0 / playBackRate;
                    final double playTime = Metronome.this.mBpm;
                    // Bytes per subdivision: frames = (60 / playBackRate) / bpm * sampleRate,
                    // times two bytes per frame. At 120 BPM, 44100 Hz and 2 subdivisions: 30 / 120
                    // * 44100 = 11025 frames = 22050 bytes. Rounding happens before the doubling,
                    // so the count is always even and stays frame-aligned.
                    final int totalBytes = (int) Math.round(interTime / playTime * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    // A sound longer than the subdivision is cut to fit, and paddingBytes is then
                    // 0, so the step length never grows past the tempo grid.
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                // Nothing is recorded on the very first beat, while mWrite is
                                // still 0. Every later beat adds its frame position (mWrite / 2)
                                // along with the count it starts.
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    // Bell positions are kept only at bar starts in play mode 1.
                                    // They sit 5880 frames before the write position, so near the
                                    // start of the stream the value is negative.
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 - 5880, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    // The second argument is the beat period in milliseconds, read
                                    // from the current tempo: 120 BPM gives round(0.5 * 1000) =
                                    // 500.
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    // totalBytes * playBackRate is the whole beat in bytes, so
                                    // half of it marks the beat's midpoint. At 120 BPM, 44100 Hz
                                    // and 2 subdivisions that is 44100 / 2 = 22050 bytes, or 11025
                                    // frames after the beat start. Because totalBytes is rounded,
                                    // the beat with 3 subdivisions can be off from the real
                                    // midpoint by a few bytes.
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * playBackRate / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        // mWrite adds what write() reports, not what was requested, so it follows
                        // the bytes the track actually took.
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            // During the count-down only the first subdivision clicks. The others
                            // write the same number of zero bytes, so the timing and mWrite
                            // advance exactly as if they had played.
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            // Already-written padding is paddingBytes - remainBytes, so the part
                            // still owed is the new padding total minus that. At 44100 Hz, 2
                            // subdivisions and a 4000-byte sound: going from 120 to 60 BPM after
                            // 10240 padding bytes gives 40100 - 10240 = 29860 bytes still to
                            // write.
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            // A negative result means more silence is already out than the faster
                            // tempo allows. The subdivision then ends at once, and the surplus is
                            // not taken back.
                            if (remainBytes < 0) {
                                break;
                            }
                            // This resets the baseline so a second tempo change within the same
                            // padding is measured against the rescaled length and not the original
                            // one.
                            paddingBytes = newRemainBytes;
                        }
                        // Silence goes out in chunks of at most 1024 bytes, so a tempo change is
                        // noticed within one chunk and does not wait until the end of the whole
                        // gap. A remainder of exactly 0 writes an empty array and ends the
                        // subdivision.
                        if (1024 >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[1024], 0, 1024);
                            remainBytes -= 1024;
                        }
                    }
                }
                // The count wraps through 0..5, so bar-start work (update(), accent, bell sync)
                // happens every sixth beat.
                Metronome.this.mCount++;
                Metronome.this.mCount %= 6;
                // Called once per beat, after the count has advanced.
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable5_1, but each beat is split into 3 subdivisions unless the pattern is 9.
     */
    private final Runnable mRunnable5_2 = new Runnable() {
        @Override
        public void run() {
            int playBackRate;
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    playBackRate = 1;
                }
                else {
                    playBackRate = 3;
                }
                for (int i = 0; i < playBackRate; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }
                    final double interTime = 60.0 / playBackRate;
                    final double playTime = Metronome.this.mBpm;
                    final int totalBytes = (int) Math.round(interTime / playTime * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 - 5880, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * playBackRate / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (1024 >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[1024], 0, 1024);
                            remainBytes -= 1024;
                        }
                    }
                }
                Metronome.this.mCount++;
                Metronome.this.mCount %= 6;
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable5_1, but each beat is split into 4 subdivisions unless the pattern is 9.
     */
    private final Runnable mRunnable5_3 = new Runnable() {
        @Override
        public void run() {
            int playBackRate;
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    playBackRate = 1;
                }
                else {
                    playBackRate = 4;
                }
                for (int i = 0; i < playBackRate; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }
                    final double interTime = 60.0 / playBackRate;
                    final double playTime = Metronome.this.mBpm;
                    final int totalBytes = (int) Math.round(interTime / playTime * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 - 5880, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * playBackRate / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (1024 >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[1024], 0, 1024);
                            remainBytes -= 1024;
                        }
                    }
                }
                Metronome.this.mCount++;
                Metronome.this.mCount %= 6;
                checkCountDown();
            }
        }
    };

    /**
     * Splits each beat into 3 subdivisions unless the pattern is 9. Unlike the 5-series, mCount is
     * never advanced, so there is no accent and no six-beat cycle here.
     */
    private final Runnable mRunnable6_2 = new Runnable() {
        @Override
        public void run() {
            int playBackRate;
            // update() runs before every beat, not only at a bar start.
            while (mPlaying && !update()) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    playBackRate = 1;
                }
                else {
                    playBackRate = 3;
                }
                for (int i = 0; i < playBackRate; i++) {
                    byte[] sound = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (i != 0) {
                        sound = soundSub;
                    }
                    final double interTime = 60.0 / playBackRate;
                    final double playTime = Metronome.this.mBpm;
                    final int totalBytes = (int) Math.round(interTime / playTime * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    // This replaces the click on every subdivision during the count-down, but only
                    // i == 0 is written as sound. The later subdivisions write zeros of the same
                    // length.
                    if (!Metronome.this.mCountDownFinished) {
                        sound = Metronome.this.mSoundCount;
                    }
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    synchronized (Metronome.this.mFlushSyncs) {
                        if (Metronome.this.mWrite > 0 && i == 0) {
                            Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                        }
                    }
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (Metronome.this.mBellSyncs) {
                            // The bell position is added on every beat in play mode 1, not only
                            // when mCount is 0.
                            if (i == 0) {
                                Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 - 5880, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        synchronized (Metronome.this.mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * playBackRate / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (1024 >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[1024], 0, 1024);
                            remainBytes -= 1024;
                        }
                    }
                }
                // mCount stays unchanged, so every FlushSyncSaver from this loop carries the same
                // count.
                checkCountDown();
            }
        }
    };

    /**
     * Same as mRunnable6_2, but each beat is split into 6 subdivisions unless the pattern is 9.
     */
    private final Runnable mRunnable6_3 = new Runnable() {
        @Override
        public void run() {
            int playBackRate;
            while (mPlaying && !update()) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    playBackRate = 1;
                }
                else {
                    playBackRate = 6;
                }
                for (int i = 0; i < playBackRate; i++) {
                    byte[] sound = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (i != 0) {
                        sound = soundSub;
                    }
                    final double interTime = 60.0 / playBackRate;
                    final double playTime = Metronome.this.mBpm;
                    final int totalBytes = (int) Math.round(interTime / playTime * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    if (!Metronome.this.mCountDownFinished) {
                        sound = Metronome.this.mSoundCount;
                    }
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    synchronized (Metronome.this.mFlushSyncs) {
                        if (Metronome.this.mWrite > 0 && i == 0) {
                            Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                        }
                    }
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (Metronome.this.mBellSyncs) {
                            if (i == 0) {
                                Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 - 5880, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        synchronized (Metronome.this.mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * playBackRate / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (1024 >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[1024], 0, 1024);
                            remainBytes -= 1024;
                        }
                    }
                }
                checkCountDown();
            }
        }
    };
}
