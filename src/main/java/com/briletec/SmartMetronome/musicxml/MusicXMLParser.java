package com.briletec.SmartMetronome.musicxml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * MusicXML SAX parser (standard XML only).
 * Extracts measure info for Practice/metronome usage; does not parse pitches or staves.
 */
public class MusicXMLParser extends DefaultHandler {

    // --- Document-level state ---
    private List<MXLMeasureInfo> measures;
    private MXLMeasureInfo currentMeasure;
    private String currentTimeSignature;  // e.g. "4/4"
    private double currentTempoBpm;
    private long currentDivisions;
    private double currentBeatsPerMeasure;
    // Position within the current measure (divisions units); reset at each <measure>.
    // The maximum is kept to detect measures shorter than the time signature.
    private long positionInMeasure;
    private long maxPositionInMeasure;
    final private StringBuilder currentText = new StringBuilder();
    private String pendingBeats;
    private String pendingBeatType;
    private boolean insideNote;
    private long noteDuration;
    private boolean insideBackup;
    private boolean insideForward;
    private long backupForwardDuration;
    private boolean insideDirection;
    private boolean insideFirstPart;
    private boolean hasSeenFirstPart;
    /** Tempo marks found in current measure; flushed into currentMeasure at note, backup or measure end; positionInBeats set in beats. */
    private List<MXLMeasureInfo.TempoMark> pendingTempoMarks;
    // Direction/sound parsing: collect tempo from <sound tempo> or <per-minute> and <words> inside <direction>
    private double pendingDirectionTempo;
    private long pendingDirectionOffset;
    private boolean pendingDirectionHasTempo;
    private String pendingDirectionWords;
    private boolean noteIsChord;

    // --- Cue-note handling ---
    //
    // Cue flags (<cue/> or <type size="cue">) are tracked per single <note> element
    // and reset in startElement("note"). Chord members (<chord/>) do not advance any timeline.
    private boolean noteIsCue;
    // Parallel measure-local timeline for cue notes; reset by <backup>.
    private long cuePositionInMeasure;
    // Accumulated cue duration (divisions units) during the current cue note block; used to set cueLengthInBeats when the block ends.
    private long cueDurationInCurrentBlock;
    // True when last processed note was cue (so backup ends a cue region for tempo marks).
    private boolean lastNoteWasCue;
    private boolean noteIsGrace;
    private boolean noteHasFermata;

    /**
     * These are matched as lowercase substrings, so "stringendo" matches "string" and "Meno mosso"
     * matches "meno".
     */
    private static final String[] TEMPO_KEYWORDS = {
        "rit", "rall", "accel", "allarg", "string",
        "a tempo", "tempo primo", "tempo i", "l'istesso",
        "più mosso", "meno mosso", "piu mosso", "meno",
        "andante", "allegro", "presto", "lento", "largo", "adagio",
        "moderato", "vivace", "vivo", "grave", "animato", "mosso",
        "sostenuto", "maestoso", "con moto", "poco moto"
    };

    /**
     * Parses MusicXML from a byte array (e.g. extracted from .mxl).
     *
     * @param data MusicXML bytes (UTF-8 or other encoding declared in the XML header; SAX uses the document declaration).
     * @return List of measure info in document order.
     */
    public List<MXLMeasureInfo> parseData(byte[] data) throws MusicXMLImportException {
        // All parse state lives in fields and is reset here, so one instance can parse repeatedly
        // but not concurrently.
        measures = new ArrayList<>();
        currentMeasure = null;
        currentTimeSignature = "4/4";
        currentTempoBpm = 0;
        currentDivisions = 1;
        currentBeatsPerMeasure = 4.0;
        positionInMeasure = 0;
        maxPositionInMeasure = 0;
        pendingBeats = null;
        pendingBeatType = null;
        currentText.setLength(0);
        insideNote = false;
        noteIsChord = false;
        noteIsCue = false;
        noteIsGrace = false;
        noteHasFermata = false;
        noteDuration = 0;
        cuePositionInMeasure = 0;
        cueDurationInCurrentBlock = 0;
        lastNoteWasCue = false;
        pendingTempoMarks = new ArrayList<>();
        insideBackup = false;
        insideForward = false;
        backupForwardDuration = 0;
        insideDirection = false;
        pendingDirectionTempo = 0;
        pendingDirectionOffset = 0;
        pendingDirectionHasTempo = false;
        pendingDirectionWords = null;
        hasSeenFirstPart = false;
        insideFirstPart = false;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // External DTDs and entities are disabled so a DOCTYPE or entity reference does not
            // make the parser fetch outside resources. Features an implementation does not know
            // are skipped rather than failing the parse.
            setFeatureQuietly(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setFeatureQuietly(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureQuietly(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sax = factory.newSAXParser();
            sax.parse(new InputSource(new ByteArrayInputStream(data)), this);
        } catch (Exception e) {
            // Any failure is reported as INVALID_XML, including configuration and I/O errors. A
            // null message is replaced.
            throw new MusicXMLImportException(
                MusicXMLImportException.Code.INVALID_XML,
                e.getMessage() != null ? e.getMessage() : "XML parse failed",
                e
            );
        }
        return measures;
    }

    private static void setFeatureQuietly(SAXParserFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception ignored) {
            // Feature not supported by this parser implementation.
        }
    }

    /**
     * Callback: SAXParser.parse() notifies how XML is interpreted.
     * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // The default SAXParserFactory is not namespace-aware, so localName may arrive empty;
        // qName is used instead.
        if (localName == null || localName.isEmpty()) {
            localName = qName;
        }
        // Text is collected fresh per element, so a leaf element's text excludes text from its
        // siblings.
        currentText.setLength(0);

        // Only the first <part> (score-partwise) is imported.
        if ("part".equals(localName)) {
            // Only the first <part> turns on collection. Every later part sets insideFirstPart
            // false, and its contents are skipped up to its </part>.
            if (!hasSeenFirstPart) {
                hasSeenFirstPart = true;
                insideFirstPart = true;
            } else {
                insideFirstPart = false;
            }
            return;
        }

        if (!insideFirstPart) {
            return;
        }

        if ("measure".equals(localName)) {
            currentMeasure = new MXLMeasureInfo();
            // Initialize with inherited state; attributes may override when <divisions>/<time> are parsed.
            currentMeasure.timeSignature = currentTimeSignature;
            currentMeasure.measureLengthInBeats = currentBeatsPerMeasure;
            currentMeasure.inheritedTempoBpm = currentTempoBpm;
            currentMeasure.tempoBpm = currentTempoBpm; // will be overwritten if tempo appears in this measure
            // Main and cue timelines and pending marks restart with every measure.
            positionInMeasure = 0;
            maxPositionInMeasure = 0;
            cuePositionInMeasure = 0;
            cueDurationInCurrentBlock = 0;
            lastNoteWasCue = false;
            pendingTempoMarks.clear();
            String numAttr = attrs.getValue("number");
            // parseLong takes leading digits, so "12a" gives 12 and a non-numeric value gives 0. A
            // missing number uses the count of measures already added, so the first measure is 0.
            currentMeasure.measureNumber = (numAttr != null) ? parseLong(numAttr) : measures.size();
        } else if (currentMeasure != null) {
            if ("direction".equals(localName)) {
                insideDirection = true;
                pendingDirectionTempo = 0;
                pendingDirectionOffset = 0;
                pendingDirectionHasTempo = false;
                pendingDirectionWords = null;
            } else if ("sound".equals(localName)) {
                String tempo = attrs.getValue("tempo");
                if (tempo != null) {
                    double bpm = parseDouble(tempo);
                    if (bpm > 0) {
                        if (insideDirection) {
                            pendingDirectionTempo = bpm;
                            pendingDirectionHasTempo = true;
                        } else {
                            // A <sound tempo> outside a <direction> takes effect at the current
                            // position with no offset.
                            applyTempoAtPosition(bpm, 0);
                        }
                    }
                }
            } else if ("note".equals(localName)) {
                insideNote = true;
                // <note> is one single element. Reset member variables to
                // avoid carrying over state from the previous <note>.
                noteIsChord = false;
                noteIsCue = false;
                noteIsGrace = false;
                noteHasFermata = false;
                noteDuration = 0;
            } else if (insideNote && "chord".equals(localName)) {
                // MusicXML: <chord/> marks the *current* <note> as a member of the chord block.
                // The first note in the chord block does NOT have <chord/>; following notes do.
                noteIsChord = true;
            } else if (insideNote && "cue".equals(localName)) {
                // MusicXML: <cue/> may be attached to a note (cue note).
                noteIsCue = true;
            } else if (insideNote && "grace".equals(localName)) {
                // Grace notes (e.g. <grace/> usage) do not consume main timeline duration.
                noteIsGrace = true;
            } else if (insideNote && "fermata".equals(localName)) {
                noteHasFermata = true;
            } else if (insideNote && "type".equals(localName)) {
                // MusicXML: note <type size="cue"> indicates cue note for the current note element.
                String size = attrs.getValue("size");
                if ("cue".equals(size)) {
                    noteIsCue = true;
                }
            } else if ("backup".equals(localName)) {
                insideBackup = true;
                backupForwardDuration = 0;
            } else if ("forward".equals(localName)) {
                insideForward = true;
                backupForwardDuration = 0;
            } else if ("repeat".equals(localName)) {
                String dir = attrs.getValue("direction");
                if ("forward".equals(dir)) {
                    currentMeasure.repeatStart = true;
                } else if ("backward".equals(dir)) {
                    currentMeasure.repeatEnd = true;
                }
            } else if ("ending".equals(localName)) {
                String type = attrs.getValue("type");
                String numStr = attrs.getValue("number");
                if (numStr != null && !numStr.isEmpty()) {
                    // For a list like "1, 2", only the first number is kept. Values of 0 or less
                    // are ignored.
                    String first = numStr.split(",")[0].trim();
                    long endingNum = parseLong(first);
                    if (endingNum > 0) {
                        if ("start".equals(type)) {
                            currentMeasure.endingStart = endingNum;
                        } else if ("stop".equals(type) || "discontinue".equals(type)) {
                            currentMeasure.endingStop = endingNum;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback: SAXParser.parse() notifies how XML is interpreted.
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        currentText.append(ch, start, length);
    }

    /**
     * Callback: SAXParser.parse() notifies how XML is interpreted.
     * @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName == null || localName.isEmpty()) {
            localName = qName;
        }

        if ("part".equals(localName)) {
            insideFirstPart = false;
            return;
        }

        if (!insideFirstPart) {
            // Text from skipped parts is discarded so it cannot leak into the next element.
            currentText.setLength(0);
            return;
        }

        String text = currentText.toString().trim();

        if ("divisions".equals(localName)) {
            long v = parseLong(text);
            if (v > 0) {
                currentDivisions = v;
            }
        } else if ("beats".equals(localName)) {
            pendingBeats = text;
        } else if ("beat-type".equals(localName)) {
            pendingBeatType = text;
        } else if ("time".equals(localName)) {
            if (pendingBeats != null && !pendingBeats.isEmpty()
                    && pendingBeatType != null && !pendingBeatType.isEmpty()) {
                currentTimeSignature = pendingBeats + "/" + pendingBeatType;
                long beatsNum = parseLong(pendingBeats);
                long typeDen = parseLong(pendingBeatType);
                if (beatsNum > 0 && typeDen > 0) {
                    // Beats are quarter notes, matching MusicXML divisions, which count per
                    // quarter note. Example: 6/8 gives 6*4/8 = 3.0, and 3/2 gives 6.0. If either
                    // part parses to 0 or less, the previous length is kept while the string is
                    // still replaced.
                    currentBeatsPerMeasure = (beatsNum * 4.0) / typeDen;
                }
                // Attach time info to current measure if available.
                if (currentMeasure != null) {
                    currentMeasure.timeSignature = currentTimeSignature;
                    currentMeasure.measureLengthInBeats = currentBeatsPerMeasure;
                }
            }
        } else if ("per-minute".equals(localName)) {
            double bpm = parseDouble(text);
            if (bpm > 0) {
                if (insideDirection) {
                    pendingDirectionTempo = bpm;
                    pendingDirectionHasTempo = true;
                } else {
                    applyTempoAtPosition(bpm, 0);
                }
            }
        } else if ("words".equals(localName)) {
            if (!text.isEmpty()) {
                if (insideDirection) {
                    // Only the first <words> of a direction is kept. It becomes tempoText only if
                    // that direction also carries a tempo.
                    if (pendingDirectionWords == null) {
                        pendingDirectionWords = text;
                    }
                } else if (isTempoRelatedKeyword(text) && currentMeasure != null) {
                    if (currentMeasure.tempoText == null) {
                        currentMeasure.tempoText = text;
                    }
                }
            }
        } else if ("rehearsal".equals(localName)) {
            if (!text.isEmpty() && currentMeasure != null) {
                currentMeasure.rehearsalMark = text;
            }
        } else if ("duration".equals(localName)) {
            long duration = parseLong(text);
            // Zero or unparseable durations are ignored. A <duration> outside a note, backup or
            // forward has no effect.
            if (insideNote && duration > 0) {
                noteDuration = duration;
            } else if ((insideBackup || insideForward) && duration > 0) {
                backupForwardDuration = duration;
            }
        } else if ("offset".equals(localName)) {
            if (insideDirection) {
                pendingDirectionOffset = parseLong(text);
            }
        } else if ("direction".equals(localName)) {
            if (pendingDirectionHasTempo) {
                applyTempoAtPosition(pendingDirectionTempo, pendingDirectionOffset);
                if (pendingDirectionWords != null && !pendingDirectionWords.isEmpty() && currentMeasure != null) {
                    if (currentMeasure.tempoText == null) {
                        currentMeasure.tempoText = pendingDirectionWords;
                    }
                }
            }
            // Direction state is cleared after every direction, whether or not it carried a tempo.
            insideDirection = false;
            pendingDirectionTempo = 0;
            pendingDirectionOffset = 0;
            pendingDirectionHasTempo = false;
            pendingDirectionWords = null;
        } else if ("note".equals(localName)) {
            // Ignore chord-member notes (<chord/> present) for timeline accumulation.
            if (!noteIsChord && noteDuration > 0) {
                // Apply pending tempo marks on the first non-chord note after the mark.
                if (!pendingTempoMarks.isEmpty()) {
                    // Pending marks are flushed before the position advances, so they attach to
                    // the region (cue or main) of the note that follows them.
                    flushPendingTempoMarks(noteIsCue);
                }
                if (noteIsCue) {
                    // Parallel timeline for cue notes only (does not affect standard position).
                    cuePositionInMeasure += noteDuration;
                    cueDurationInCurrentBlock += noteDuration;
                    lastNoteWasCue = true;
                } else if (!noteIsGrace) {
                    positionInMeasure += noteDuration;
                    if (positionInMeasure > maxPositionInMeasure) {
                        maxPositionInMeasure = positionInMeasure;
                    }
                    // A regular note ends any running cue block.
                    finalizeCueNoteBlock();
                    lastNoteWasCue = false;
                }
            }
            // This is set by a fermata on any note in the measure, including chord, cue and grace
            // notes.
            if (noteHasFermata && currentMeasure != null) {
                currentMeasure.hasFermataAtEnd = true;
            }
            insideNote = false;
            noteIsChord = false;
            noteIsCue = false;
            noteIsGrace = false;
            noteHasFermata = false;
            noteDuration = 0;
        } else if ("backup".equals(localName)) {
            // Apply any pending tempo at end of cue region before applying backup adjustments.
            if (!pendingTempoMarks.isEmpty()) {
                // Marks still pending when a backup arrives go to the region of the last note.
                // This must happen before the backup resets the cue timeline.
                flushPendingTempoMarks(lastNoteWasCue);
            }
            // Before applying backup adjustments, tag the most recent cue block (if backup ends a cue block).
            finalizeCueNoteBlock();
            positionInMeasure -= backupForwardDuration;
            // A backup longer than the current position clamps at 0 rather than going negative.
            if (positionInMeasure < 0) {
                positionInMeasure = 0;
            }
            // Cue timeline resets within measure triggered by backup; do not update max here.
            cuePositionInMeasure = 0;
            insideBackup = false;
            backupForwardDuration = 0;
            lastNoteWasCue = false;
        } else if ("forward".equals(localName)) {
            // Forward advances the main timeline and can extend the measure's measured length.
            positionInMeasure += backupForwardDuration;
            if (positionInMeasure > maxPositionInMeasure) {
                maxPositionInMeasure = positionInMeasure;
            }
            insideForward = false;
            backupForwardDuration = 0;
        } else if ("measure".equals(localName)) {
            // Attach any remaining pending tempo marks to current measure, then clear.
            if (!pendingTempoMarks.isEmpty()) {
                flushPendingTempoMarks(lastNoteWasCue);
            }
            finalizeCueNoteBlock();
            if (currentMeasure != null) {
                // If actual measure length from music is shorter than time signature, store it (for pickup/partial bars).
                if (currentDivisions > 0 && maxPositionInMeasure > 0) {
                    double nominalBeats = currentBeatsPerMeasure * currentDivisions;
                    // A 5% tolerance is allowed before the bar counts as short. Example: 4/4 with
                    // divisions 480 gives a nominal 1920, so the threshold is 1824. A pickup
                    // reaching only 480 is stored as 1.0 beat, while 1900 keeps 4.0.
                    if (maxPositionInMeasure < nominalBeats * 0.95) {
                        currentMeasure.measureLengthInBeats = maxPositionInMeasure / (double) currentDivisions;
                    }
                }
                measures.add(currentMeasure);
                // Clearing currentMeasure makes startElement ignore elements between measures
                // until the next <measure>.
                currentMeasure = null;
            }
        }
        currentText.setLength(0);
    }

    /**
     * Ends the current cue block: records its length in beats on the current measure
     * (if at least one beat and longer than any earlier block) and resets the accumulator.
     */
    private void finalizeCueNoteBlock() {
        if (currentMeasure != null && cueDurationInCurrentBlock > 0 && currentDivisions > 0) {
            double durationInBeats = (double) cueDurationInCurrentBlock / currentDivisions;
            // Only cue blocks of at least one beat are recorded, and the measure keeps the
            // longest. Example: 720 divisions at 480 gives 1.5 beats, while 240 gives 0.5 and is
            // ignored.
            if (durationInBeats >= 1.0 && durationInBeats > currentMeasure.cueLengthInBeats) {
                currentMeasure.cueLengthInBeats = durationInBeats;
            }
        }
        cueDurationInCurrentBlock = 0;
    }

    private void applyTempoAtPosition(double bpm, long offsetDivisions) {
        if (currentMeasure == null) {
            return;
        }
        MXLMeasureInfo.TempoMark mark = new MXLMeasureInfo.TempoMark();
        // A negative <offset> can push the position below zero, so it is clamped to the bar start.
        long effectOffset = positionInMeasure + offsetDivisions;
        if (effectOffset < 0) {
            effectOffset = 0;
        }
        // Example: position 960 plus offset 240 with divisions 480 gives 2.5 beats.
        mark.positionInBeats = currentDivisions > 0 ? (effectOffset / (double) currentDivisions) : 0;
        mark.tempoBpm = bpm;
        pendingTempoMarks.add(mark);
        // The tempo is updated immediately, so every following measure inherits it even before the
        // mark is flushed.
        currentTempoBpm = bpm;
    }

    /**
     * Flush pending tempo marks into the cue region (cueTempoMarks) or the main region (tempoMarks).
     */
    private void flushPendingTempoMarks(boolean cueRegion) {
        if (pendingTempoMarks.isEmpty()) {
            return;
        }
        if (currentMeasure == null) {
            // Marks that arrive outside a measure are dropped.
            pendingTempoMarks.clear();
            return;
        }
        for (MXLMeasureInfo.TempoMark mark : pendingTempoMarks) {
            if (cueRegion) {
                // For a cue region the position recorded by applyTempoAtPosition, including any
                // <offset>, is replaced by the cue timeline position at flush time. Example: cue
                // position 960 with divisions 480 gives 2.0.
                mark.positionInBeats = currentDivisions > 0 ? (cuePositionInMeasure / (double) currentDivisions) : 0.0;
                currentMeasure.cueTempoMarks.add(mark);
                continue;
            }

            currentMeasure.tempoMarks.add(mark);

            // Determine tempoEnd if measure has (or will have) multiple marks.
            if (currentMeasure.tempoBpm == 0 || currentMeasure.tempoBpm == currentMeasure.inheritedTempoBpm) {
                boolean hasMultipleMarks = false;
                for (MXLMeasureInfo.TempoMark other : currentMeasure.tempoMarks) {
                    if (other != mark) {
                        hasMultipleMarks = true;
                        break;
                    }
                }
                if (hasMultipleMarks) {
                    currentMeasure.tempoEndBpm = mark.tempoBpm;
                } else {
                    currentMeasure.tempoBpm = mark.tempoBpm;
                }
            } else {
                currentMeasure.tempoEndBpm = mark.tempoBpm;
            }
        }
        pendingTempoMarks.clear();
    }

    private boolean isTempoRelatedKeyword(String wordsText) {
        String lower = wordsText.toLowerCase();
        for (String kw : TEMPO_KEYWORDS) {
            if (lower.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses leading signed integer from string (for "120 ", "120.5", "+4", "-2").
     * Stops at first non-digit; rejects whitespace-only and empty.
     * Returns 0 on no digits or overflow. Used instead of Long.parseLong to avoid exceptions.
     */
    static long parseLong(String s) {
        if (s == null) {
            return 0L;
        }
        String t = s.trim();
        final int len = t.length();
        if (len == 0) {
            return 0L;
        }
        int i = 0;
        // A single sign is skipped. "-" alone or "+x" then finds no digits and returns 0.
        if (len > 0 && (t.charAt(0) == '+' || t.charAt(0) == '-')) {
            i = 1;
        }
        int start = i;
        while (i < len && Character.isDigit(t.charAt(i))) {
            i++;
        }
        if (i == start) {
            return 0L;
        }
        try {
            // Only the sign and digits are passed, so "120.5" gives 120. Values beyond the long
            // range return 0.
            return Long.parseLong(t.substring(0, i));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Parses leading decimal number from string (for "120", "120.5", "+4", "-2.5").
     * Stops at first char that is not part of number. Returns 0 on no digits.
     * Avoids NumberFormatException inside SAX callbacks; used for tempo, BPM, and similar.
     */
    static double parseDouble(String s) {
        if (s == null) {
            return 0.0;
        }
        String t = s.trim();
        final int len = t.length();
        if (len == 0) {
            return 0.0;
        }
        int i = 0;
        if (len > 0 && (t.charAt(0) == '+' || t.charAt(0) == '-')) {
            i = 1;
        }
        boolean hasDigit = false;
        while (i < len && Character.isDigit(t.charAt(i))) {
            i++;
            hasDigit = true;
        }
        // One decimal point is accepted, so "-.5" gives -0.5, "1e3" gives 1.0 and "." gives 0.0.
        if (i < len && t.charAt(i) == '.') {
            i++;
            while (i < len && Character.isDigit(t.charAt(i))) {
                i++;
                hasDigit = true;
            }
        }
        if (!hasDigit) {
            return 0.0;
        }
        try {
            return Double.parseDouble(t.substring(0, i));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

}
