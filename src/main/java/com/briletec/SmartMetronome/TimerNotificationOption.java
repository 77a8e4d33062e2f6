/*
 * Static helpers that map alert ids to titles and sounds and store the chosen id on a timer set.
 * ALL, TITLES and SOUNDS are parallel arrays indexed by the id's position in ALL, so their order
 * must match.
 */
package com.briletec.SmartMetronome;

import android.content.Context;

/**
 * Alert options of a timer set: one for each menu end and one for the end of the set.
 */
public final class TimerNotificationOption {
    public static final String[] ALL = { "silent", "voice", "bell", "electronic", "woodblock" };
    private static final int[] TITLES = { R.string.TimerAlertSilent, R.string.TimerAlertVoice,
            R.string.TimerAlertBell, R.string.TimerAlertElectronic, R.string.TimerAlertWoodblock };
    /**
     * 0 means there is no raw sound: silent plays nothing and voice is spoken instead.
     */
    private static final int[] SOUNDS = { 0, 0, R.raw.bell, R.raw.timer_electronic, R.raw.timer_woodblock };

    private TimerNotificationOption() {}

    public static String get(int setIndex, boolean timerFinish) {
        TimerSet set = TimerSetStore.get(setIndex);
        // An index with no set reads as "silent".
        if (set == null) return "silent";
        return timerFinish ? set.finishAlert : set.menuAlert;
    }

    public static void set(Context context, int setIndex, boolean timerFinish, String id) {
        TimerSet set = TimerSetStore.get(setIndex);
        if (set == null) return;
        if (timerFinish) set.finishAlert = id;
        else set.menuAlert = id;
        // Changing one option saves every set.
        TimerSetStore.save(context);
    }

    public static String title(Context context, String id) {
        int i = indexOf(id);
        // An unknown id has no index and yields an empty title; soundResource gives 0 for it in
        // the same way.
        return i < 0 ? "" : context.getString(TITLES[i]);
    }

    public static int soundResource(String id) {
        int i = indexOf(id);
        return i < 0 ? 0 : SOUNDS[i];
    }

    private static int indexOf(String id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].equals(id)) return i;
        }
        return -1;
    }
}
