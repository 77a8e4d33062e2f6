/*
 * Exercises the practice timer of ForegroundService. A set of TimerMenu entries, each with a
 * title, tempo and duration, changes the metronome tempo as the set runs, gives spoken, sound and
 * notification alerts, and then repeats or ends; the set is edited from the timer sheet of
 * MainActivity. startService replaces the menus of set 0, starts the service and its timer, then
 * cancels the service's Timer so that each call of count() is one tick driven by the test. Private
 * service state is read by reflection. setUp resets the static GlobalManager timer fields and
 * reloads the stored sets, since both outlive each test.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GlobalManager.sTimerSelected = 0;
        GlobalManager.sTimerCurMenu = 0;
        GlobalManager.sTimerCurSecond = 0;
        GlobalManager.sTimerPlaying = false;
        GlobalManager.sTimerPausing = false;
        GlobalManager.sTimerRepeat = false;
        GlobalManager.sWaitingTimerStart = false;
        GlobalManager.sPlaying = false;
        GlobalManager.sPlayMode = 0;
        GlobalManager.sScreenState = 1;
        TimerSetStore.load(mContext);
    }

    /**
     * Reads a private field by name. getDeclaredField looks only at the object's own class, so a
     * field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // the service playing at 60 bpm with its timer started; the test then ticks count() itself
    private ForegroundService startService(TimerMenu... menus) throws Exception {
        // menusAt(0) is changed in place, so the service runs the menus given here as set 0.
        ArrayList<TimerMenu> list = TimerSetStore.menusAt(0);
        list.clear();
        for (TimerMenu menu : menus) list.add(menu);
        ForegroundService service = Robolectric.buildService(ForegroundService.class,
                new Intent().putExtra("bpm", 60f)).create().startCommand(0, 1).get();
        // The "startTimer" command comes after the first command, which started the metronome at
        // 60 bpm.
        service.onStartCommand(new Intent().setAction("startTimer"), 0, 2);
        ((Timer) field(service, "timerCount")).cancel();
        GlobalManager.sTimerPlaying = true;
        return service;
    }

    /**
     * The tempo comes from the private mBpm of the metronome object. With no metronome, field()
     * gets null and throws a NullPointerException, so the tests check for null directly.
     */
    private static float tempo(ForegroundService service) throws Exception {
        return (float) field(field(service, "metronome"), "mBpm");
    }

    @Test
    public void twoMenusSwitchTempoAndEndWithAlerts() throws Exception {
        // For set 0 the false slot gets "voice" and the true slot "bell". The asserts expect
        // speech when a menu ends and the bell when the whole set ends.
        TimerNotificationOption.set(mContext, 0, false, "voice");
        TimerNotificationOption.set(mContext, 0, true, "bell");
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // The create listener collects every MediaPlayer shadow, so sounds counts the alert sounds
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        GlobalManager.sTimerRepeat = true;
        ForegroundService service = startService(new TimerMenu("Warm-up", "80", "0:00:02"), new TimerMenu("", "120", "0:01:00"));
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        service.count();
        assertEquals(80f, tempo(service), 0);
        // The 2 s first menu hands over on the second tick and announces what comes next; an empty
        // title is spoken as "Menu 2".
        service.count();
        assertEquals(1, GlobalManager.sTimerCurMenu);
        assertEquals(120f, tempo(service), 0);
        assertEquals("Warm-up finished Next: Menu 2, 1 minute",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        service.count();
        assertEquals(120f, tempo(service), 0);
        // One cycle lasts 2 + 60 = 62 ticks, so 59 more ticks after the third one end it at tick
        // 62.
        for (int i = 0; i < 59; i++) service.count();
        // repeat: back to the first menu with the finish alert, still playing
        assertEquals(0, GlobalManager.sTimerCurMenu);
        assertEquals(1, sounds.size());
        assertEquals(R.raw.bell, sounds.get(0).getSourceResId());
        assertEquals(mContext.getString(R.string.TimeUpRepeat),
                shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // One tick into the second cycle, the first menu's 80 is back.
        service.count();
        assertEquals(80f, tempo(service), 0);

        // With repeat off, 61 more ticks finish the second cycle at tick 124. The metronome is
        // dropped, the bell plays again and notification 2 reads TimeUp instead of TimeUpRepeat.
        GlobalManager.sTimerRepeat = false;
        for (int i = 0; i < 61; i++) service.count();
        assertNull(field(service, "metronome"));
        assertEquals(R.raw.bell, sounds.get(1).getSourceResId());
        assertEquals(mContext.getString(R.string.TimeUp), shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // Five seconds later the end alert is over: the timer flag is cleared and the service has
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(GlobalManager.sTimerPlaying);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playStartedRightAfterTheEndKeepsPlaying() throws Exception {
        // A one-second menu ends on the first tick.
        ForegroundService service = startService(new TimerMenu("", "80", "0:00:01"));
        service.count();
        assertNull(field(service, "metronome"));
        // within the 5 s that the end alert is given, the user plays again
        service.onStartCommand(new Intent().putExtra("bpm", 100f), 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(GlobalManager.sTimerPlaying);
        // The new play command keeps the service running past the end-alert period, at its own 100
        // bpm; the stop command then ends it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(100f, tempo(service), 0);
        service.onStartCommand(new Intent().setAction("stop"), 0, 4);
    }

    @Test
    public void inFrontTheChosenAlertsSoundAndTheMainScreenShowsTheTempoPlaying() throws Exception {
        TimerNotificationOption.set(mContext, 0, false, "voice");
        // "electronic" in the true slot is expected to play timer_electronic when the set ends.
        TimerNotificationOption.set(mContext, 0, true, "electronic");
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // The activity is set up before the service, so the main screen receives the tempo changes
        // and shows them after each idle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForegroundService service = startService(new TimerMenu("Scales", "80", "0:00:02"),
                new TimerMenu("", "150", "0:00:01"), new TimerMenu("Cooldown", "", "0:00:01"));
        TextView tempo = activity.findViewById(R.id.textViewBPM);
        service.count();
        idle();
        assertEquals("80", tempo.getText().toString());
        service.count();
        idle();
        assertEquals("150", tempo.getText().toString());
        // the engine the main screen started for the first spoken alert becomes ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service.count();
        idle();
        // The third menu's empty tempo leaves 150 in place.
        assertEquals("150", tempo.getText().toString());
        assertEquals(List.of("Scales finished Next: Menu 2, 1 second", "Menu 2 finished Next: Cooldown, 1 second"),
                shadowOf(tts).getSpokenTextList());
        service.count();
        idle();
        assertEquals(1, sounds.size());
        assertEquals(R.raw.timer_electronic, sounds.get(0).getSourceResId());
        // After the last menu, the start button reads Play again.
        assertEquals(activity.getString(R.string.Play), ((TextView) activity.findViewById(R.id.btnStart)).getText().toString());
    }

    @Test
    public void menuOfTempoZeroRunsSilent() throws Exception {
        // sPlaying is true before the start. A tempo of 0 is expected to leave the service with no
        // metronome, and the next menu's 90 creates one again.
        GlobalManager.sPlaying = true;
        ForegroundService service = startService(new TimerMenu("", "0", "0:00:02"), new TimerMenu("", "90", "0:00:05"));
        service.count();
        assertNull(field(service, "metronome"));
        service.count();
        assertEquals(90f, tempo(service), 0);
        service.onStartCommand(new Intent().setAction("stop"), 0, 3);
    }

    /**
     * Advances the main looper 100 ms of simulated time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static MainActivity openTimerSheet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imgBtnTimer).performClick();
        idle();
        return activity;
    }

    @Test
    public void startWithMetronomeArmsTimerThatTheMetronomeStarts() {
        MainActivity activity = openTimerSheet();
        ((SwitchCompat) activity.findViewById(R.id.switchTimerStartWithMetronome)).setChecked(true);
        // With start-with-metronome switched on, the start timer button only arms the wait: it
        // closes the sheet and starts no service.
        activity.findViewById(R.id.btnStartTimer).performClick();
        idle();
        assertTrue(GlobalManager.sWaitingTimerStart);
        assertFalse(activity.getTimerSettingFragment().isAdded());
        assertNull(shadowOf(activity).getNextStartedService());
        // while it waits, the set selector shown as usable opens the sets
        activity.findViewById(R.id.imgBtnTimer).performClick();
        idle();
        activity.findViewById(R.id.linearTimerSetSelector).performClick();
        idle();
        Dialog sets = ShadowDialog.getLatestDialog();
        assertNotNull(sets);
        assertNotNull(sets.findViewById(R.id.recyclerTimerSet));

        // Pressing play clears the wait. The loop drains every recorded start intent, and one of
        // them must carry "startTimer".
        activity.findViewById(R.id.btnStart).performClick();
        assertFalse(GlobalManager.sWaitingTimerStart);
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null; ) actions.add(i.getAction());
        assertTrue(actions.contains("startTimer"));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    // a finger put down at (x, y), moved by (dx, dy) in ten steps and lifted
    private static void drag(View view, float x, float y, float dx, float dy) {
        // Idling 100 ms after each move spreads the gesture over time, and the 1 s after the lift
        // lets the row settle.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            idle();
        }
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void menusAreAddedReorderedDeletedAndKeptOverRestart() {
        MainActivity activity = openTimerSheet();
        // Two additions give the three rows that the loop below names A, B and C.
        activity.findViewById(R.id.imgBtnPlusInTimerSetting).performClick();
        activity.findViewById(R.id.imgBtnPlusInTimerSetting).performClick();
        activity.findViewById(R.id.btnEditInTimerSetting).performClick();
        idle();
        RecyclerView recycler = activity.findViewById(R.id.recyclerTimer);
        for (int i = 0; i < 3; i++) {
            ((EditText) recycler.getChildAt(i).findViewById(R.id.editTextTimer)).setText("ABC".substring(i, i + 1));
        }
        // drag the first row's handle below the third row
        View row = recycler.getChildAt(0);
        View handle = row.findViewById(R.id.imgBtnSort);
        // The finger starts at the centre of the first row's handle, in the recycler's
        // coordinates, and moves down 2.5 row heights. A ends below C, giving the order B, C, A.
        drag(recycler, row.getLeft() + handle.getLeft() + handle.getWidth() / 2f,
                row.getTop() + handle.getTop() + handle.getHeight() / 2f, 0, row.getHeight() * 2.5f);
        // swipe the middle row to the left and tap its Delete button
        row = recycler.getChildAt(1);
        // Child 1 is now C. The swipe starts at 70 % of its width and moves left by 60 % of it.
        float midY = row.getTop() + row.getHeight() / 2f;
        drag(recycler, row.getWidth() * 0.7f, midY, -row.getWidth() * 0.6f, 0);
        // Robolectric draws no frames: draw one so the swiped row uncovers its button
        recycler.draw(new Canvas(Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888)));
        // A down and up 10 px inside the row's right edge hit the uncovered Delete button.
        touch(recycler, MotionEvent.ACTION_DOWN, row.getRight() - 10, midY);
        touch(recycler, MotionEvent.ACTION_UP, row.getRight() - 10, midY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // a restart reloads the sets from the preferences
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only B and A remain, in that order, as read from the reloaded store.
        ArrayList<TimerMenu> menus = TimerSetStore.menusAt(GlobalManager.sTimerSelected);
        assertEquals(2, menus.size());
        assertEquals("B", menus.get(0).getTitle());
        assertEquals("A", menus.get(1).getTitle());
    }
}
