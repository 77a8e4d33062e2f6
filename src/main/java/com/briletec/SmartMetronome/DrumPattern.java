/*
 * Plain data for one drum loop; the constructor sets every instrument's volume to 1.0. Example:
 * subdivision 2, measures 4 and one bar give 8 steps, and a step value of 2|4 plays
 * instResources[1] and instResources[2] together. numberOfInstrument and vols are sized from
 * instResources at construction.
 */
package com.briletec.SmartMetronome;

import java.util.Arrays;

/**
 * A drum loop of numberOfBars * measures * subdivision steps. Bit i of patterns[step] plays
 * instResources[i] at gain vols[i]. The custom kits are saved with Gson.
 */
public class DrumPattern {
    public int subdivision;     // steps per beat
    public double measures;     // beats per bar
    public int numberOfBars;
    public int numberOfInstrument;
    public int[] instResources;
    public float[] vols;
    public int[] patterns;

    public DrumPattern(int[] instResources, int subdivision, double measures, int numberOfBars, int... patterns) {
        this.instResources = instResources;
        this.subdivision = subdivision;
        this.measures = measures;
        this.numberOfBars = numberOfBars;
        this.patterns = patterns;
        numberOfInstrument = instResources.length;
        vols = new float[numberOfInstrument];
        Arrays.fill(vols, 1f);
    }
}
