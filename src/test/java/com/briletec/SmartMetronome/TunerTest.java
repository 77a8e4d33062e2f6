/*
 * Drives MainActivity's tuner under Robolectric with a fake microphone and checks the needle, the
 * note names, the reference tone and the recording. ShadowMicrophone fills every read with a sine
 * of the static `frequency` and keeps the set of started recorders, while `listener` copies every
 * AudioTrack write into `played`. Tests tap views, then call settle or await, which alternate real
 * sleeps (so the audio threads run) with 50 ms steps of the main looper's clock. setUp must grant
 * RECORD_AUDIO before the activity is built, and tearDown must remove the listener, because
 * Robolectric keeps these listeners in a static registry.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The tuner, compact and full screen, hearing a sine through the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunerTest.ShadowMicrophone.class)
public class TunerTest {
    /**
     * Volatile because the test thread writes it while the recorder threads read it in sample(); a
     * change takes effect from the next sample, even mid-buffer.
     */
    private static volatile double frequency;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Runs on the audio thread, hence the lock shared with playedFrequency; the 200000-byte cap
     * stops growth while a tone plays on, and is above the 4096 + 88200 bytes that playedFrequency
     * waits for.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            if (played.size() < 200000) played.write(data, 0, data.length);
        }
    };

    /**
     * The microphone hears a sine of `frequency`, one buffer about every 5 ms. Robolectric's own
     * AudioRecord shadow gives the float recorder of TunerFragment an odd minimum buffer (22050
     * bytes for 4-byte frames), which AudioRecord rejects, so this one stands in for it.
     */
    @Implements(AudioRecord.class)
    public static class ShadowMicrophone {
        /** The recorders started and not yet released. */
        static final Set<ShadowMicrophone> open = ConcurrentHashMap.newKeySet();
        /** While set, a read waits: the reader is kept inside it. */
        static volatile boolean hold;
        /**
         * Samples handed out by this recorder so far, so the sine's phase runs on across reads
         * instead of restarting at each buffer.
         */
        private long position;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Fixed whatever the rate, channels or format, so the recorders for float and for
            // short both get a buffer size AudioRecord accepts.
            return 4096;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // A Set, so open.size() counts recorders started and not yet released; starting the
            // same recorder twice still counts once.
            open.add(this);
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected void native_release() {
            open.remove(this);
        }

        @Implementation
        protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
            // Amplitude 0.5 for floats; each read fills the whole request, sleeps at least 5 ms,
            // then stays here while hold is set, and always reports `size` samples read.
            for (int i = 0; i < size; i++) data[offset + i] = (float) (0.5 * sample());
            do sleep(5); while (hold);
            return size;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            // 12000 out of the 32767 full scale of a short.
            for (int i = 0; i < size; i++) data[offset + i] = (short) (12000 * sample());
            do sleep(5); while (hold);
            return size;
        }

        private double sample() {
            // Assumes 44100 samples a second: at 440 Hz one period lasts about 100.2 samples, and
            // at 0 Hz every sample is 0, i.e. silence.
            return Math.sin(2 * Math.PI * frequency * position++ / 44100);
        }
    }

    @Before
    public void setUp() {
        // The static fields outlive a test, so a tone of 0 or 330 Hz, or recorders left by the
        // previous test, would otherwise leak in.
        frequency = 440;
        ShadowMicrophone.open.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the activity is what lets the tuner release its recorders before the next
        // test clears `open`.
        controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the audio threads and the 600 ms display loop run while the main looper follows. */
    private void settle(int millis) {
        // settle(200) makes 4 rounds of 45 ms real sleep and 50 ms of looper time; anything under
        // 50 ms does nothing.
        for (int i = 0; i < millis / 50; i++) {
            sleep(45);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps each of `ids` while the microphone's reader is kept inside a read. */
    private void clickDuringARead(int... ids) {
        ShadowMicrophone.hold = true;
        // A reader sleeps 5 ms per read, so after 50 ms it is surely stuck in the hold loop when
        // the taps arrive.
        sleep(50);
        for (int id : ids) click(id);
        ShadowMicrophone.hold = false;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the tuner until `condition` holds, for up to 8 s. */
    private void await(BooleanSupplier condition) {
        // At most 40 calls of settle(200): 8 s of looper time and about 7.2 s of real sleep; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) settle(200);
        assertTrue(condition.getAsBoolean());
    }

    /** Plays `hz` to the microphone until the needle meets `reading`. */
    private void hear(double hz, Predicate<Float> reading) {
        frequency = hz;
        await(() -> reading.test(activity.findViewById(R.id.viewNeedle).getRotation()));
    }

    @Test
    public void readingsFollowPitchAndBaseFrequency() {
        click(R.id.imgBtnTuner);
        // Exactly on A the needle turns a little but under 1 degree either way.
        hear(440, rotation -> rotation != 0 && Math.abs(rotation) < 1);
        assertEquals("A", text(R.id.textViewNoteName));
        // 452 Hz is about 47 cents sharp of 440 and 428 Hz about 48 cents flat, both still nearest
        // to A, so only the needle's side changes.
        hear(452, rotation -> rotation > 10);
        assertEquals("A", text(R.id.textViewNoteName));
        hear(428, rotation -> rotation < -10);
        assertEquals("A", text(R.id.textViewNoteName));

        // Full screen: the same A, then a base of 442 chosen there carries back to the compact tuner
        frequency = 440;
        click(R.id.imgBtnTunerExpand);
        await(() -> text(R.id.textNoteNameFull).equals("A"));
        // tuning stopped and started again (the reference note on and off) while a read is under way
        // keeps one recorder
        clickDuringARead(R.id.btnSpeakerRef, R.id.btnSpeakerRef);
        settle(300);
        // After the stop and restart made inside a read, the old recorder was released and only
        // the new one is open.
        assertEquals(1, ShadowMicrophone.open.size());
        NumberPicker picker = activity.findViewById(R.id.pickerBaseFreqFull);
        // Called directly because NumberPicker.setValue does not notify the listener.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 440, 442);
        click(R.id.btnTunerShrink);
        // Against a base of 442 a 440 Hz tone is about 7.9 cents flat, so the needle sits between
        // -1 and -10.
        hear(440, rotation -> rotation < -1 && rotation > -10);
        assertEquals("A", text(R.id.textViewNoteName));
    }

    @Test
    public void referenceToneFollowsTheChosenNote() {
        click(R.id.imgBtnTuner);
        click(R.id.imgBtnTunerExpand);
        click(R.id.btnSpeakerRef);
        // Crossings are counted over one second, so the count is the frequency in Hz, within 2.
        assertEquals(440, playedFrequency(), 2);
        click(R.id.chevronRight);
        assertEquals("B\u266d", text(R.id.textNoteNameFull));
        // One semitone above 440: 440 × 2^(1/12) ≈ 466.16 Hz.
        assertEquals(466.2, playedFrequency(), 2);
        click(R.id.btnSpeakerRef);
        assertEquals("--", text(R.id.textNoteNameFull));
    }

    /** Frequency of the tone written after this call, from its upward zero crossings. */
    private double playedFrequency() {
        synchronized (played) {
            // Drops what was written before, so only the tone playing after the click is measured.
            played.reset();
        }
        byte[] bytes;
        do {
            sleep(10);
            synchronized (played) {
                bytes = played.toByteArray();
            }
        } while (bytes.length < 4096 + 2 * 44100);
        // The first buffers may still hold the previous tone; one second follows them
        short[] samples = new short[44100];
        // Read as 16-bit little-endian mono at 44100 samples a second: 44100 samples are one
        // second.
        ByteBuffer.wrap(bytes, 4096, 2 * 44100).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int crossings = 0;
        // One upward crossing per period; a 440 Hz tone gives about 440.
        for (int i = 1; i < samples.length; i++) if (samples[i - 1] < 0 && samples[i] >= 0) crossings++;
        return crossings;
    }

    @Test
    public void compactTunerRecordsAndReplays() throws Exception {
        // Reports 100000 free blocks for the files folder, so recording finds room to write.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
        click(R.id.imgBtnTuner);
        // 330 Hz is nearest to E (about 329.6 Hz), which the replay must show later.
        frequency = 330;
        // Record and Stop Record each tapped while the reader of the mode they end is in a read:
        // the new mode keeps its own recorder
        clickDuringARead(R.id.imgBtnRecord);
        assertEquals("R", text(R.id.textViewNoteName));
        settle(500);
        clickDuringARead(R.id.imgBtnStopRecord);
        // A 0 Hz sine is silence, so the compact name clears once tuning resumes.
        frequency = 0;
        await(() -> text(R.id.textViewNoteName).isEmpty());
        assertEquals(1, ShadowMicrophone.open.size());

        // The header was finalised when the recording thread ended
        byte[] wav = Files.readAllBytes(new File(activity.getFilesDir(), "recorded.wav").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at byte 4 covers everything after its first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        // The data size at byte 40 is everything after the 44-byte header.
        assertEquals(wav.length - 44, header.getInt(40));
        // More than a tenth of a second of 16-bit mono at 44100: over 8820 bytes of data.
        assertTrue(wav.length > 44 + 2 * 44100 / 10);

        click(R.id.imgBtnPlayRecord);
        await(() -> text(R.id.textViewNoteName).equals("E"));
        // During replay the name is shown dimmed, at alpha 0.4.
        assertEquals(0.4f, activity.findViewById(R.id.textViewNoteName).getAlpha(), 0.01);
        click(R.id.imgBtnStopRecord);
    }
}
