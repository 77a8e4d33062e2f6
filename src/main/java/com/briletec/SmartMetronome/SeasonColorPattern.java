/*
 * Holds one ColorPattern in a public final field. SeasonDateData refers to it by its position in
 * GlobalManager.sSeasonColorPatterns.
 */
package com.briletec.SmartMetronome;

/**
 * One season's colours for the seasonal theme (colour pattern 14).
 */
public class SeasonColorPattern {
    public final ColorPattern colorPattern;

    public SeasonColorPattern(ColorPattern colorPattern) {
        this.colorPattern = colorPattern;
    }
}
