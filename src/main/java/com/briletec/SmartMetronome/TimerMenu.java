/*
 * Plain mutable record of one timer row. Gson writes and reads it by field name, so renaming a
 * field changes the stored JSON key. selected is not set by the constructor and starts false, and
 * the adapter shows it as the highlighted row while the timer is stopped.
 */
package com.briletec.SmartMetronome;

/**
 * One timer menu row. bpm is "" to leave the tempo alone and "0" to silence the metronome; time is
 * "H:MM:SS". Saved with Gson inside "timersets".
 */
public class TimerMenu {
    private boolean selected;
    private String title;
    private String bpm;
    private String time;

    public TimerMenu(String title, String bpm, String time) {
        this.title = title;
        this.bpm = bpm;
        this.time = time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBpm() {
        return bpm;
    }

    public void setBpm(String bpm) {
        this.bpm = bpm;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
