/*
 * Plain holder whose package-private fields are filled in directly and read back by the musicxml
 * code. Both tempo-mark lists start empty, so readers can iterate them without a null check.
 */
package com.briletec.SmartMetronome.musicxml;

import java.util.ArrayList;
import java.util.List;

/**
 * One measure of the first part as MusicXMLParser reads it. Beats and positions are in quarter
 * notes, tempos in quarter-note BPM (0 = unknown).
 */
public class MXLMeasureInfo {
    String timeSignature;
    double measureLengthInBeats;
    double inheritedTempoBpm;
    double tempoBpm;
    double tempoEndBpm;
    long measureNumber;
    boolean repeatStart;
    boolean repeatEnd;
    long endingStart;
    long endingStop;
    String tempoText;
    String rehearsalMark;
    boolean hasFermataAtEnd;
    double cueLengthInBeats;
    List<TempoMark> tempoMarks = new ArrayList<>();
    List<TempoMark> cueTempoMarks = new ArrayList<>();

    /**
     * One tempo change at a position within the measure, in quarter notes.
     */
    public static class TempoMark {
        double positionInBeats;
        double tempoBpm;
    }
}
