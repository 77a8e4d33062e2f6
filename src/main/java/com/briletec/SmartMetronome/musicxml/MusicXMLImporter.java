/*
 * Turns the raw bytes of a picked score file into tab-separated program rows. If the bytes start
 * with the zip signature, or the extension is "mxl", the score is first pulled out of the archive
 * at the path that META-INF/container.xml names. Otherwise the bytes are parsed as they are. The
 * parsed measures have their free text flattened to one line and are handed to MusicXMLProgram.
 * Its text and two counters are then copied into an ImportResult. Failures surface as
 * MusicXMLImportException, with code INVALID_MXL for archive problems and NO_MEASURES when
 * conversion yields no rows.
 */
package com.briletec.SmartMetronome.musicxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Turns a .musicxml file, or a zipped .mxl whose META-INF/container.xml names the score, into
 * program rows (TSV) through MusicXMLParser and MusicXMLProgram.
 */
public final class MusicXMLImporter {

    /**
     * Plain holder that convertFileData fills field by field from MusicXMLProgram.Result; the two
     * counters are passed through unchanged.
     */
    public static final class ImportResult {
        public String programText;
        public int convertedTimeSignatureCount;
        public int unsupportedFallbackCount;
    }

    /**
     * Captures the full-path value of a rootfile tag, in single or double quotes, with spaces
     * allowed around "="; [^>]* keeps the match inside one tag, so `<rootfile
     * full-path="score/tiny.musicxml"/>` yields group 1 "score/tiny.musicxml".
     */
    private static final Pattern ROOT_FILE = Pattern.compile("<rootfile[^>]*full-path\\s*=\\s*[\"']([^\"']+)[\"']");

    public ImportResult convertFileData(byte[] fileData, String sourceExtension) throws MusicXMLImportException {
        // A zip is told by its signature too, since the extension from the picker may be missing.
        boolean zip = fileData.length > 3 && fileData[0] == 'P' && fileData[1] == 'K' && fileData[2] == 3 && fileData[3] == 4;
        // Either test sends the data down the archive path, so a non-zip file with extension "mxl"
        // ends in INVALID_MXL rather than being parsed as XML.
        byte[] xml = zip || "mxl".equals(sourceExtension) ? readScoreFromMxl(fileData) : fileData;

        List<MXLMeasureInfo> measures = new MusicXMLParser().parseData(xml);
        // Free text becomes TSV column 0, so tabs and line breaks in it would split the row.
        for (MXLMeasureInfo measure : measures) {
            if (measure.tempoText != null) measure.tempoText = measure.tempoText.replaceAll("[\\t\\r\\n]+", " ");
            if (measure.rehearsalMark != null) measure.rehearsalMark = measure.rehearsalMark.replaceAll("[\\t\\r\\n]+", " ");
        }
        MusicXMLProgram.Result converted = MusicXMLProgram.convertMeasures(measures);
        // Empty text means the conversion produced no rows at all, which is reported as its own
        // error code instead of returning an empty program.
        if (converted.programText.isEmpty()) {
            throw new MusicXMLImportException(MusicXMLImportException.Code.NO_MEASURES, "no measures", null);
        }
        ImportResult result = new ImportResult();
        result.programText = converted.programText;
        result.convertedTimeSignatureCount = converted.convertedTimeSignatureCount;
        result.unsupportedFallbackCount = converted.unsupportedFallbackCount;
        return result;
    }

    /**
     * Only the first rootfile match is used. A missing container, a container without a match, or
     * a named entry that is absent all fall through to "no score in mxl". IOException and
     * IllegalArgumentException while reading the zip become "unreadable mxl" with the cause
     * attached. Each readEntry call scans the archive again from its first entry.
     */
    private static byte[] readScoreFromMxl(byte[] data) throws MusicXMLImportException {
        try {
            byte[] container = readEntry(data, "META-INF/container.xml");
            if (container != null) {
                Matcher matcher = ROOT_FILE.matcher(new String(container, StandardCharsets.UTF_8));
                if (matcher.find()) {
                    byte[] score = readEntry(data, matcher.group(1));
                    if (score != null) return score;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new MusicXMLImportException(MusicXMLImportException.Code.INVALID_MXL, "unreadable mxl", e);
        }
        throw new MusicXMLImportException(MusicXMLImportException.Code.INVALID_MXL, "no score in mxl", null);
    }

    /**
     * Walks the entries in order and compares names exactly, so case and path spelling must match
     * the container. Reading until -1 drains only the current entry. Returns null when no entry
     * has the name.
     */
    private static byte[] readEntry(byte[] data, String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.getName().equals(name)) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = zip.read(buffer)) != -1) out.write(buffer, 0, length);
                return out.toByteArray();
            }
        }
        return null;
    }
}
