/*
 * Immutable pair of a playback frame position and a swing duration in milliseconds, set once by
 * the constructor and only read afterwards.
 */
package com.briletec.SmartMetronome;

/**
 * A pendulum swing of duration ms, due when playback reaches frame pos.
 */
public class SwingSyncSaver {
    private final int pos;
    private final int duration;

    public SwingSyncSaver(int pos, int duration) {
        this.pos = pos;
        this.duration = duration;
    }

    public int getPos() {
        return pos;
    }

    public int getDuration() {
        return duration;
    }
}
