/*
 * Test helper that listens to every Robolectric AudioTrack from construction until close() and
 * records raw PCM bytes. start or startNextTrack sets how many frames to keep and resets the
 * buffer. await then polls until that many have arrived or time runs out, and returns them as
 * little-endian 16-bit samples. Once the buffer is full, or a write comes from the ignored track,
 * the writing thread is held for 2 ms per call so it cannot race far ahead. Static helpers read a
 * WAV resource's samples and find onsets, gaps between them, and peak levels, for the tests to
 * assert on.
 */
package com.briletec.SmartMetronome;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the 16-bit mono PCM that Metronome writes to Robolectric's AudioTrack. Robolectric's
 * write() never blocks, so once a capture is full the writer is slowed down instead.
 */
final class AudioCapture implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Guarded by this; shared between the audio writer thread and the test thread.
     */
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
    /**
     * Byte limit, two bytes per mono 16-bit frame.
     */
    private int mLimit;
    /**
     * Track whose writes are skipped; null means every track is recorded.
     */
    private AudioTrack mIgnored;
    /**
     * Last track that wrote. It is volatile because the audio thread sets it and tests read it
     * without the lock.
     */
    volatile AudioTrack track;

    AudioCapture() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] bytes, AudioFormat format) {
        track = audioTrack;
        synchronized (this) {
            // Writes are clipped so the buffer never passes mLimit: with limit 100, size 90 and a
            // 40-byte write, only 10 bytes are kept.
            if (audioTrack != mIgnored && mData.size() < mLimit) {
                mData.write(bytes, 0, Math.min(bytes.length, mLimit - mData.size()));
                return;
            }
        }
        try {
            // Sleeps outside the lock so start and await are never kept waiting behind the writer.
            Thread.sleep(2);
        } catch (InterruptedException ignored) {
        }
    }

    /** Starts a new capture of what is written from now on. */
    synchronized void start(int frames) {
        mData.reset();
        mLimit = frames * 2;
        mIgnored = null;
    }

    /** Starts a new capture of what the next AudioTrack writes (a restart makes a new one). */
    synchronized void startNextTrack(int frames) {
        start(frames);
        // Sets mIgnored after start() has cleared it. Writes from the track that last wrote are
        // then dropped, and capture begins with the first write of a different track. If no track
        // has written yet, nothing is ignored.
        mIgnored = track;
    }

    /** The captured frames once there are as many as asked for, or what came within timeoutMs. */
    short[] await(long timeoutMs) throws InterruptedException {
        // Robolectric's clock stands still, so the wait is counted in sleeps
        for (long waited = 0; waited < timeoutMs; waited += 5) {
            synchronized (this) {
                // Stops early once full; on timeout the shorter capture is returned as it is.
                if (mData.size() >= mLimit) break;
            }
            Thread.sleep(5);
        }
        synchronized (this) {
            return toShorts(mData.toByteArray());
        }
    }

    short[] await() throws InterruptedException {
        return await(10000);
    }

    /** The samples of a raw WAV resource (its "data" chunk). */
    static short[] raw(int id) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            byte[] wav = in.readAllBytes();
            // RIFF chunks start after the 12-byte file header; each has a 4-byte id and a 4-byte
            // little-endian size before its body, and the loop hops from chunk to chunk by 8 +
            // size.
            for (int i = 12; i + 8 <= wav.length; ) {
                int size = ByteBuffer.wrap(wav, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (new String(wav, i, 4).equals("data")) return toShorts(Arrays.copyOfRange(wav, i + 8, i + 8 + size));
                i += 8 + size;
            }
            throw new IOException("no data chunk");
        }
    }

    /** Frame indices where a sound starts after at least 200 silent frames. */
    static List<Integer> onsets(short[] pcm) {
        List<Integer> onsets = new ArrayList<>();
        // Starting at 200 makes a sound at frame 0 count as an onset.
        int silent = 200;
        for (int i = 0; i < pcm.length; i++) {
            if (pcm[i] == 0) {
                silent++;
            } else {
                // Example: a sample at 0, zeros at 1..300 and a sample at 301 give onsets [0,
                // 301]; a zero run shorter than 200 does not split a sound.
                if (silent >= 200) onsets.add(i);
                silent = 0;
            }
        }
        return onsets;
    }

    static List<Integer> intervals(List<Integer> onsets) {
        List<Integer> intervals = new ArrayList<>();
        // Example: onsets [0, 22050, 44100] give [22050, 22050]; fewer than two onsets give an
        // empty list.
        for (int i = 1; i < onsets.size(); i++) intervals.add(onsets.get(i) - onsets.get(i - 1));
        return intervals;
    }

    static int peak(short[] pcm, int from, int to) {
        int peak = 0;
        // from is inclusive, and to is exclusive and clamped to the array length. Samples are
        // widened to int before abs, so -32768 counts as 32768.
        for (int i = from; i < Math.min(to, pcm.length); i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    private static short[] toShorts(byte[] bytes) {
        // An odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
