/*
 * Serialisable container for a timer set's name, menus and alert ids, with a helper that turns
 * menu time strings into seconds. totalSeconds sums those seconds over all menus.
 */
package com.briletec.SmartMetronome;

import java.util.ArrayList;

/**
 * A named list of timer menus with its own per-menu and finish alert options.
 */
public class TimerSet {
    String name;
    ArrayList<TimerMenu> menus = new ArrayList<>();
    /**
     * New sets use "bell" for both menu-end and finish alerts.
     */
    String menuAlert = "bell";
    String finishAlert = "bell";

    public String getName() {
        return name;
    }

    public ArrayList<TimerMenu> getMenus() {
        return menus;
    }

    public int totalSeconds() {
        int total = 0;
        for (TimerMenu menu : menus) total += secondsOf(menu.getTime());
        return total;
    }

    // "H:MM:SS" to seconds; anything else counts as 0
    public static int secondsOf(String hms) {
        if (hms == null) return 0;
        String[] split = hms.split(":");
        // For example, "1:02:03" gives 3723 and "1:05" gives 0; any parts after the third are
        // ignored.
        if (split.length < 3) return 0;
        try {
            return Integer.parseInt(split[0]) * 3600 + Integer.parseInt(split[1]) * 60 + Integer.parseInt(split[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
