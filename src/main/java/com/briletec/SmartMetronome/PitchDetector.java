/*
 * Estimates the fundamental frequency of a mono frame with YIN. It takes the squared difference
 * per lag and normalises it by its running mean, finds the first dip under 0.15, then refines that
 * lag with a parabola. Holds no state between calls.
 */
package com.briletec.SmartMetronome;

/**
 * 44100 Hz のサンプル列から基本周波数を求める（YIN）。音程が見つからないときは NaN を返す。
 */
public class PitchDetector {

    private static final int SAMPLING_RATE = 44100;
    private static final float THRESHOLD = 0.15f; // 累積平均正規化差分関数のしきい値

    public double detect(float[] data) {
        // The lag runs over half the buffer, so 1024 samples reach down to about 86 Hz.
        int half = data.length / 2;
        float[] diff = new float[half];
        diff[0] = 1;
        float sum = 0;
        for (int tau = 1; tau < half; tau++) {
            float d = 0;
            for (int i = 0; i < half; i++) {
                float delta = data[i] - data[i + tau];
                d += delta * delta;
            }
            sum += d;
            // Each value is d divided by the mean of d over lags 1 to tau, so it stays near 1
            // without a pitch and dips toward 0 at the period. A silent frame keeps every value at
            // 1 and returns NaN.
            diff[tau] = sum == 0 ? 1 : d * tau / sum;
        }
        // Lags 0 and 1 are skipped. The first lag under the threshold is followed downhill to its
        // local minimum, so the first dip wins over a deeper one at a multiple of the period.
        for (int tau = 2; tau < half - 1; tau++) {
            if (diff[tau] >= THRESHOLD) continue;
            while (tau + 1 < half - 1 && diff[tau + 1] < diff[tau]) tau++;
            // A parabola through the minimum and its neighbours gives the lag between samples.
            float prev = diff[tau - 1], next = diff[tau + 1];
            float denom = prev + next - 2 * diff[tau];
            double shift = denom == 0 ? 0 : (prev - next) / (2 * denom);
            // A minimum at tau 100 with a shift of 0.2 gives 44100 / 100.2 ≈ 440.1 Hz.
            return SAMPLING_RATE / (tau + shift);
        }
        return Double.NaN;
    }
}
