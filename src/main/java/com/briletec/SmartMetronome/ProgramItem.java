/*
 * Plain data for one program row: a selection flag and five text columns. All columns start as "",
 * so a new item never gives binding or Gson a null.
 */
package com.briletec.SmartMetronome;

/**
 * One program row. Every column is text and "" when empty; beat is e.g. "4/4" or "3+2/8".
 * Saved with Gson inside "programlists".
 */
public class ProgramItem {
    /**
     * Drives the row highlight in ProgramAdapter and is saved with the other fields.
     */
    private boolean selected;
    private String practiceNo = "";
    private String beat = "";
    private String measure = "";
    private String tempo = "";
    private String tempoAfter = "";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPracticeNo() {
        return practiceNo;
    }

    public void setPracticeNo(String practiceNo) {
        this.practiceNo = practiceNo;
    }

    public String getBeat() {
        return beat;
    }

    public void setBeat(String beat) {
        this.beat = beat;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getTempo() {
        return tempo;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public String getTempoAfter() {
        return tempoAfter;
    }

    public void setTempoAfter(String tempoAfter) {
        this.tempoAfter = tempoAfter;
    }
}
