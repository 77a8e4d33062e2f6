/*
 * Checks the practice log by fixing the app's clock, then reading back what PracticeLog holds. One
 * test times a real start and stop on MainActivity and reads the log tab. The others call
 * PracticeLog.record directly and check the per-day buckets, per-song totals, paging limits and
 * the enabled switch. PracticeLog is used through static calls, so every test sets the clock and
 * calls load in setUp before it records or reads. The helpers at and total turn calendar fields
 * into clock millis and add a page's buckets into seconds.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

// The app's classes are instrumented so that their System.currentTimeMillis() reads the clock
// the test sets with SystemClock.setCurrentTimeMillis.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.briletec.SmartMetronome")
public class PracticeLogTest {
    /**
     * The Robolectric application context, which every PracticeLog call that stores or reads
     * takes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The clock is set before load so that everything the test does afterwards sees Friday
     * 2024-03-15 as today.
     */
    @Before
    public void setUp() {
        // The app's clock reads Friday 2024-03-15 10:00.
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 15, 10, 0));
        PracticeLog.load(context);
    }

    @Test
    public void timePlayedIsShownOnTheLogPage() {
        // The first click on btnStart at 10:01 starts playing and the second at 10:06 stops it, so
        // five minutes are logged and shown as 0:05:00.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 15, 10, 1));
        activity.findViewById(R.id.btnStart).performClick();
        SystemClock.setCurrentTimeMillis(at(2024, Calendar.MARCH, 15, 10, 6));
        activity.findViewById(R.id.btnStart).performClick();
        // Idling the main looper lets the menu fragment be added before its tab layout is
        // searched, and again lets the selected tab's page be drawn.
        activity.openMenuFragment();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.LogTotal, "0:05:00"), ((TextView) activity.findViewById(R.id.textViewLogTotal)).getText().toString());
        // Time played with no program title is listed under the Metronome string.
        assertEquals(activity.getString(R.string.Metronome), ((TextView) activity.findViewById(R.id.textViewPracticeLogSong)).getText().toString());
    }

    @Test
    public void spanAcrossMidnightIsSplitByDayAndKeptPerSong() {
        // 23:50 on the 14th to 00:20 on the 15th is split at midnight: 600 s go to yesterday and
        // 1200 s to today.
        PracticeLog.record(context, "Etude", at(2024, Calendar.MARCH, 14, 23, 50), at(2024, Calendar.MARCH, 15, 0, 20));
        // A span with a null song is kept apart from Etude and read back as an empty song name.
        PracticeLog.record(context, null, at(2024, Calendar.MARCH, 15, 9, 0), at(2024, Calendar.MARCH, 15, 9, 5));
        // The totals below are read after a reload from the same context.
        PracticeLog.load(context);

        // Today: 1200 s of Etude plus 300 s with no song, so 1500.
        assertEquals(1500, total(PracticeLog.Period.TODAY, 0));
        assertEquals(600, total(PracticeLog.Period.YESTERDAY, 0));
        ArrayList<PracticeLog.SongTotal> totals = PracticeLog.songTotals(PracticeLog.Period.TODAY, 0);
        assertEquals(2, totals.size());
        assertEquals("Etude", totals.get(0).song);
        assertEquals(1200, totals.get(0).seconds);
        assertEquals("", totals.get(1).song);
        assertEquals(300, totals.get(1).seconds);
    }

    @Test
    public void periodsAndPagingAddUpTheRightDays() {
        // Each entry starts at noon, so none of these spans, the longest being 1920 s, crosses
        // midnight.
        play(2024, Calendar.MARCH, 15, 60);
        play(2024, Calendar.MARCH, 9, 120);
        play(2024, Calendar.MARCH, 8, 240);
        play(2024, Calendar.FEBRUARY, 29, 480);
        play(2023, Calendar.APRIL, 1, 960);
        play(2023, Calendar.MARCH, 31, 1920);

        assertEquals(7, PracticeLog.buckets(PracticeLog.Period.WEEK, 0).size());
        // Week 0 is the seven days ending today, 9 to 15 March, so 60 + 120 = 180; week 1 is 2 to
        // 8 March (240) and week 2 reaches back to 29 February (480).
        assertEquals(180, total(PracticeLog.Period.WEEK, 0));
        assertEquals(240, total(PracticeLog.Period.WEEK, 1));
        assertEquals(480, total(PracticeLog.Period.WEEK, 2));
        // 31 March 2023 lies 350 days before 15 March 2024, which crosses the leap day, and 350 /
        // 7 = 50, so the oldest entry sits on week page 50.
        assertEquals(50, PracticeLog.maxOffset(PracticeLog.Period.WEEK));
        assertEquals(31, PracticeLog.buckets(PracticeLog.Period.MONTH, 0).size());
        // March 2024 holds 60 + 120 + 240 = 420; the page before it is the leap February with 29
        // buckets.
        assertEquals(420, total(PracticeLog.Period.MONTH, 0));
        assertEquals(29, PracticeLog.buckets(PracticeLog.Period.MONTH, 1).size());
        assertEquals(480, total(PracticeLog.Period.MONTH, 1));
        assertEquals(12, PracticeLog.maxOffset(PracticeLog.Period.MONTH));
        // The year page runs from April 2023 to March 2024, so it takes 960 + 480 + 420 = 1860 and
        // leaves out the 1920 s of 31 March 2023.
        ArrayList<PracticeLog.Bucket> year = PracticeLog.buckets(PracticeLog.Period.YEAR, 0);
        assertEquals(12, year.size());
        assertEquals(Calendar.APRIL, year.get(0).date.get(Calendar.MONTH));
        assertEquals(1860, total(PracticeLog.Period.YEAR, 0));
        assertEquals(0, PracticeLog.maxOffset(PracticeLog.Period.YEAR));
    }

    @Test
    public void nothingIsRecordedWhileTheLogIsOff() {
        // With the log switched off, an hour-long record call adds neither a bucket total nor a
        // song row.
        PracticeLog.setEnabled(context, false);
        PracticeLog.record(context, "Etude", at(2024, Calendar.MARCH, 15, 9, 0), at(2024, Calendar.MARCH, 15, 10, 0));

        assertEquals(0, total(PracticeLog.Period.TODAY, 0));
        assertTrue(PracticeLog.songTotals(PracticeLog.Period.TODAY, 0).isEmpty());
    }

    /**
     * Records seconds of Etude starting at noon on the given day.
     */
    private void play(int year, int month, int day, int seconds) {
        long start = at(year, month, day, 12, 0);
        PracticeLog.record(context, "Etude", start, start + seconds * 1000L);
    }

    /**
     * Sums the seconds of every bucket on one page of a period.
     */
    private static int total(PracticeLog.Period period, int offset) {
        int seconds = 0;
        for (PracticeLog.Bucket bucket : PracticeLog.buckets(period, offset)) {
            seconds += bucket.seconds;
        }
        return seconds;
    }

    /**
     * clear() zeroes the seconds and millis, so the result is an exact minute in the default time
     * zone.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day, hour, minute);
        return date.getTimeInMillis();
    }
}
