/*
 * Immutable record pairing a frame position with the repeat-mode bar number and with whether the
 * count-in had finished when it was queued; the getters only read these values back.
 */
package com.briletec.SmartMetronome;

/**
 * A repeat-mode bar mark (bar repeatCount), due when playback reaches frame pos.
 */
public class BellSyncSaver {
    private final int pos;
    private final int repeatCount;
    private final boolean countDownFinished;

    public BellSyncSaver(int pos, int repeatCount, boolean countDownFinished) {
        this.pos = pos;
        this.repeatCount = repeatCount;
        this.countDownFinished = countDownFinished;
    }

    public int getPos() {
        return pos;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isCountDownFinished() {
        return countDownFinished;
    }
}
