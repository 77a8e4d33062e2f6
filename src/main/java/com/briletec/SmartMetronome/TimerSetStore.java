/*
 * Holds all timer sets in one static list that every caller shares and edits in place. Each
 * mutating method changes the list and then writes the whole list back. load must run before the
 * other methods, or they see an empty list. Methods that take an index return a valid one to show
 * next.
 */
package com.briletec.SmartMetronome;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The timer sets, kept as Gson JSON under "timersets" in the "SaveData" preferences. load() runs
 * once at start and always leaves at least one set.
 */
public final class TimerSetStore {
    private static ArrayList<TimerSet> sSets = new ArrayList<>();

    private TimerSetStore() {}

    public static void load(Context context) {
        String json = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getString("timersets", null);
        // With no saved value the list starts empty and then gets a default set.
        sSets = json == null ? new ArrayList<>() : new Gson().fromJson(json, new TypeToken<ArrayList<TimerSet>>(){}.getType());
        if (sSets.isEmpty()) sSets.add(newSet(context));
    }

    public static void save(Context context) {
        // apply() writes asynchronously and reports no failure.
        context.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("timersets", new Gson().toJson(sSets)).apply();
    }

    public static int size() {
        return sSets.size();
    }

    public static int safeIndex(int index) {
        // Clamps into range: with 3 sets, 5 becomes 2 and -1 becomes 0; an empty list also gives
        // 0.
        return Math.max(0, Math.min(index, sSets.size() - 1));
    }

    public static TimerSet get(int index) {
        return index >= 0 && index < sSets.size() ? sSets.get(index) : null;
    }

    // the live list of the set, or an empty list when there is no such set
    public static ArrayList<TimerMenu> menusAt(int index) {
        TimerSet set = get(index);
        // The empty list returned for a missing set is not stored, so edits to it are lost.
        return set == null ? new ArrayList<>() : set.menus;
    }

    public static int add(Context context) {
        sSets.add(newSet(context));
        save(context);
        // The new set is always last.
        return sSets.size() - 1;
    }

    public static int duplicate(Context context, int index) {
        TimerSet set = get(index);
        if (set == null) return safeIndex(index);
        Gson gson = new Gson();
        // A JSON round trip gives a deep copy, so the copy's menus are separate objects from the
        // original's.
        TimerSet copy = gson.fromJson(gson.toJson(set), TimerSet.class);
        copy.name = context.getString(R.string.TimerSetCopyName, set.name);
        // The copy is placed right after its source.
        sSets.add(index + 1, copy);
        save(context);
        return index + 1;
    }

    public static void rename(Context context, int index, String name) {
        TimerSet set = get(index);
        if (set == null) return;
        set.name = name;
        save(context);
    }

    // removes the set and returns the index to show next; the last set is replaced by a new one
    public static int remove(Context context, int index) {
        if (get(index) == null) return safeIndex(index);
        sSets.remove(index);
        if (sSets.isEmpty()) sSets.add(newSet(context));
        save(context);
        // The index is clamped after the removal: removing index 1 of 3 shows the set that
        // followed it, and removing index 2 of 3 shows the new last one, index 1.
        return safeIndex(index);
    }

    private static TimerSet newSet(Context context) {
        TimerSet set = new TimerSet();
        // The set is numbered by the count before it is added, for example "… 3" when two sets
        // exist.
        set.name = context.getString(R.string.TimerSetDefaultName, sSets.size() + 1);
        // Every new set starts with one empty menu of zero length.
        set.menus.add(new TimerMenu("", "", "0:00:00"));
        return set;
    }
}
