/*
 * Plays ForegroundService directly, sending intents with a "bpm" extra and no action. The samples
 * AudioCapture records from Robolectric's AudioTrack are then compared with the click resources,
 * the drum patterns, and the tempo changes of repeat and program modes. Each test sets the
 * GlobalManager statics it needs and calls startNextTrack before play. The capture then starts at
 * the first frame of the track that play creates, and ignores the previous track.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio engine as ForegroundService plays it, heard through Robolectric's AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    private AudioCapture mCapture;
    private ServiceController<ForegroundService> mService;

    @Before
    public void setUp() {
        GlobalManager.sPlayMode = 0;
        GlobalManager.sBeatPattern = 3;
        GlobalManager.sDividePattern = 0;
        GlobalManager.sAddAccent = true;
        GlobalManager.sSoundPattern = 0;
        GlobalManager.sVol = 100;
        mCapture = new AudioCapture();
    }

    @After
    public void tearDown() {
        if (mService != null) mService.destroy();
        mCapture.close();
    }

    /** Sends the service its play command (null action) at bpm. */
    private void play(float bpm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class).putExtra("bpm", bpm);
        // Built once per test; later plays go to the same service through startCommand.
        if (mService == null) mService = Robolectric.buildService(ForegroundService.class, intent).create();
        mService.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void fourFourAt120ClicksEvery22050FramesWithTheAccentFirst() throws Exception {
        // Five beats of 22050 frames, one beat at 120 bpm and 44100 Hz.
        mCapture.startNextTrack(22050 * 5);
        play(120);
        short[] pcm = mCapture.await();
        short[] accent = AudioCapture.raw(R.raw.click1);
        short[] beat = AudioCapture.raw(R.raw.click2);
        for (int k = 0; k < 5; k++) {
            // Frames 0 and 88200, the first beat of each four-beat bar, must carry the accent
            // click; the others carry the plain click.
            short[] click = k % 4 == 0 ? accent : beat;
            int at = k * 22050;
            assertArrayEquals("beat " + k, click, Arrays.copyOfRange(pcm, at, at + click.length));
            // Everything after the click up to the next beat must be silent.
            assertEquals("beat " + k, 0, AudioCapture.peak(pcm, at + click.length, at + 22050));
        }
    }

    @Test
    public void everyBeatAndDivideThatTheBeatSheetOffersStartsItsStream() throws Exception {
        // BeatFragment.mDivideListPattern: the divides each meter row offers
        int[][] divides = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
                {4, 2, 3}, {7, 8}, {4, 2, 3}, {9, 10, 11}, {4, 2, 3}, {4, 2, 3}};
        for (int beat = 0; beat < divides.length; beat++) {
            for (int divide : divides[beat]) {
                GlobalManager.sBeatPattern = beat;
                GlobalManager.sDividePattern = divide;
                // A tenth of a second is enough to show that the stream starts and makes sound.
                mCapture.startNextTrack(4410);
                play(120);
                short[] pcm = mCapture.await();
                assertTrue(beat + "/" + divide, pcm.length == 4410 && AudioCapture.peak(pcm, 0, 4410) > 0);
            }
        }
    }

    @Test
    public void aDrumGrooveRendersItsPattern() throws Exception {
        GlobalManager.sBeatPattern = 106;   // swing: 12 triplet steps, some of them rests
        DrumPattern groove = GlobalManager.sDrumPatterns.get(6);
        // Frames per step at 120 bpm, rounded up; for example, a subdivision of 3 gives 60 / 3 /
        // 120 × 44100 = 7350.
        int step = (int) Math.ceil(60.0 / groove.subdivision / 120 * 44100);
        int steps = (int) (groove.numberOfBars * groove.measures * groove.subdivision);
        mCapture.startNextTrack(step * steps);
        play(120);
        short[] pcm = mCapture.await();
        for (int k = 0; k < steps; k++) {
            // Only the first 200 frames of each step are checked: sound where the pattern entry is
            // nonzero, silence where it is 0.
            assertEquals("step " + k, groove.patterns[k] != 0, AudioCapture.peak(pcm, k * step, k * step + 200) > 0);
        }
    }

    @Test
    public void repeatModeStepsTheTempoFromStartToGoal() throws Exception {
        GlobalManager.sPlayMode = 1;
        GlobalManager.sBeatPattern = 0;     // 1/4: every beat is a bar
        GlobalManager.sCountDown = false;
        GlobalManager.sStartTempo = 100;
        GlobalManager.sGoalTempo = 121;
        GlobalManager.sRepeatCount = 3;
        GlobalManager.sRepeatMeasure = 1;
        GlobalManager.sCurRepeat = 0;
        mCapture.startNextTrack(120000);
        play(100);
        List<Integer> intervals = AudioCapture.intervals(AudioCapture.onsets(mCapture.await()));
        // One bar per tempo; at 100 bpm a beat lasts 26460 frames, and at 121 about 21868. Each
        // gap may be off by one frame.
        float[] tempos = {100, 110, 121, 121};
        for (int i = 0; i < tempos.length; i++) {
            assertEquals("bar " + (i + 1), 60 / tempos[i] * 44100, intervals.get(i), 1);
        }
    }

    @Test
    public void programModeWalksFromTheStartRowToTheEndRowAndEnds() throws Exception {
        ArrayList<ProgramItem> items = new ArrayList<>();
        // Rows are beat, measures, tempo.
        String[][] rows = {{"1/4", "1", "60"}, {"1/4", "2", "120"}, {"1/4", "1", "60"}, {"1/4", "4", "90"}};
        for (String[] row : rows) {
            ProgramItem item = new ProgramItem();
            item.setBeat(row[0]);
            item.setMeasure(row[1]);
            item.setTempo(row[2]);
            items.add(item);
        }
        GlobalManager.sProgramLists = new ArrayList<>(List.of(new Program("song", items, false)));
        GlobalManager.sProgramSelected = 0;
        GlobalManager.sProgramStartNo = 2;
        // Rows 2 to 3 give two bars at 120 (22050 frames each) and one at 60 (44100), 88200 frames
        // in all.
        GlobalManager.sProgramEndNo = 3;
        GlobalManager.sProgramCount = 0;
        GlobalManager.sProgramRepeat = false;
        GlobalManager.sProgramSpeedRate = 1f;
        GlobalManager.sCurProgram = 0;
        GlobalManager.sPlayMode = 2;
        // One frame more than the rows produce, so the capture only ends by timeout. A length of
        // exactly 88200 shows the stream stopped at the end row.
        mCapture.startNextTrack(88200 + 1);
        play(60);
        // rows 2 and 3: two beats at 120, one at 60, then the stream ends
        short[] pcm = mCapture.await(1500);
        assertEquals(88200, pcm.length);
        // Clicks at 0, 22050 and 44100 give two gaps of 22050.
        assertEquals(List.of(22050, 22050), AudioCapture.intervals(AudioCapture.onsets(pcm)));
    }
}
