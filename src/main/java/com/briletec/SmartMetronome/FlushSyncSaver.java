/*
 * Immutable pair of a frame position and the beat count to flash there, read back through two
 * getters.
 */
package com.briletec.SmartMetronome;

/**
 * A beat flash for beat count, due when playback reaches frame pos.
 */
public class FlushSyncSaver {
    private final int pos;
    private final int count;

    public FlushSyncSaver(int pos, int count) {
        this.pos = pos;
        this.count = count;
    }

    public int getPos() {
        return pos;
    }

    public int getCount() {
        return count;
    }
}
