/*
 * Immutable set of theme colours: the screen background, whether text drawn on it is dark, and the
 * colours MainActivity gives the pendulum, the beat flash and the tuner needle.
 */
package com.briletec.SmartMetronome;

/**
 * A colour theme. darkText means dark text and icons (light status bar) on backgroundColor.
 */
public class ColorPattern {
    public final int backgroundColor;
    public final boolean darkText;
    public final int pendulumColor;
    public final int flushColor;
    public final int needleColor;

    public ColorPattern(int backgroundColor, boolean darkText, int pendulumColor, int flushColor, int needleColor) {
        this.backgroundColor = backgroundColor;
        this.darkText = darkText;
        this.pendulumColor = pendulumColor;
        this.flushColor = flushColor;
        this.needleColor = needleColor;
    }
}
