/*
 * Immutable value object. All four fields are fixed in the constructor and are only read through
 * getters, so an instance never changes after it is built. It also carries the countDownFinished
 * flag alongside the beat data.
 */
package com.briletec.SmartMetronome;

/**
 * A program-mode beat mark, due when playback reaches frame pos. repeatCount carries
 * sCurProgram; count is the beat index, -1 at the end of the program.
 */
public class ProgramSyncSaver {
    private final int pos;
    private final int repeatCount;
    private final int count;
    private final boolean countDownFinished;

    public ProgramSyncSaver(int pos, int repeatCount, int count, boolean countDownFinished) {
        this.pos = pos;
        this.repeatCount = repeatCount;
        this.count = count;
        this.countDownFinished = countDownFinished;
    }

    public int getPos() {
        return pos;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getCount() {
        return count;
    }

    public boolean isCountDownFinished() {
        return countDownFinished;
    }
}
