/*
 * Holds one saved song: its title, its rows and whether it uses fixed mode. Gson reads and writes
 * the private fields by their names, so renaming a field changes the saved format.
 */
package com.briletec.SmartMetronome;

import java.util.ArrayList;

/**
 * A saved song: 200 rows, or in fixed mode one beat and tempo in row 0. Saved with Gson in
 * "programlists".
 */
public class Program {
    private String title;
    private ArrayList<ProgramItem> programItems;
    private boolean fixedMode;

    public Program(String title, ArrayList<ProgramItem> programItems, boolean fixedMode) {
        this.title = title;
        // Keeps the given list itself, so the caller's later changes show here.
        this.programItems = programItems;
        this.fixedMode = fixedMode;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ProgramItem> getProgramItems() {
        return programItems;
    }

    public boolean isFixedMode() {
        return fixedMode;
    }
}
