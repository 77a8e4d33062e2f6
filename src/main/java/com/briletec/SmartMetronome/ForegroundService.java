/*
 * Runs a foreground service that keeps a Metronome playing and counts down a sequence of timer
 * menus while the app is in the background. onStartCommand is the entry point: an intent with no
 * action starts playback, and actions such as "stop", "changeBpm", "changeVol", "close",
 * "startTimer" and "stopTimer" adjust it, each first making sure the ongoing notification exists
 * and the service is in the foreground. A java.util.Timer started by "startTimer" calls count once
 * per second, which advances GlobalManager's timer second and menu, posts notifications and alerts
 * at menu boundaries, applies each menu's tempo and broadcasts progress to the app. State is
 * shared through GlobalManager's static fields and the metronome, timer and tts fields, and
 * onStartCommand and count are both synchronized on the service so they do not interleave.
 */
package com.briletec.SmartMetronome;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundService extends IntentService {
    /**
     * With both flags the PendingIntents cannot be altered by whoever fires them, and requesting
     * one again with the same request code updates the extras of the existing one.
     */
    private int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Last tempo applied, taken from an intent's "bpm" extra or from a timer menu; the "close"
     * broadcast carries it back to the app.
     */
    private float bpm;
    /**
     * Built once and reused; notification holds the last build, which is what startForeground
     * shows under id 1.
     */
    private NotificationCompat.Builder builder;
    private Notification notification;
    private Metronome metronome;
    /**
     * Set when a tempo of 0 has left the metronome stopped or never started; count then creates
     * and starts a metronome once a menu supplies a non-zero tempo.
     */
    private boolean mNeedsRestart;
    /**
     * Built on the first command; tapping it sends a "close" intent back to this same service.
     */
    private NotificationCompat.Action actionClose;
    /**
     * Non-null only while a countdown is running; count and onDestroy cancel it and set it back to
     * null.
     */
    private Timer timerCount;
    /**
     * Speech engine for voice alerts, recreated on each "startTimer" and shut down on "stopTimer"
     * and in onDestroy; speak does nothing while it is null.
     */
    private TextToSpeech tts;

    /**
     * IntentService uses the given name for its worker thread.
     */
    public ForegroundService() {
        super("ForegroundService");
    }

    /**
     * Left empty because commands are handled in onStartCommand, which only passes a null intent
     * on to IntentService's own handling.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification, then releases the countdown timer, metronome and
        // speech engine so none of them outlives the service.
        stopForeground(true);
        if(timerCount != null) {
            timerCount.cancel();
            timerCount = null;
        }

        if(metronome != null) {
            metronome.stop();
            metronome = null;
        }

        if(tts != null) {
            tts.shutdown();
            tts = null;
        }

        // Playback always ends with the service, but a paused timer keeps its sTimerPlaying flag.
        GlobalManager.sPlaying = false;
        if(!GlobalManager.sTimerPausing)GlobalManager.sTimerPlaying = false;

        super.onDestroy();
    }

    /**
     * Opens MainActivity from the notification; SINGLE_TOP reuses the activity when it is already
     * on top. Both are created on the first command and reused by every later notification,
     * including those posted from count.
     */
    Intent intentForeground;
    PendingIntent pendingIntentForeground;
    /**
     * Synchronized with count, so a command never runs halfway through a timer tick on the Timer
     * thread.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system after the process was killed arrives with a null intent; it is
        // handed to IntentService, whose onHandleIntent here does nothing, so playback does not
        // restart by itself.
        if (intent == null) { // 前回停止時にサービスが勝手に再起動された場合
            return super.onStartCommand(null, flags, startId);
        }
        // Request code 1 with the service target keeps this PendingIntent separate from the
        // activity one, which also uses code 1 but a different target.
        if(actionClose == null){
            Intent intentClose = new Intent(ForegroundService.this, ForegroundService.class);
            intentClose.setAction("close");
            PendingIntent pendingServiceIntent = PendingIntent.getService(ForegroundService.this, 1, intentClose, pendingIntentFlags);
            actionClose = new NotificationCompat.Action.Builder(R.drawable.ic_bar_button_close, "Close", pendingServiceIntent).build();
        }

        if(intentForeground == null) {
            intentForeground = new Intent(ForegroundService.this, MainActivity.class);
            intentForeground.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        if(pendingIntentForeground == null)
            pendingIntentForeground = PendingIntent.getActivity(ForegroundService.this, 1, intentForeground, pendingIntentFlags);

        // No action means a request to start playback with the tempo in the "bpm" extra.
        if(intent.getAction() == null){
            // メトロノームを鳴らすためのForegroundServiceの起動
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // オ レ オ 通 知
                NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel that already exists only updates its name and description, so
                // repeating this on every start is harmless.
                NotificationChannel myNotificationChannel = new NotificationChannel("playsound",
                        "Smart Metronomeによる音声の再生",
                        NotificationManager.IMPORTANCE_DEFAULT);
                // The channel is silent and does not vibrate because the sound comes from the
                // metronome itself.
                myNotificationChannel.setSound(null, null);
                myNotificationChannel.enableVibration(false);
                myNotificationChannel.setDescription("Smart Metronomeによる音声の再生");
                if (myNotificationManager != null) {
                    myNotificationManager.createNotificationChannel(myNotificationChannel);
                }
            }
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            if(metronome == null) {
                metronome = new Metronome(this);
            }
            // Reasserts the close button's icon and title before the notification is built or
            // rebuilt.
            actionClose.icon = R.drawable.ic_bar_button_close;
            actionClose.title = "Close";
            // Falls back to 60 when the intent carries no "bpm" extra.
            bpm = intent.getFloatExtra("bpm", 60);
            // The first start builds the notification; later starts rebuild it and post it again
            // under id 1 so the shown one is replaced rather than duplicated.
            if(builder == null){
                builder = new NotificationCompat.Builder(this,"playsound")
                        .addAction(actionClose)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0))
                        .setSmallIcon(R.drawable.img3)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("メトロノーム")
                        .setContentIntent(pendingIntentForeground)
                        .setOngoing(true);
                notification = builder.build();
            }
            else{
                builder.setContentTitle("メトロノーム");
                notification.actions[0].icon = R.drawable.ic_bar_button_close;
                notification.actions[0].title = "Close";
                notification = builder.build();
                NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (myNotificationManager != null) {
                    myNotificationManager.notify(1, notification);
                }
            }
            // From Android Q the foreground type is declared as media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else{
                startForeground(1, notification);
            }

            metronome.setBpm(bpm);
            // sVol is a percentage mapped to 0..1, for example 75 becomes 0.75.
            metronome.setVol((float)GlobalManager.sVol / 100);
            GlobalManager.sPlaying = true;
            // A tempo of 0 plays nothing but sets mNeedsRestart, so count starts the metronome
            // later when a menu gives a non-zero tempo.
            if(bpm == 0)mNeedsRestart = true;
            else metronome.play();
        }
        else {
            // Any command may arrive before a start request, so the notification is built here too
            // and every command calls startForeground whichever arrives first.
            if(builder == null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // オ レ オ 通 知
                    NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel myNotificationChannel = new NotificationChannel("playsound",
                            "Smart Metronomeによる音声の再生",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    myNotificationChannel.setSound(null, null);
                    myNotificationChannel.enableVibration(false);
                    myNotificationChannel.setDescription("Smart Metronomeによる音声の再生");
                    if (myNotificationManager != null) {
                        myNotificationManager.createNotificationChannel(myNotificationChannel);
                    }
                }
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                builder = new NotificationCompat.Builder(this,"playsound")
                        .addAction(actionClose)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0))
                        .setSmallIcon(R.drawable.img3)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("メトロノーム")
                        .setContentIntent(pendingIntentForeground)
                        .setOngoing(true);
                notification = builder.build();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else{
                startForeground(1, notification);
            }

            switch(intent.getAction()){
                // The service stays alive while a timer is still running; "stopTimer" stops it
                // later if the metronome is gone.
                case "stop":
                    if(metronome != null){
                        metronome.stop();
                        metronome = null;
                    }
                    if(!GlobalManager.sTimerPlaying) {
                        ForegroundService.this.stopSelf();
                    }
                    break;
                // For beat patterns numbered 100 and up the metronome is stopped and restarted
                // with the new tempo; lower patterns take the tempo while playing.
                case "changeBpm":
                    bpm = intent.getFloatExtra("bpm", 60);
                    if(GlobalManager.sBeatPattern >= 100) {
                        if (metronome != null) {
                            metronome.stop();
                            metronome.setBpm(bpm);
                            metronome.play();
                        }
                    }
                    else {
                        if (metronome != null) {
                            metronome.setBpm(bpm);
                        }
                    }
                    break;
                // The new volume is read from GlobalManager, not from the intent.
                case "changeVol":
                    if (metronome != null) {
                        metronome.setVol((float) GlobalManager.sVol / 100);
                    }
                    break;
                // Sent by the notification's close button: tells the app through a broadcast with
                // the last tempo, then stops the service even while a timer runs, since onDestroy
                // also cancels the timer.
                case "close":
                    Intent intentClose = new Intent();
                    intentClose.putExtra("bpm", bpm);
                    intentClose.setAction("close");
                    getApplicationContext().sendBroadcast(intentClose);
                    if(metronome != null){
                        metronome.stop();
                        metronome = null;
                    }
                    ForegroundService.this.stopSelf();
                    break;
                //タイマー開始
                case "startTimer":
                    // Clears any rearm request left by a countdown that just ended, so its pending
                    // delayed reset does not rearm over the new run.
                    mRearmOnFinish = false;
                    timerCount = new Timer();
                    // First tick after 1 s, then one per second, each running count on the Timer's
                    // own thread.
                    timerCount.schedule(new TimerCountTask(), 1000, 1000);
                    // 読み上げの準備
                    if(tts != null){
                        tts.shutdown();
                        tts = null;
                    }

                /*
                 * TextToSpeech インスタンス生成.
                 * 第一引数: コンテキスト.
                 * 第二引数: リスナー.
                 */
                    tts = new TextToSpeech(ForegroundService.this, status -> {
                        // 初期化成功
                        if(status == TextToSpeech.SUCCESS) {
                            // アプリの言語に対応可能か.
                            if (tts != null) {
                                // Runs inside the init callback because the language can only be
                                // set after the engine reports SUCCESS; the app's locale is tried
                                // first, then US English when its data is missing or unsupported.
                                int result = tts.setLanguage(TimerSpeechText.appLocale(ForegroundService.this));
                                if (result == TextToSpeech.LANG_MISSING_DATA ||
                                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    tts.setLanguage(Locale.US);
                                }
                            }
                        }
                    });
                    break;
                //タイマー終了
                case "stopTimer":
                    // Same rearm reset as in "startTimer", so a stopped timer is not rearmed by a
                    // pending delayed task.
                    mRearmOnFinish = false;
                    if(timerCount != null) {
                        timerCount.cancel();
                        timerCount = null;
                    }

                    if(tts != null) {
                        tts.shutdown();
                        tts = null;
                    }

                    // The service is kept while the metronome is still playing.
                    if(metronome == null) {
                        ForegroundService.this.stopSelf();
                    }
                    break;
            }
        }
        // Asks the system to recreate the service if its process is killed; such a restart comes
        // back with a null intent, handled at the top.
        return START_STICKY_COMPATIBILITY;
    }

    // タイマーの通知設定に従いアラートを鳴らす（無音なら何もしない）
    private void playTimerAlert(boolean isTimerEnd, String title, String content){
        // The selected timer set's option for this event is "silent", "voice" or a sound name that
        // soundResource maps to a raw resource, 0 meaning none.
        String alert = TimerNotificationOption.get(GlobalManager.sTimerSelected, isTimerEnd);
        if("silent".equals(alert)) return;
        if("voice".equals(alert)){
            speak(title, content);
            return;
        }
        int res = TimerNotificationOption.soundResource(alert);
        if(res == 0) return;
        // Each alert gets its own MediaPlayer, released when playback completes.
        MediaPlayer mp = MediaPlayer.create(this, res);
        if(mp != null) {
            mp.setOnCompletionListener(p -> {
                p.reset();
                p.release();
            });
            mp.start();
        }
    }

    // テキストを読み上げる
    private void speak(String title, String content){
        // tts is null before "startTimer" and after "stopTimer"; QUEUE_FLUSH drops any utterance
        // still queued so the newest alert is heard.
        if(tts == null) return;
        String text = TimerSpeechText.speechText(this, title, content);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "messageID");
    }

    /**
     * setPackage limits the broadcast to receivers inside this app; the sibling methods below do
     * the same.
     */
    public void flush(int count){
        Intent intentFlush = new Intent();
        intentFlush.setPackage(getPackageName());
        intentFlush.putExtra("count", count);
        intentFlush.setAction("flush");
        getApplicationContext().sendBroadcast(intentFlush);
    }

    /**
     * Carries the repeat count and whether a countdown has finished under the "playbell" action.
     */
    public void playBell(int repeats, boolean isNext){
        Intent intentPlayBell = new Intent();
        intentPlayBell.setPackage(getPackageName());
        intentPlayBell.putExtra("repeatcount", repeats);
        intentPlayBell.putExtra("countdownfinished", isNext);
        intentPlayBell.setAction("playbell");
        getApplicationContext().sendBroadcast(intentPlayBell);
    }

    // タイマー終了時にタイマーを再設定するか
    private boolean mRearmOnFinish;

    /**
     * Sent from count's delayed reset when the finished timer should be set up again.
     */
    public void rearmTimer(){
        Intent i = new Intent();
        i.setPackage(getPackageName());
        i.setAction("rearmtimer");
        getApplicationContext().sendBroadcast(i);
    }

    /**
     * Same extras as playBell plus the count, under the "updateprogram" action.
     */
    public void updateProgram(int repeats, int count, boolean isNext){
        Intent intentUpdateProgram = new Intent();
        intentUpdateProgram.setPackage(getPackageName());
        intentUpdateProgram.putExtra("repeatcount", repeats);
        intentUpdateProgram.putExtra("count", count);
        intentUpdateProgram.putExtra("countdownfinished", isNext);
        intentUpdateProgram.setAction("updateprogram");
        getApplicationContext().sendBroadcast(intentUpdateProgram);
    }

    /**
     * Each scheduled run simply calls count on the Timer's thread.
     */
    class TimerCountTask extends TimerTask {
        @Override
        public void run() {
            count();
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread, so UI-side work is posted through a
     * main-looper Handler. It holds the service's lock, as onStartCommand does, so a "stop" cannot
     * fall between its check of sPlaying and a restarted metronome.
     */
    public synchronized void count(){
        boolean timeUp = false;
        boolean newTimer = false;
        // The second is counted before the bounds checks, so it advances even on a tick that
        // returns early.
        GlobalManager.sTimerCurSecond++;
        ArrayList<TimerMenu> menus = TimerSetStore.menusAt(GlobalManager.sTimerSelected);
        // A menu index outside the selected set ends the tick with no tempo change and no
        // broadcast.
        if(GlobalManager.sTimerCurMenu < 0 || GlobalManager.sTimerCurMenu >= menus.size())return;

        TimerMenu curMenu = menus.get(GlobalManager.sTimerCurMenu);

        final String time = curMenu.getTime();
        if(time == null || time.equals(""))return;
        // Times are "H:M:S", for example "00:01:30" gives 0*3600 + 1*60 + 30 = 90 seconds; a time
        // without three fields makes the tick do nothing further.
        String[] splitTime = time.split(":");
        if(splitTime.length >= 3) {
            int totalTime = Integer.parseInt(splitTime[0]) * 3600 + Integer.parseInt(splitTime[1]) * 60 + Integer.parseInt(splitTime[2]);
            // With 90 seconds, the tick that brings the second to 90 moves to the next menu and
            // restarts the second at 0.
            if (GlobalManager.sTimerCurSecond >= totalTime) {
                int prevIndex = GlobalManager.sTimerCurMenu;
                GlobalManager.sTimerCurSecond = 0;
                GlobalManager.sTimerCurMenu++;
                // Passing the last menu wraps the index to 0 and marks the whole timer as
                // finished.
                if(GlobalManager.sTimerCurMenu >= menus.size()){
                    GlobalManager.sTimerCurMenu = 0;
                    timeUp = true;
                    // 通知
                    if(GlobalManager.sScreenState == 1) {
                        NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A separate high-importance channel lets these messages pop up, yet
                            // it stays silent because playTimerAlert plays the chosen alert
                            // itself.
                            NotificationChannel myNotificationChannel = new NotificationChannel("updatetimer",
                                    "Smart Metronomeによる音声の再生",
                                    NotificationManager.IMPORTANCE_HIGH);
                            myNotificationChannel.setSound(null, null);
                            myNotificationChannel.enableVibration(false);
                            myNotificationChannel.setDescription("Smart Metronomeによる音声の再生");
                            if (myNotificationManager != null) {
                                myNotificationManager.createNotificationChannel(myNotificationChannel);
                            }
                        }
                        NotificationCompat.Builder builder2 =
                                new NotificationCompat.Builder(this, "updatetimer")
                                        .setSmallIcon(R.drawable.img3)// 送信アイコン
                                        .setContentIntent(pendingIntentForeground)
                                        .setAutoCancel(true) //タップ時にNotificationを消去
                                        .setOngoing(false);
                        builder2.setContentTitle(getString(R.string.Timer));
                        String text = getString(GlobalManager.sTimerRepeat ? R.string.TimeUpRepeat : R.string.TimeUp);
                        builder2.setContentText(text);
                        playTimerAlert(true, text, "");
                        Notification notification2 = builder2.build();
                        if (myNotificationManager != null) {
                            // Id 2 keeps this message apart from the ongoing notification with id
                            // 1; a main-looper Handler removes it after 5 s because this code runs
                            // on the Timer thread.
                            myNotificationManager.notify(2, notification2);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myNotificationManager.cancel(2);
                                }
                            }, 5000);  //5000ミリ秒後に通知を削除
                        }
                    }
                    // Without repeat the run ends here; cancelling the Timer from its own task
                    // lets this tick finish but schedules no more.
                    if(!GlobalManager.sTimerRepeat) {
                        if (metronome != null) {
                            metronome.stop();
                            metronome = null;
                        }
                        if (timerCount != null) {
                            timerCount.cancel();
                            timerCount = null;
                        }
                        // 連動がオンなら終了後にタイマーを再設定する
                        mRearmOnFinish = GlobalManager.sTimerStartWithMetronome;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // The state reset and stopSelf wait 5 s, because onDestroy shuts down tts
                        // and would cut off a voice alert that has just started. A timer started
                        // again meanwhile keeps its state, and a metronome started again keeps the
                        // service.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A "startTimer" during the 5 s set a new timerCount, so this
                                // reset is skipped.
                                if (timerCount != null) return;
                                GlobalManager.sTimerPausing = false;
                                GlobalManager.sTimerPlaying = false;
                                GlobalManager.sTimerCurSecond = 0;
                                GlobalManager.sTimerCurMenu = 0;
                                // The rearm broadcast goes out before a possible stopSelf, whose
                                // onDestroy would end the service.
                                if (mRearmOnFinish) {
                                    mRearmOnFinish = false;
                                    rearmTimer();
                                }
                                if (metronome == null) ForegroundService.this.stopSelf();
                            }
                        }, 5000);
                    }
                }
                else{
                    // Moving to a menu that is not the first marks a new menu.
                    newTimer = true;
                    // 通知
                    if(GlobalManager.sScreenState == 1) {
                        NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel myNotificationChannel = new NotificationChannel("updatetimer",
                                    "Smart Metronomeによる音声の再生",
                                    NotificationManager.IMPORTANCE_HIGH);
                            myNotificationChannel.setSound(null, null);
                            myNotificationChannel.enableVibration(false);
                            myNotificationChannel.setDescription("Smart Metronomeによる音声の再生");
                            if (myNotificationManager != null) {
                                myNotificationManager.createNotificationChannel(myNotificationChannel);
                            }
                        }
                        NotificationCompat.Builder builder2 =
                                new NotificationCompat.Builder(this, "updatetimer")
                                        .setSmallIcon(R.drawable.img3)// 送信アイコン
                                        .setContentIntent(pendingIntentForeground)
                                        .setAutoCancel(true) //タップ時にNotificationを消去
                                        .setOngoing(false);
                        // Default names count from 1, so an untitled menu at index 2 is named with
                        // number 3.
                        TimerMenu nextMenu = menus.get(GlobalManager.sTimerCurMenu);
                        String endedTitle = curMenu.getTitle();
                        if(endedTitle.equals(""))endedTitle = getString(R.string.TimerMenuDefaultName, prevIndex + 1);
                        String nextTitle = nextMenu.getTitle();
                        if(nextTitle.equals(""))nextTitle = getString(R.string.TimerMenuDefaultName, GlobalManager.sTimerCurMenu + 1);
                        String text = getString(R.string.TimerMenuEnd, endedTitle);
                        String text2 = getString(R.string.TimerNextMenu, nextTitle, nextMenu.getTime());
                        builder2.setContentTitle(text);
                        builder2.setContentText(text2);
                        // Both lines are passed, so a voice alert speaks the ended menu and the
                        // next one with its time.
                        playTimerAlert(false, text, text2);
                        Notification notification2 = builder2.build();
                        if (myNotificationManager != null) {
                            myNotificationManager.notify(2, notification2);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myNotificationManager.cancel(2);
                                }
                            }, 5000);  //5000ミリ秒後に通知を削除
                        }
                    }
                }
                // The tempo below is the menu that starts now, unless the timer has ended
                if (newTimer || GlobalManager.sTimerRepeat) curMenu = menus.get(GlobalManager.sTimerCurMenu);
            }

            // bpmが0になったら強制的に停止する
            if (curMenu.getBpm().equals("0") && GlobalManager.sPlaying) {
                // A tempo of "0" is checked on every tick, not just at menu changes, and drops the
                // metronome so mNeedsRestart can bring it back.
                mNeedsRestart = true;
                if (metronome != null) {
                    metronome.stop();
                    metronome = null;
                }
            }
            else if (!curMenu.getBpm().equals("") && GlobalManager.sPlaying
                    && GlobalManager.sPlayMode != 2 && GlobalManager.sPlayMode != 1) {
                // bpmを変更する（再生モード1・2では設定しない）
                bpm = Float.parseFloat(curMenu.getBpm());
                // This branch also runs every tick, so the current menu's tempo is reapplied each
                // second; play modes 1 and 2 and an empty tempo leave the tempo alone.
                if(metronome != null) {
                    metronome.setBpm(bpm);
                }
                // 0停止の場合新しくプレイヤーを生成して再生
                if(mNeedsRestart) {
                    // The flag is cleared first so only one new metronome is created after a stop
                    // at tempo 0.
                    mNeedsRestart = false;
                    if (metronome == null) {
                        metronome = new Metronome(this);
                    }
                    metronome.setBpm(bpm);
                    metronome.setVol((float) GlobalManager.sVol / 100);
                    metronome.play();
                }
            }
            // Sent on every tick that gets this far; for example the tick ending the last menu
            // carries timeup true and newtimer false.
            Intent intentUpdateTimer = new Intent();
            intentUpdateTimer.setPackage(getPackageName());
            intentUpdateTimer.setAction("updatetimer");
            intentUpdateTimer.putExtra("timeup", timeUp);
            intentUpdateTimer.putExtra("newtimer", newTimer);
            getApplicationContext().sendBroadcast(intentUpdateTimer);
        }
    }
}
