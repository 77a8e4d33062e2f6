/*
 * Tests the recorder on the main screen against a fake microphone that yields a 440 Hz sine in
 * real time, and a shadow AudioTrack that counts replayed samples and plays them at real speed.
 * record() taps record, sends two beats through ForegroundService.flush, stops, and returns the
 * WAV file named in SaveData. The tests check the file, the saved beat markers and the drawn
 * waveform. They also check replay with pause, seek and half speed, the five-minute limit,
 * restoring after a restart, and sharing as audio or movie. Taps go through the window so that
 * views lying on top take them as they would on a device.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The recorder on the main screen: record with beat marks, waveform, replay, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp", shadows = RecorderTest.RealTimeAudioTrack.class)
public class RecorderTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecorderView recorder;
    /**
     * Number of microphone reads so far; each gives 1024 samples, so reads * 1024 is the recorded
     * length.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * System.nanoTime just before and just after each of the two flush calls, bracketing both
     * beats.
     */
    private final long[] beatTimes = new long[4];
    /**
     * Static because the shadow is a static class created by Robolectric and needs a counter it
     * can reach.
     */
    private static final AtomicInteger played = new AtomicInteger();

    /** Robolectric's AudioTrack drops samples at once: this one takes the replay in real time. */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int write(short[] data, int offset, int size) {
            // Counts the samples and sleeps their length at 44100 Hz, in whole milliseconds; 1024
            // samples take 23 ms.
            played.addAndGet(size);
            pause(size * 1000 / 44100);
            return size;
        }
    }

    private static short sample(long n) {
        // Depends only on the sample index, so any sample of the saved file can be recomputed and
        // compared.
        return (short) (10000 * Math.sin(2 * Math.PI * 440 * n / 44100));
    }

    @Before
    public void setUp() {
        // Granted so that recording starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone gives a 440 Hz sine in real time, 1024 samples every 23 ms
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                pause(23);
                // Indexing by reads * size + i keeps the sine continuous from one read to the
                // next.
                for (int i = 0; i < size; i++) data[offset + i] = sample((long) reads.get() * size + i);
                reads.incrementAndGet();
                return size;
            }
        });
        played.set(0);
        // FileProvider keeps the files folder of the first test that shared, in a static
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        start();
    }

    private void start() {
        // setup() takes the activity to resumed and visible, so views are laid out and the window
        // can take touches.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        recorder = activity.findViewById(R.id.recorderView);
    }

    @After
    public void tearDown() {
        // Stops a replay still running before the activity is torn down.
        recorder.stopPlaying();
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put on the view's place on the screen and lifted, as the window takes it. */
    private void tap(View view) {
        // Window coordinates of the view; the touch goes at its centre through the decor view, so
        // hit testing picks the view that is really on top.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String recPlay() {
        Button button = activity.findViewById(R.id.imgBtnRecPlay);
        tap(button);
        // The button's label after the tap, which names the action it now offers.
        return button.getText().toString();
    }

    private void waitForTheEndOfTheReplay() {
        // Gives up after 100 steps of 50 ms, about five seconds.
        for (int i = 0; i < 100 && recorder.isPlaying(); i++) {
            pause(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The waveform as drawn: grey bars on its background, markers at the top. */
    private Bitmap waveform() {
        // The waveform is found by its place in the recorder's layout, the first child of its
        // second child.
        View waveform = ((ViewGroup) recorder.getChildAt(1)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Records about a second with two beats 400 ms apart, and waits for the waveform. */
    private File record() {
        assertEquals(activity.getString(R.string.Stop), recPlay());
        pause(200);
        // flush on a freshly created service acts as a beat; idle(0) runs what it posted before
        // the second timestamp is taken.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        beatTimes[0] = System.nanoTime();
        service.flush(1);
        idle(0);
        beatTimes[1] = System.nanoTime();
        pause(400);
        beatTimes[2] = System.nanoTime();
        service.flush(2);
        idle(0);
        beatTimes[3] = System.nanoTime();
        pause(400);
        assertEquals(activity.getString(R.string.Replay), recPlay());
        // The real pauses and the looper idles let the file be written and the waveform built
        // before the name is read.
        pause(200);
        idle(600);
        pause(300);
        idle(100);
        String name = activity.getSharedPreferences("SaveData", 0).getString("lastRecordingFileName", null);
        return new File(activity.getFilesDir(), name);
    }

    private static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes, each within 8, and ignores alpha.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
    }

    @Test
    public void recordsMarksShowsAndReplays() throws Exception {
        File file = record();

        // A 44-byte PCM header whose sizes match the samples, stored little-endian as fed
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, buffer.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offset 22 is the channel count (mono), 24 the sample rate and 34 the bits per sample.
        assertEquals(1, buffer.getShort(22));
        assertEquals(44100, buffer.getInt(24));
        assertEquals(16, buffer.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        // Each read adds 1024 samples of 2 bytes, so the data size is reads * 2048 and fills the
        // file after the 44-byte header.
        assertEquals(reads.get() * 2048, buffer.getInt(40));
        assertEquals(wav.length - 44, buffer.getInt(40));
        // Every 97th sample is checked against the sine.
        for (int n = 0; n < reads.get() * 1024; n += 97) assertEquals(sample(n), buffer.getShort(44 + 2 * n));

        // The beats became markers as far apart as they came, saved for the next start
        String[] marks = activity.getSharedPreferences("SaveData", 0).getString("lastBeatMarkerFrames", "").split(",");
        assertEquals(2, marks.length);
        long first = Long.parseLong(marks[0]), second = Long.parseLong(marks[1]);
        // The gap in frames is at least the time from the end of the first flush to the start of
        // the second, times 44100. It is at most the time from the start of the first to the end
        // of the second; the +1 allows for rounding. About 400 ms gives 17640 frames.
        assertTrue(second - first >= (beatTimes[2] - beatTimes[1]) * 44100 / 1_000_000_000L);
        assertTrue(second - first <= (beatTimes[3] - beatTimes[0]) * 44100 / 1_000_000_000L + 1);

        // The waveform shows the peaks and the first marker where its frame lies
        Bitmap bitmap = waveform();
        int mid = bitmap.getHeight() / 2;
        // Blue below 180 in the middle row shows a grey bar rather than the background.
        assertTrue(Color.blue(bitmap.getPixel(bitmap.getWidth() / 3, mid)) < 180); // grey bars, edges smoothed
        assertColor(ThemePalette.STANDARD.secondary, bitmap.getPixel(bitmap.getWidth() / 3, 1));
        // The marker's pixel column is its frame's share of all recorded frames times the bitmap
        // width.
        int x = (int) (first * bitmap.getWidth() / (reads.get() * 1024L));
        assertColor(Color.rgb(40, 110, 200), bitmap.getPixel(x, 1));

        // Replay pauses and resumes where it was, runs to its end and the button offers it again
        assertEquals(activity.getString(R.string.PauseTimer), recPlay());
        assertTrue(recorder.isPlaying());
        pause(300);
        assertEquals(activity.getString(R.string.ResumeTimer), recPlay());
        assertTrue(recorder.isPaused());
        // The 50 ms lets a write already in progress, up to 23 ms, finish before the count is
        // taken; after that the count must stay the same.
        pause(50);
        int paused = played.get();
        pause(300);
        assertEquals(paused, played.get());
        assertTrue(paused < reads.get() * 1024);
        assertEquals(activity.getString(R.string.PauseTimer), recPlay());
        waitForTheEndOfTheReplay();
        assertEquals(reads.get() * 1024, played.get());
        assertEquals(activity.getString(R.string.Replay), ((Button) activity.findViewById(R.id.imgBtnRecPlay)).getText().toString());

        // +10 s while paused goes on from the paused place: 12 s restored, paused at 0.3 s, 1.7 s left
        Files.write(file.toPath(), new byte[44 + 12 * 88200]);
        controller.pause().stop().destroy();
        start();
        played.set(0);
        recPlay();
        pause(300);
        recPlay();
        pause(500);
        int before = played.get();
        ArrayList<View> found = new ArrayList<>();
        recorder.findViewsWithText(found, activity.getString(R.string.si_recorder_forward10), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // found is a fresh list, so its first entry is the forward button.
        tap(found.get(0));
        assertEquals(activity.getString(R.string.PauseTimer), ((Button) activity.findViewById(R.id.imgBtnRecPlay)).getText().toString());
        waitForTheEndOfTheReplay();
        // The tolerance is 0.2 s, 8820 frames.
        assertEquals(12 * 44100 - 10 * 44100 - before, played.get() - before, 44100 * 0.2);
    }

    @Test
    public void aRecordingThatReachesFiveMinutesIsFinished() {
        // a microphone that gives its samples at once
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        recPlay();
        Robolectric.buildService(ForegroundService.class).create().get().flush(1);
        idle(0);
        // Since this microphone never sleeps, 300 s, which is 13230000 samples or about 12920
        // reads, come quickly; the loop allows up to 10 s for them.
        for (int i = 0; i < 200 && recorder.isRecording(); i++) {
            pause(50);
            idle(0);
        }
        assertTrue(reads.get() * 1024L >= 300 * 44100L);
        idle(1000);
        assertEquals(activity.getString(R.string.Replay), ((Button) activity.findViewById(R.id.imgBtnRecPlay)).getText().toString());
        // the beat became a marker, saved when the recording was finished
        assertTrue(activity.getSharedPreferences("SaveData", 0).getString("lastBeatMarkerFrames", "").matches("\\d+"));
    }

    @Test
    public void seekKeepsHalfSpeed() {
        record();
        recPlay();
        ArrayList<View> found = new ArrayList<>();
        recorder.findViewsWithText(found, "x0.5", View.FIND_VIEWS_WITH_TEXT);
        TextView slow = (TextView) found.get(0);
        tap(slow);
        recorder.findViewsWithText(found, activity.getString(R.string.si_recorder_rewind10), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText appends to found, which still holds the x0.5 label at index 0, so
        // index 1 is the rewind button.
        tap(found.get(1));
        assertTrue(recorder.isPlaying());
        // After the tap the label offers x1.0, and the rewind leaves it so while replay goes on.
        assertEquals("x1.0", slow.getText().toString());
    }

    @Test
    public void afterARestartTheLastRecordingIsShownReplayedAndShared() {
        File file = record();
        controller.pause().stop().destroy();
        start();
        assertEquals(View.VISIBLE, recorder.getVisibility());
        assertEquals(activity.getString(R.string.Replay), ((Button) activity.findViewById(R.id.imgBtnRecPlay)).getText().toString());
        pause(300);
        idle(100);
        Bitmap bitmap = waveform();
        assertTrue(Color.blue(bitmap.getPixel(bitmap.getWidth() / 3, bitmap.getHeight() / 2)) < 180);

        recPlay();
        waitForTheEndOfTheReplay();
        assertEquals(reads.get() * 1024, played.get());
        ArrayList<View> found = new ArrayList<>();
        recorder.findViewsWithText(found, activity.getString(R.string.Share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(found.get(0));
        // The first share choice sends the WAV file itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The URI is the app's FileProvider authority, its files path and the file name.
        assertEquals("content://com.briletec.SmartMetronome/files/" + file.getName(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void sharesTheRecording() {
        File file = record();
        ArrayList<View> found = new ArrayList<>();
        recorder.findViewsWithText(found, activity.getString(R.string.Share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.briletec.SmartMetronome/files/" + file.getName(), uri.toString());

        // The movie, as far as Robolectric's codecs go: they pass the data through unchanged
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(540 * 960 * 3 / 2, 540 * 960 * 3 / 2, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        found.get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        chooser = null;
        // The dialog's positive button starts making the movie. The loop waits up to 500 steps of
        // 20 ms for the chooser it ends with.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            pause(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals("content://com.briletec.SmartMetronome/files/share_movie_final.mp4", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The audio encoder only copied its input, so the m4a holds exactly the WAV's samples, the
        // file without its 44-byte header.
        assertEquals(file.length() - 44, new File(activity.getFilesDir(), "temp_audio.m4a").length());
    }
}
