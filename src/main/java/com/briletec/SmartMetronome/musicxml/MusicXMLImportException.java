/*
 * Checked exception whose message begins with its code, for example "NO_MEASURES: …"; the code is
 * kept only in that text.
 */
package com.briletec.SmartMetronome.musicxml;

/**
 * Why a MusicXML or MXL file could not be turned into program rows.
 */
public class MusicXMLImportException extends Exception {
    public enum Code { INVALID_XML, INVALID_MXL, NO_MEASURES }

    public MusicXMLImportException(Code code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}
