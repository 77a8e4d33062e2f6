/*
 * Keeps practice time in a static map from day key to song to milliseconds; load fills it once,
 * and record writes the whole map back to preferences after each span. record splits spans at
 * local midnight. buckets and songTotals read the map for a period that first and count derive
 * from today, using key ranges through days. The keys are yyyyMMdd strings, so their text order is
 * date order, which subMap and maxOffset depend on.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Practice time in milliseconds per day ("yyyyMMdd") and song, saved with Gson in "practicelog" of
 * "SaveData". The song "" is time played without a song.
 */
final class PracticeLog {

    enum Period { TODAY, YESTERDAY, WEEK, MONTH, YEAR }

    /**
     * One chart bar: the start of a day, or of a month for YEAR, and its total in whole seconds.
     */
    static class Bucket {
        Calendar date;
        int seconds;
    }

    static class SongTotal {
        String song;
        int seconds;
    }

    /**
     * The TreeMap keeps day keys sorted, so a date range is a subMap and firstKey is the oldest
     * day.
     */
    private static TreeMap<String, HashMap<String, Long>> sDays = new TreeMap<>();

    /**
     * Reads the saved log. Called once at start, before record.
     */
    static void load(Context context) {
        String json = prefs(context).getString("practicelog", null);
        // With no saved log, an empty map is used.
        sDays = json == null ? new TreeMap<>() : new Gson().fromJson(json, new TypeToken<TreeMap<String, HashMap<String, Long>>>(){}.getType());
    }

    static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("practicelogenabled", true);
    }

    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("practicelogenabled", enabled).apply();
    }

    /**
     * Adds a played span to the song (null or "" = no song), split at midnight. Nothing is
     * recorded while the log is off.
     */
    static void record(Context context, String song, long startMillis, long endMillis) {
        if (!isEnabled(context)) {
            return;
        }
        // A span from 23:30 to 00:45 adds 30 minutes to the first day's key and 45 minutes to the
        // next. A span whose end is not after its start adds nothing.
        Calendar day = startOfDay(startMillis);
        while (startMillis < endMillis) {
            String key = key(day);
            // Moving day to the next midnight first gives the end of the current slice.
            day.add(Calendar.DATE, 1);
            long end = Math.min(endMillis, day.getTimeInMillis());
            // Time for the same song on the same day is added to what is already there.
            sDays.computeIfAbsent(key, k -> new HashMap<>()).merge(song == null ? "" : song, end - startMillis, Long::sum);
            startMillis = end;
        }
        prefs(context).edit().putString("practicelog", new Gson().toJson(sDays)).apply();
    }

    /**
     * One bucket for TODAY and YESTERDAY, the 7 days up to today for WEEK, the days of a calendar
     * month for MONTH, and the 12 months up to this one for YEAR. offset counts weeks or months back.
     */
    static ArrayList<Bucket> buckets(Period period, int offset) {
        ArrayList<Bucket> buckets = new ArrayList<>();
        Calendar date = first(period, offset);
        int count = count(period, date);
        for (int i = 0; i < count; i++) {
            Bucket bucket = new Bucket();
            bucket.date = (Calendar) date.clone();
            long millis = 0;
            // For YEAR one step is a month, so the subMap covers every day key in that month.
            for (HashMap<String, Long> songs : days(date, period, 1).values()) {
                for (long value : songs.values()) {
                    millis += value;
                }
            }
            // Seconds are truncated: 1999 ms counts as 1.
            bucket.seconds = (int) (millis / 1000);
            buckets.add(bucket);
            date.add(period == Period.YEAR ? Calendar.MONTH : Calendar.DATE, 1);
        }
        return buckets;
    }

    /**
     * Time per song over the whole period, longest first.
     */
    static ArrayList<SongTotal> songTotals(Period period, int offset) {
        Calendar date = first(period, offset);
        HashMap<String, Long> sums = new HashMap<>();
        // All buckets of the period are read as one range, from the first key up to the key after
        // the last bucket.
        for (HashMap<String, Long> songs : days(date, period, count(period, date)).values()) {
            for (Map.Entry<String, Long> entry : songs.entrySet()) {
                sums.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }
        ArrayList<SongTotal> totals = new ArrayList<>();
        for (Map.Entry<String, Long> entry : sums.entrySet()) {
            SongTotal total = new SongTotal();
            total.song = entry.getKey();
            total.seconds = (int) (entry.getValue() / 1000);
            totals.add(total);
        }
        // Longest first by seconds; ties come in the HashMap's order, which is not defined.
        totals.sort((a, b) -> b.seconds - a.seconds);
        return totals;
    }

    /**
     * WEEK and MONTH page back as far as the oldest record; the other periods do not page.
     */
    static int maxOffset(Period period) {
        if (sDays.isEmpty() || (period != Period.WEEK && period != Period.MONTH)) {
            return 0;
        }
        int offset = 0;
        // Steps back one week or month until the period starts on or before the oldest key. With
        // the oldest record 10 days ago, WEEK returns 1: this week starts 6 days back, the one
        // before 13.
        while (key(first(period, offset)).compareTo(sDays.firstKey()) > 0) {
            offset++;
        }
        return offset;
    }

    private static Calendar first(Period period, int offset) {
        Calendar date = startOfDay(System.currentTimeMillis());
        switch (period) {
            case YESTERDAY:
                date.add(Calendar.DATE, -1);
                break;
            case WEEK:
                // A week is the 7 days ending today, so offset 0 starts 6 days back and each
                // offset moves 7 days further.
                date.add(Calendar.DATE, -6 - 7 * offset);
                break;
            case MONTH:
                // The day is set to 1 before going back months, so it exists in every month.
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, -offset);
                break;
            case YEAR:
                date.set(Calendar.DAY_OF_MONTH, 1);
                // YEAR starts 11 months back, so its 12 buckets end with the current month; offset
                // has no effect here.
                date.add(Calendar.MONTH, -11);
                break;
        }
        return date;
    }

    private static int count(Period period, Calendar first) {
        switch (period) {
            case WEEK:
                return 7;
            case MONTH:
                // The number of days in that month, for example 29 for a leap-year February.
                return first.getActualMaximum(Calendar.DAY_OF_MONTH);
            case YEAR:
                return 12;
            default:
                return 1;
        }
    }

    /**
     * The records of amount buckets (days, or months for YEAR) from date.
     */
    private static SortedMap<String, HashMap<String, Long>> days(Calendar date, Period period, int amount) {
        Calendar end = (Calendar) date.clone();
        end.add(period == Period.YEAR ? Calendar.MONTH : Calendar.DATE, amount);
        // The end key is exclusive, so exactly amount days or months are included.
        return sDays.subMap(key(date), key(end));
    }

    private static Calendar startOfDay(long millis) {
        // Uses the device's time zone, so days and the midnight split follow local time.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    private static String key(Calendar date) {
        // Locale.US keeps ASCII digits, so keys sort and compare as dates in every locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
    }
}
