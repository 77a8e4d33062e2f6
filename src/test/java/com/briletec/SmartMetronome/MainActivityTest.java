/*
 * Robolectric tests of MainActivity. The GlobalManager statics are reset before each test, since
 * they outlive a single test. Commands the activity sends to ForegroundService are only recorded
 * by the shadow application. deliverNextCommand pulls each one and runs it on a lazily built
 * service, so playback starts only when a test delivers a command. AudioCapture then shows what
 * actually reached the AudioTrack. tearDown destroys the service, detaches the capture listener
 * and clears the activity's static reference.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen: what it shows at start, play and stop, the tempo buttons, the volume, the flash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AudioCapture mCapture;
    /**
     * Built from the first delivered intent and reused for every later command in the same test.
     */
    private ServiceController<ForegroundService> mService;

    @Before
    public void setUp() {
        // At 120 bpm and 44100 Hz one beat is 22050 frames, which the audio assertions below rely
        // on.
        GlobalManager.sBpm = 120f;
        GlobalManager.sBeatPattern = 3;
        GlobalManager.sDividePattern = 0;
        GlobalManager.sPlayMode = 0;
        GlobalManager.sPlaying = false;
        GlobalManager.sVol = 100;
        mCapture = new AudioCapture();
    }

    @After
    public void tearDown() {
        if (mService != null) mService.destroy();
        mCapture.close();
        // Static reference left by the activity; cleared so the next test starts without it.
        MainActivity.sActivity = null;
    }

    /** Hands the service the next command the activity sent, and returns it. */
    private Intent deliverNextCommand() {
        // Pops the oldest startService intent not yet taken, so commands are handed over in the
        // order the activity sent them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), intent.getComponent().getClassName());
        // create() runs once; later commands go to the same instance through startCommand.
        if (mService == null) mService = Robolectric.buildService(ForegroundService.class, intent).create();
        mService.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheSavedTempoAndMeterAndFlashesOnAFlushBroadcast() {
        // Written before setupActivity so the activity reads these values as it is created;
        // commit() makes the write immediate.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                .putFloat("bpm", 96.5f).putInt("beatpattern", 8).putInt("dividepattern", 4).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("96.5", text(activity, R.id.textViewBPM));
        assertEquals("6", text(activity, R.id.textViewBunshi));
        assertEquals("8", text(activity, R.id.textViewBunbo));

        FlashView flash = activity.getFlashView();
        assertEquals(0f, flash.getAlpha(), 0f);
        // The receiver runs only when the main looper is idled. idleFor then advances the paused
        // looper clock by 200 ms, by which time the test expects the flash to have faded back to
        // 0.
        activity.sendBroadcast(new Intent("flush").setPackage(activity.getPackageName()).putExtra("count", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, flash.getAlpha(), 0f);
        assertEquals(ThemePalette.ACCENT, ((ColorDrawable) flash.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0f, flash.getAlpha(), 0f);
    }

    @Test
    public void aProgramRowShowsItsTempoAndMeterCountingEachPartOfACompoundBeat() {
        ArrayList<ProgramItem> items = new ArrayList<>();
        // One bar of 2/8+3/8 at 100, one bar of 3/4 at 120, then an empty row.
        String[][] rows = {{"2/8+3/8", "100"}, {"3/4", "120"}, {"", ""}};
        for (String[] row : rows) {
            ProgramItem item = new ProgramItem();
            item.setBeat(row[0]);
            item.setMeasure(row[0].isEmpty() ? "" : "1");
            item.setTempo(row[1]);
            items.add(item);
        }
        GlobalManager.sProgramLists = new ArrayList<>(List.of(new Program("song", items, false)));
        GlobalManager.sProgramSelected = 0;
        GlobalManager.sProgramStartNo = 1;
        GlobalManager.sProgramEndNo = -1;
        GlobalManager.sPlayMode = 2;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The expected text puts repeat count 5 in the compound row and 6 in the 3/4 row, which
        // fixes where the boundary between the two rows lies.
        for (int beat = 5; beat <= 6; beat++) {
            activity.sendBroadcast(new Intent("updateprogram").setPackage(activity.getPackageName()).putExtra("repeatcount", beat));
            shadowOf(Looper.getMainLooper()).idle();
            String shown = text(activity, R.id.textViewBPM) + " " + text(activity, R.id.textViewBunshi) + "/" + text(activity, R.id.textViewBunbo);
            // The compound meter is shown with "2+3" as its numerator over 8.
            assertEquals(beat == 5 ? "100 2+3/8" : "120 3/4", shown);
        }
    }

    @Test
    public void startButtonPlaysThePlusButtonAndVolumeReachTheStreamAndItStopsAgain() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Three beats' worth of frames gives three clicks and so two 22050-frame gaps.
        mCapture.start(22050 * 3);
        activity.findViewById(R.id.btnStart).performClick();
        Intent play = deliverNextCommand();
        // The play command is the one sent with no action.
        assertNull(play.getAction());
        assertEquals(120f, play.getFloatExtra("bpm", 0), 0f);
        assertEquals(List.of(22050, 22050), AudioCapture.intervals(AudioCapture.onsets(mCapture.await())));
        assertEquals(activity.getString(R.string.Stop), text(activity, R.id.btnStart));

        // + while playing: one up, shown, and the stream follows
        activity.findViewById(R.id.imgBtnPlus).performClick();
        assertEquals(121f, GlobalManager.sBpm, 0f);
        assertEquals("121", text(activity, R.id.textViewBPM));
        assertEquals("changeBpm", deliverNextCommand().getAction());
        mCapture.start(22050 * 4);
        // At 121 bpm each beat is 60 / 121 × 44100 ≈ 21867.8 frames, rounded to 21868; every gap
        // captured over four beats must match.
        for (int interval : AudioCapture.intervals(AudioCapture.onsets(mCapture.await()))) {
            assertEquals(Math.round(60 / 121f * 44100), interval);
        }
        activity.findViewById(R.id.imgBtnMinus).performClick();
        assertEquals(120f, GlobalManager.sBpm, 0f);
        assertEquals("changeBpm", deliverNextCommand().getAction());

        ((SeekBar) activity.findViewById(R.id.volumeSlider)).setProgress(50);
        assertEquals("changeVol", deliverNextCommand().getAction());
        // mLeftVolume is read by reflection from the last track that wrote; slider 50 is expected
        // to arrive as a gain of 0.5.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(mCapture.track, "mLeftVolume"), 0f);

        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("stop", deliverNextCommand().getAction());
        assertFalse(GlobalManager.sPlaying);
        assertEquals(activity.getString(R.string.Play), text(activity, R.id.btnStart));
        // One frame would already fill this capture, so a zero-length result after about 300 ms of
        // polling shows nothing was written after stop.
        mCapture.start(1);
        assertEquals(0, mCapture.await(300).length);
        // The volume is expected to be saved under "vol" in SaveData.
        assertEquals(50, activity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getInt("vol", 0));
    }
}
