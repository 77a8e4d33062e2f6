/*
 * Opens the beat, keypad and custom drum sheets from the main screen and presses their buttons. It
 * checks the GlobalManager fields they set and, for the beat sheets, the rhythm ForegroundService
 * then plays. play() forwards the start intent MainActivity sent to a service built once per test,
 * and measures the gaps between the sounds AudioCapture records. tearDown undoes the static state,
 * the service and the capture that each test leaves behind.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;

/** The beat, keypad and custom drum sheets, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private MainActivity activity;
    /**
     * Built by the first play() call and reused by later calls in the same test; it stays null
     * when a test never starts audio.
     */
    private ServiceController<ForegroundService> service;
    private AudioCapture capture;

    @Before
    public void setUp() {
        // Every test starts stopped, whatever an earlier test left in the static flag.
        GlobalManager.sPlaying = false;
        // Every MediaPlayer reports a 100 ms duration and no preparation delay, so previews can be
        // prepared without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        capture = new AudioCapture();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Fixes 120 bpm, beat pattern 3 and divide pattern 0, which the frame counts expected
        // below depend on.
        activity.setBpm(120);
        activity.setBeatPattern(3);
        activity.setDividePattern(0, false);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        capture.close();
        // sActivity and the drum pattern in slot 11 are static. The custom test writes
        // patterns[2], so both are reset to keep later tests independent.
        MainActivity.sActivity = null;
        GlobalManager.sDrumPatterns.get(11).patterns[2] = 0;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs only the work already due; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String keypadText() {
        return ((TextView) activity.findViewById(R.id.textViewBPMInKeypad)).getText().toString();
    }

    /**
     * True while any fragment of the given class is held by the activity's fragment manager.
     */
    private boolean shown(Class<?> sheet) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(sheet::isInstance);
    }

    /** Hands the service the play command the app sent; returns the frames between the sounds it plays first. */
    private List<Integer> play(int frames) throws InterruptedException {
        // The intent comes from the shadow application's record of started services, so it is the
        // one sent by the last press of the start button.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(ForegroundService.class, intent).create();
        // The capture is armed before the start command so the first sounds are recorded. frames
        // sets how much audio to wait for, and onsets and intervals turn it into the gap, in
        // frames, between each sound and the next.
        capture.startNextTrack(frames);
        service.withIntent(intent).startCommand(0, 1);
        return AudioCapture.intervals(AudioCapture.onsets(capture.await()));
    }

    @Test
    public void keypadDigitsThenSetChangeTheTempoAndRejectedInputLeavesIt() {
        click(R.id.textViewBPM);
        assertEquals("120", keypadText());
        // Set with an emptied entry is refused: the tempo stays 120 and the keypad stays open.
        click(R.id.btnClear);
        click(R.id.btnSet);
        assertEquals(120f, GlobalManager.sBpm, 0);
        assertTrue(shown(KeypadFragment.class));
        // Typing 1 2 3 4 . 4 5 is expected to show "123.4": the fourth whole-number digit and the
        // second decimal are dropped.
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnDot, R.id.btn4, R.id.btn5}) click(id);
        assertEquals("123.4", keypadText());
        click(R.id.btnSet);
        assertEquals(123.4f, GlobalManager.sBpm, 0.0001);
        assertFalse(shown(KeypadFragment.class));
    }

    @Test
    @Config(instrumentedPackages = "com.briletec.SmartMetronome")   // the keypad's System.nanoTime follows the test clock
    public void threeTapsHalfASecondApartSet120() {
        // Starting from 90 shows that the 120 read afterwards comes from the taps.
        activity.setBpm(90);
        click(R.id.textViewBPM);
        View tap = activity.findViewById(R.id.btnTap);
        long start = SystemClock.uptimeMillis();
        for (int i = 1; i <= 3; i++) {
            // Each tap moves the clock on 500 ms, and three taps 500 ms apart give 60000 / 500 =
            // 120 bpm.
            SystemClock.setCurrentTimeMillis(start + 500 * i);
            tap.dispatchTouchEvent(MotionEvent.obtain(start, start + 500 * i, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertEquals("120", keypadText());
        assertEquals(120f, GlobalManager.sBpm, 0);
    }

    @Test
    public void sixEightThenADivideChangesWhatTheStreamPlays() throws InterruptedException {
        click(R.id.btnBeat);
        // 6/8 sets beat pattern 8 and divide pattern 2 at once; the sixteenth button then moves
        // the divide to 3.
        click(R.id.imgBtn6_8);
        assertEquals(8, GlobalManager.sBeatPattern);
        assertEquals(2, GlobalManager.sDividePattern);
        click(R.id.imgBtnNote16_1);
        assertEquals(3, GlobalManager.sDividePattern);
        // A beat at 120 bpm spans 22050 frames, so the 22100-frame window takes in the seventh
        // sound and all six gaps.
        click(R.id.btnStart);
        // 120 bpm: six sounds a beat, one every 22050 / 6 frames
        assertEquals(Collections.nCopies(6, 3675), play(22100));
    }

    @Test
    public void aGroovePlaysItsPattern() throws InterruptedException {
        click(R.id.btnBeat);
        click(R.id.btnSwing);
        assertEquals(106, GlobalManager.sBeatPattern);
        // The steps differ by 3, 2, 1, 3 and 2, and each step is 7350 frames, so the gaps are
        // 22050, 14700, 7350, 22050 and 14700. The 88200 frames cover four beats.
        click(R.id.btnStart);
        // swing: steps 0, 3, 5, 6, 9 and 11 of twelve, a third of a beat (7350 frames) each
        assertEquals(List.of(22050, 14700, 7350, 22050, 14700), play(88200));
    }

    @Test
    public void togglingACustomStepSavesItAndIsHeardWhilePlaying() throws InterruptedException {
        click(R.id.btnBeat);
        click(R.id.btnCustom);
        // Custom is beat pattern 111, and choosing it opens the custom drum sheet.
        assertEquals(111, GlobalManager.sBeatPattern);
        assertTrue(shown(CustomDrumFragment.class));
        // the drum kit's header, over the rows
        for (int id : new int[] {R.id.imgViewCustomDrum2, R.id.imgViewCustomDrum3, R.id.imgViewCustomDrum4,
                R.id.imgViewCustomDrum5, R.id.imgViewCustomDrum6, R.id.imgViewCustomDrum7, R.id.imgViewCustomDrum8}) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        click(R.id.btnStart);
        // 22050 / 4 = 5512.5, taken as 5513.
        int step = 5513;    // a sixteenth at 120 bpm
        // With no steps toggled, the window of 4 * step + 10 frames holds two sounds one beat
        // apart, so there is one gap.
        assertEquals(List.of(4 * step), play(4 * step + 10));

        RecyclerView rows = activity.findViewById(R.id.recyclerCustomDrum);
        // The cell comes from the row at adapter position 2. Clicking it selects it, stores 2 in
        // patterns[2] of slot 11 and saves the pattern as JSON under "customdrumpattern".
        View bassDrum = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgViewCustomDrum2);
        bassDrum.performClick();
        assertTrue(bassDrum.isSelected());
        assertEquals(2, GlobalManager.sDrumPatterns.get(11).patterns[2]);
        String json = activity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getString("customdrumpattern", null);
        assertEquals(2, new Gson().fromJson(json, DrumPattern.class).patterns[2]);
        // The new step sounds halfway through the beat, splitting the single gap of 4 * step into
        // two gaps of 2 * step.
        assertEquals(List.of(2 * step, 2 * step), play(4 * step + 10));
    }
}
