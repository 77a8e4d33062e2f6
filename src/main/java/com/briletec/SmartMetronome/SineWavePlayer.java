/*
 * start() opens a mono 16-bit AudioTrack at 44100 Hz. It runs a thread that fills and writes
 * 1024-sample buffers until mPlaying turns false. stop() clears the flag and waits for that
 * thread, which then stops and releases the track. setFrequency() only changes a volatile field
 * that the thread reads once per buffer, so a new pitch takes effect within one buffer, about 23
 * ms.
 */
package com.briletec.SmartMetronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 基準音（サイン波）を鳴らす。周波数は鳴らしたまま変えられる。
 */
public class SineWavePlayer {

    private static final int SAMPLING_RATE = 44100;
    private static final int BUFSIZE = 1024; // 1回に書くサンプル数

    /**
     * volatile because the calling thread writes these fields and the audio thread reads them.
     */
    private volatile float mFrequency = 440;
    private volatile boolean mPlaying;
    private Thread mThread;

    public void setFrequency(float frequency) {
        mFrequency = frequency;
    }

    public void start() {
        // A second start() while playing is ignored, so only one thread and track exist at a time.
        if (mPlaying) return;
        mPlaying = true;
        int minSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 2048 bytes, one full chunk of 1024 16-bit samples.
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFSIZE * 2), AudioTrack.MODE_STREAM);
        mThread = new Thread(() -> {
            byte[] data = new byte[BUFSIZE * 2];
            double phase = 0;
            audioTrack.play();
            while (mPlaying) {
                // The phase carries over between buffers and frequency changes, so the tone never clicks.
                double step = 2 * Math.PI * mFrequency / SAMPLING_RATE;
                for (int i = 0; i < BUFSIZE; i++) {
                    // Peak is 0.8 of full scale, about 26213, so the wave never clips. At 440 Hz
                    // the step is 2π·440/44100, about 0.0627 radians per sample.
                    short sample = (short) (Short.MAX_VALUE * 0.8 * Math.sin(phase));
                    // Low byte first, because 16-bit PCM here is little-endian.
                    data[i * 2] = (byte) sample;
                    data[i * 2 + 1] = (byte) (sample >> 8);
                    phase = (phase + step) % (2 * Math.PI);
                }
                // In stream mode, write blocks until the track takes the data, which paces the
                // loop to the playback rate.
                audioTrack.write(data, 0, data.length);
            }
            audioTrack.stop();
            audioTrack.release();
        });
        mThread.start();
    }

    /**
     * Returns only after the thread has stopped and released the track. On interruption, mThread
     * is still cleared.
     */
    public void stop() {
        mPlaying = false;
        if (mThread == null) return;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
    }
}
