/*
 * Runs the main metronome screen and coordinates everything around it. Sheets are added over
 * R.id.relativeMain through openFragment, register back through the setters, and are closed
 * top-first by onBackPressed. Playback is started, changed and stopped by sending intents to
 * ForegroundService. The service reports beats, bells, program progress, timer ticks and its own
 * stop through broadcasts, which mReceiver turns into screen updates. Tempo, meter, colour and
 * switch changes go to GlobalManager and to the "SaveData" preferences at once. The activity also
 * handles permissions, the QR scan result, share links, the recorder, ads and the hide-ads
 * purchase.
 */
package com.briletec.SmartMetronome;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main screen. Every sheet is added over it into R.id.relativeMain, and it is the one sender
 * of ForegroundService commands and the receiver of the service's broadcasts.
 */
public class MainActivity extends AppCompatActivity implements RecorderView.RecorderViewListener {
    /** Read by the audio thread (Metronome) to reach the pendulum and the beat flash. */
    public static MainActivity sActivity;

    /**
     * onRequestPermissionsResult routes on these request codes, so each one must stay distinct.
     */
    private static final int REQUEST_TUNER = 1;
    private static final int REQUEST_CAMERA = 2;     // ProgramFragment asks with this code
    private static final int REQUEST_RECORDER = 3;
    private static final int REQUEST_NOTIFICATION = 4;
    private static final String PRODUCT_HIDEADS = "hideads";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Indexed by sBeatPattern - 100, so the entries follow the drum patterns 100-112; both custom
     * slots share one label.
     */
    private static final int[] GROOVE_LABELS = {R.string.TwoBeatOneLabel, R.string.TwoBeatTwoLabel,
            R.string.EightBeatOneLabel, R.string.EightBeatTwoLabel, R.string.SixteenBeatOneLabel,
            R.string.SixteenBeatTwoLabel, R.string.Swing, R.string.Waltz, R.string.Shuffle, R.string.BossaNova,
            R.string.LatinLabel, R.string.CustomLabel, R.string.CustomLabel};
    /**
     * Indexed directly by sColorPattern 0-14.
     */
    private static final int[] COLOR_NAMES = {R.string.White, R.string.Black, R.string.Red, R.string.SkyBlue,
            R.string.Pink, R.string.Blue, R.string.Green, R.string.LightGreen, R.string.Orange, R.string.Purple,
            R.string.Brown, R.string.LightYellow, R.string.EmeraldGreen, R.string.Monochrome, R.string.SeasonColor};

    private BeatFragment mBeatFragment;
    private KeypadFragment mKeypadFragment;
    private TempoSetFragment mTempoSetFragment;
    private ProgramFragment mProgramFragment;
    private ProgramListFragment mProgramListFragment;
    private RepeatFragment mRepeatFragment;
    private SettingFragment mSettingFragment;
    private TimerSettingFragment mTimerSettingFragment;
    private TunerFragment mTunerFragment;
    private TunerFullScreenFragment mTunerFullScreenFragment;
    private MenuFragment mMenuFragment;

    private float mDensity;
    private int mSafeInsetTop;
    private int mSafeInsetBottom;

    private View mConstraintMain;
    private TextView mTextViewBPM;
    private TextView mTextViewBunshi, mTextViewSign, mTextViewBunbo;
    private TextView mTextViewPracticeNo;
    private TextView mTextViewColorName;
    private View mImgViewRepeat;
    private View mImgBtnPrev, mImgBtnForward;
    private Button mBtnStart;
    private SwitchCompat mSwitchCountDown, mSwitchPlayBell;
    private Button mBtnRecPlay;
    private View mBtnRecorderClose;
    private RecorderView mRecorderView;
    private PendulumView mPendulumView;
    private FlashView mFlashView;

    private BillingClient mBillingClient;
    private TextToSpeech mTts;
    /**
     * A share link waiting until ProgramFragment can import it; handleShareLink sets it and
     * dispatchPendingShareLinkIfNeeded clears it.
     */
    private String mPendingShareLink;
    // 練習記録: 再生開始時刻 (0 = 停止中) と曲名
    private long mPracticeStart;
    /**
     * null unless a program song is playing; PracticeLog.record gets it as the song title.
     */
    private String mPracticeSong;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions handled here are the ones added to the filter in onCreate.
            switch (intent.getAction()) {
                case "close":
                    // The service has already stopped on its own, so only the local state and the
                    // button change and no stop command is sent back.
                    setStopped();
                    break;
                case "flush":
                    mFlashView.setCount(intent.getIntExtra("count", 0));
                    // Each beat also drops a marker into a recording in progress, which lines the
                    // recording up with the beats.
                    if (mRecorderView.isRecording()) mRecorderView.addBeatMarker();
                    break;
                case "playbell":
                    onPlayBell(intent.getIntExtra("repeatcount", 0), intent.getBooleanExtra("countdownfinished", false));
                    break;
                case "updateprogram":
                    // "repeatcount" carries sCurProgram, the running beat of the program
                    onUpdateProgram(intent.getIntExtra("repeatcount", 0), intent.getIntExtra("count", 0),
                            intent.getBooleanExtra("countdownfinished", false));
                    break;
                case "updatetimer":
                    boolean timeUp = intent.getBooleanExtra("timeup", false);
                    // A finished timer stops the metronome unless the timer repeats.
                    if (timeUp && !GlobalManager.sTimerRepeat) setStopped();
                    // The service alerts only while the app is hidden
                    if (GlobalManager.sScreenState == 0 && (timeUp || intent.getBooleanExtra("newtimer", false))) playTimerAlert(timeUp);
                    showTimerTempo();
                    if (mTimerSettingFragment != null && mTimerSettingFragment.isAdded()) mTimerSettingFragment.updateTimer();
                    break;
                case "rearmtimer":
                    // The timer waits for the next metronome start again; startMetronome then
                    // clears the flag and starts the timer.
                    startWaitingTimerStart();
                    if (mTimerSettingFragment != null && mTimerSettingFragment.isAdded()) mTimerSettingFragment.refreshForRearm();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored sheets run onActivityCreated inside super.onCreate/onStart, so the shared state
        // and the density are ready before.
        GlobalManager.load(this);
        TimerSetStore.load(this);
        PracticeLog.load(this);
        mDensity = getResources().getDisplayMetrics().density;
        sActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mConstraintMain = findViewById(R.id.constraintMain);
        mTextViewBPM = findViewById(R.id.textViewBPM);
        mTextViewBunshi = findViewById(R.id.textViewBunshi);
        mTextViewSign = findViewById(R.id.textViewSign);
        mTextViewBunbo = findViewById(R.id.textViewBunbo);
        mTextViewPracticeNo = findViewById(R.id.textViewPracticeNoInMainActivity);
        mTextViewColorName = findViewById(R.id.textViewColorName);
        mImgViewRepeat = findViewById(R.id.imgViewRepeat);
        mImgBtnPrev = findViewById(R.id.imgBtnPrev);
        mImgBtnForward = findViewById(R.id.imgBtnForward);
        mBtnStart = findViewById(R.id.btnStart);
        mBtnRecPlay = findViewById(R.id.imgBtnRecPlay);
        mBtnRecorderClose = findViewById(R.id.imgBtnRecorderClose);
        mRecorderView = findViewById(R.id.recorderView);
        mPendulumView = findViewById(R.id.pendulumView);
        mFlashView = findViewById(R.id.flashView);

        // 画面端まで描画し、上端と下端の安全領域を覚えておく
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.relativeMain), (v, insets) -> {
            // The top inset covers both the status bar and any display cutout, taking the larger
            // on each side; the bottom inset is the navigation bar alone. Sheets read these values
            // later through getSafeInsetTop and applyBottomInset.
            mSafeInsetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;
            mSafeInsetBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // Only the main layout gets top padding here; its bottom padding is set to 0, and
            // sheets add the bottom inset themselves.
            mConstraintMain.setPadding(mConstraintMain.getPaddingLeft(), mSafeInsetTop, mConstraintMain.getPaddingRight(), 0);
            return insets;
        });

        // Each button passes the sheet's registered instance, so a second tap does not stack a
        // duplicate sheet.
        mTextViewBPM.setOnClickListener(v -> openFragment(mKeypadFragment, new KeypadFragment()));
        findViewById(R.id.btnBeat).setOnClickListener(v -> openFragment(mBeatFragment, new BeatFragment()));
        findViewById(R.id.imgBtnSetting).setOnClickListener(v -> openFragment(mSettingFragment, new SettingFragment()));
        findViewById(R.id.imgBtnTimer).setOnClickListener(v -> openFragment(mTimerSettingFragment, new TimerSettingFragment()));
        findViewById(R.id.imgBtnMenu).setOnClickListener(v -> openMenuFragment());
        findViewById(R.id.imgBtnTuner).setOnClickListener(v -> openTunerFragment());
        mBtnStart.setOnClickListener(v -> {
            if (GlobalManager.sPlaying) {
                stopMetronome();
            } else {
                // Starting needs both calls: startMetronome updates the local state and the
                // button, and startForegroundService tells the service to play at the start tempo.
                startMetronome();
                startForegroundService();
            }
        });
        View imgBtnMinus = findViewById(R.id.imgBtnMinus);
        View imgBtnPlus = findViewById(R.id.imgBtnPlus);
        // The tempo buttons step by 1 and clamp to 1-999; for example 999 + 1 stays 999 and 1 - 1
        // stays 1.
        imgBtnMinus.setOnClickListener(v -> setBpm(Math.max(1, GlobalManager.sBpm - 1)));
        imgBtnPlus.setOnClickListener(v -> setBpm(Math.min(999, GlobalManager.sBpm + 1)));
        TempoTouchDelegate.install(imgBtnMinus, imgBtnPlus);
        mImgBtnPrev.setOnClickListener(v -> stepSetList(-1));
        mImgBtnForward.setOnClickListener(v -> stepSetList(1));

        SeekBar volumeSlider = findViewById(R.id.volumeSlider);
        volumeSlider.setProgress(GlobalManager.sVol);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                GlobalManager.sVol = progress;
                // Each change is saved at once and, only while playing, sent to the service as
                // changeVol.
                getSharedPreferences("SaveData", MODE_PRIVATE).edit().putInt("vol", progress).apply();
                if (GlobalManager.sPlaying) sendCommand("changeVol");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSwitchCountDown = findViewById(R.id.switchCountDown);
        mSwitchPlayBell = findViewById(R.id.switchPlayBell);
        // The switches are set before their listeners are attached, so restoring them does not
        // write the same values back.
        updateSwitches();
        mSwitchCountDown.setOnCheckedChangeListener((b, checked) -> {
            GlobalManager.sCountDown = checked;
            getSharedPreferences("SaveData", MODE_PRIVATE).edit().putBoolean("countdown", checked).apply();
        });
        mSwitchPlayBell.setOnCheckedChangeListener((b, checked) -> {
            GlobalManager.sPlayBell = checked;
            getSharedPreferences("SaveData", MODE_PRIVATE).edit().putBoolean("playbell", checked).apply();
        });

        mRecorderView.setListener(this);
        mBtnRecPlay.setOnClickListener(v -> onRecPlay());
        mBtnRecorderClose.setOnClickListener(v -> {
            if (mRecorderView.isRecording()) mRecorderView.stopRecording();
            mRecorderView.stopPlaying();
            showRecorder(false);
            updateRecPlay();
        });
        // The recorder restores the last recording: it stays in reach to replay and share
        String lastRecording = getSharedPreferences("SaveData", MODE_PRIVATE).getString("lastRecordingFileName", null);
        // A file of 100 bytes or less counts as no recording, so the recorder stays hidden.
        if (lastRecording != null && new File(getFilesDir(), lastRecording).length() > 100) showRecorder(true);
        updateRecPlay();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"close", "flush", "playbell", "updateprogram", "updatetimer", "rearmtimer"}) {
            filter.addAction(action);
        }
        // "close" is sent without a package; a receiver that is not exported still gets the app's own broadcasts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            // From Android 13 notifications need a runtime grant; the answer comes back as
            // REQUEST_NOTIFICATION, which onRequestPermissionsResult does not act on.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION);
            }
        } else {
            registerReceiver(mReceiver, filter);
        }

        // The billing client is built once here; purchases arrive in onPurchasesUpdated, and the
        // connection callbacks do nothing.
        mBillingClient = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        prepareAds();

        // The first screen state comes from GlobalManager as loaded above; a share link in the
        // launching intent is handled last, once the views exist.
        updateBpm();
        updateBeat();
        updateColor();
        updatePlayState();
        handleShareLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share link arriving while the activity is already running is handled the same way as
        // one at launch.
        handleShareLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause flip sScreenState, and the updatetimer case uses it to decide
        // whether this activity plays the timer alert itself.
        GlobalManager.sScreenState = 0;
        // The button and mode indicators are refreshed because broadcasts may have changed the
        // state while the activity was hidden.
        updatePlayState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalManager.sScreenState = 1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // バックグラウンド再生がオフならアプリが隠れたときに止める
        if (!GlobalManager.sBackground && GlobalManager.sPlaying && !isChangingConfigurations()) stopMetronome();
    }

    @Override
    protected void onDestroy() {
        // sActivity is cleared only if it still points at this instance, since a newer instance
        // may already have replaced it.
        unregisterReceiver(mReceiver);
        if (mTts != null) mTts.shutdown();
        if (sActivity == this) sActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 一番上のシートを閉じる
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is the most recently added sheet; with no
        // fragments, the default back handling runs.
        Fragment top = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
        if (top instanceof CustomDrumFragment) ((CustomDrumFragment) top).closeFragment();
        else if (top instanceof BeatFragment) ((BeatFragment) top).closeFragment();
        else if (top instanceof KeypadFragment) ((KeypadFragment) top).closeFragment();
        else if (top instanceof CreditFragment) ((CreditFragment) top).closeFragment();
        else if (top instanceof SettingFragment) ((SettingFragment) top).closeFragment();
        else if (top instanceof TimerSettingFragment) ((TimerSettingFragment) top).closeFragment();
        else if (top instanceof TunerFragment) ((TunerFragment) top).closeFragment();
        else if (top instanceof TunerFullScreenFragment) closeTunerFullScreen();
        else if (top instanceof ProgramFragment) ((ProgramFragment) top).closeFragment(false);
        else if (top instanceof TempoSetFragment) ((TempoSetFragment) top).closeFragment(false);
        else if (top instanceof ProgramListFragment) ((ProgramListFragment) top).closeFragment();
        else if (top instanceof RepeatFragment) ((RepeatFragment) top).closeFragment();
        else if (top instanceof MenuFragment) ((MenuFragment) top).closeFragment();
        else super.onBackPressed();
    }

    // ---------- fragment registry ----------

    public void setBeatFragment(BeatFragment fragment) {
        mBeatFragment = fragment;
    }

    public BeatFragment getBeatFragment() {
        return mBeatFragment;
    }

    public void setKeypadFragment(KeypadFragment fragment) {
        mKeypadFragment = fragment;
    }

    public void setTempoSetFragment(TempoSetFragment fragment) {
        mTempoSetFragment = fragment;
    }

    public TempoSetFragment getTempoSetFragment() {
        return mTempoSetFragment;
    }

    public void setProgramFragment(ProgramFragment fragment) {
        mProgramFragment = fragment;
    }

    public ProgramFragment getProgramFragment() {
        return mProgramFragment;
    }

    public void setProgramListFragment(ProgramListFragment fragment) {
        mProgramListFragment = fragment;
    }

    public void setRepeatFragment(RepeatFragment fragment) {
        mRepeatFragment = fragment;
    }

    public void setSettingFragment(SettingFragment fragment) {
        mSettingFragment = fragment;
    }

    public SettingFragment getSettingFragment() {
        return mSettingFragment;
    }

    public void setTimerSettingFragment(TimerSettingFragment fragment) {
        mTimerSettingFragment = fragment;
    }

    public TimerSettingFragment getTimerSettingFragment() {
        return mTimerSettingFragment;
    }

    public void setTunerFragment(TunerFragment fragment) {
        mTunerFragment = fragment;
    }

    public void setMenuFragment(MenuFragment fragment) {
        mMenuFragment = fragment;
    }

    public MenuFragment getMenuFragment() {
        return mMenuFragment;
    }

    // ---------- opening sheets ----------

    /** Adds a sheet over the main screen, unless the same sheet is already open. */
    private void openFragment(Fragment current, Fragment fragment) {
        // The check uses the registered instance, so it relies on each sheet calling its setter;
        // with a null or unregistered instance a new sheet is always added.
        if (current != null && current.isAdded()) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        transaction.add(R.id.relativeMain, fragment);
        // commitAllowingStateLoss lets a sheet open even after the activity has saved its state.
        transaction.commitAllowingStateLoss();
        // The main screen is hidden from accessibility at once, so screen readers read only the
        // sheet.
        setImportantForAccessibility(false);
    }

    public void openMenuFragment() {
        openFragment(mMenuFragment, new MenuFragment());
    }

    public void openRepeatFragment() {
        openFragment(mRepeatFragment, new RepeatFragment());
    }

    public void openProgramFragment(boolean added) {
        // added goes to the editor's constructor: AddNewSongFragment passes true right after
        // inserting a song, and handleShareLink passes false.
        openFragment(mProgramFragment, new ProgramFragment(added));
    }

    public void openProgramListFragment() {
        openFragment(mProgramListFragment, new ProgramListFragment());
    }

    public void openTempoSetFragment(boolean added) {
        openFragment(mTempoSetFragment, new TempoSetFragment(added));
    }

    private void openTunerFragment() {
        // TunerFragment closes itself without the microphone
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back as REQUEST_TUNER, and a grant reopens the tuner from
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_TUNER);
            return;
        }
        openFragment(mTunerFragment, new TunerFragment());
        // The compact tuner has no handler of its own for the expand button
        getSupportFragmentManager().executePendingTransactions();
        findViewById(R.id.imgBtnTunerExpand).setOnClickListener(v -> openTunerFullScreen());
    }

    public void openTunerFullScreen() {
        // A full-screen tuner that is already showing is left as it is, so repeated taps add only
        // one.
        if (mTunerFullScreenFragment != null && mTunerFullScreenFragment.isAdded()) return;
        TunerFullScreenFragment fragment = new TunerFullScreenFragment();
        fragment.setOnDismissListener(this::closeTunerFullScreen);
        // Shrinking swaps back to the compact tuner; openTunerFragment checks the microphone
        // permission again.
        fragment.setOnShrinkListener(() -> {
            closeTunerFullScreen();
            openTunerFragment();
        });
        fragment.setOnMetronomeActionListener(new TunerFullScreenFragment.OnMetronomeActionListener() {
            @Override
            public void onTempoDown() {
                setBpm(Math.max(1, GlobalManager.sBpm - 1));
                // The fragment shows its own copy of the tempo, truncated to an int, so it is
                // refreshed after setBpm; for example 120.5 shows as 120.
                fragment.setTempoDisplay((int) GlobalManager.sBpm);
            }

            @Override
            public void onTempoUp() {
                setBpm(Math.min(999, GlobalManager.sBpm + 1));
                fragment.setTempoDisplay((int) GlobalManager.sBpm);
            }

            @Override
            public void onMetronomeStartStop() {
                // The main start button's handler runs synchronously, so play and stop follow the
                // same path as on the main screen and sPlaying is already updated when it is read
                // back.
                mBtnStart.performClick();
                fragment.setMetronomePlaying(GlobalManager.sPlaying);
            }
        });
        fragment.setTempoDisplay((int) GlobalManager.sBpm);
        fragment.setMetronomePlaying(GlobalManager.sPlaying);
        ColorPattern colorPattern = currentColorPattern();
        fragment.setThemeColor(colorPattern.backgroundColor, colorPattern.darkText);
        fragment.setNeedleColor(colorPattern.needleColor);
        mTunerFullScreenFragment = fragment;
        // The compact tuner is closed so both tuners are not open at once.
        if (mTunerFragment != null && mTunerFragment.isAdded()) mTunerFragment.closeFragment();
        // The full-screen tuner goes into R.id.tunerOverlayView rather than relativeMain, and
        // without the slide animations.
        getSupportFragmentManager().beginTransaction().add(R.id.tunerOverlayView, fragment).commitAllowingStateLoss();
        setImportantForAccessibility(false);
    }

    public void closeTunerFullScreen() {
        if (mTunerFullScreenFragment == null || !mTunerFullScreenFragment.isAdded()) return;
        getSupportFragmentManager().beginTransaction().remove(mTunerFullScreenFragment).commitAllowingStateLoss();
        mTunerFullScreenFragment = null;
        // The status bar icons are set back to the main theme's setting after the tuner's own
        // theme colours.
        applyMainStatusBarAppearance();
        setImportantForAccessibility(true);
    }

    // ---------- layout, insets, system bars, accessibility ----------

    public float getDensity() {
        return mDensity;
    }

    public int getSafeInsetTop() {
        return mSafeInsetTop;
    }

    public void applyBottomInset(View view) {
        applyBottomInset(view, 0);
    }

    /** Adds the navigation bar height and extraDp to the bottom padding. */
    public void applyBottomInset(View view, int extraDp) {
        // The inset is added to the existing bottom padding, so each call adds it again. Example:
        // an inset of 48 px, extraDp 8 and density 2.5 add 48 + 20 = 68 px.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom() + mSafeInsetBottom + Math.round(extraDp * mDensity));
    }

    public void applyStatusBarAppearance(boolean lightStatusBar) {
        // LIGHT_STATUS_BAR gives dark status bar icons for light backgrounds; the two layout flags
        // keep content drawn behind the system bars in both cases.
        findViewById(android.R.id.content).setSystemUiVisibility(lightStatusBar
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void applyMainStatusBarAppearance() {
        applyStatusBarAppearance(currentColorPattern().darkText);
    }

    /** false hides the main screen from accessibility while a sheet covers it. */
    public void setImportantForAccessibility(boolean enabled) {
        // NO_HIDE_DESCENDANTS hides the whole main layout subtree, not just the container itself.
        mConstraintMain.setImportantForAccessibility(enabled
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public void sendAccessibilityEventIfNeeded(String text, View source) {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The text is announced only when an accessibility service is on.
        if (manager != null && manager.isEnabled()) source.announceForAccessibility(text);
    }

    // ---------- playback ----------

    public void setBpm(float bpm) {
        GlobalManager.sBpm = bpm;
        // The tempo is saved and shown first; a running service is then told through changeBpm,
        // which carries sBpm as its extra.
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putFloat("bpm", bpm).apply();
        updateBpm();
        if (GlobalManager.sPlaying) sendCommand("changeBpm");
    }

    public void setBeatPattern(int beatPattern) {
        // The beat sheet sets the stored value again each time it opens
        if (beatPattern == GlobalManager.sBeatPattern) return;
        GlobalManager.sBeatPattern = beatPattern;
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putInt("beatpattern", beatPattern).apply();
        updateBeat();
        // A running service is started again, so it picks up the new pattern from GlobalManager.
        restartIfPlaying();
    }

    /** upToBeatPattern: the divide follows a meter change, whose restart already covers it. */
    public void setDividePattern(int dividePattern, boolean upToBeatPattern) {
        if (dividePattern == GlobalManager.sDividePattern) return;
        GlobalManager.sDividePattern = dividePattern;
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putInt("dividepattern", dividePattern).apply();
        if (!upToBeatPattern) restartIfPlaying();
    }

    /**
     * Saved only: unlike tempo and pattern changes, no command goes to a running service.
     */
    public void setAddAccent(boolean addAccent) {
        GlobalManager.sAddAccent = addAccent;
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putBoolean("addaccent", addAccent).apply();
    }

    /**
     * Also saved without a command to the service.
     */
    public void setSoundPattern(int soundPattern) {
        GlobalManager.sSoundPattern = soundPattern;
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putInt("soundpattern", soundPattern).apply();
    }

    public void setColorPattern(int colorPattern) {
        GlobalManager.sColorPattern = colorPattern;
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putInt("colorpattern", colorPattern).apply();
        updateColor();
    }

    private void restartIfPlaying() {
        // Restarting means sending the start intent again to a service that is already running.
        if (GlobalManager.sPlaying) {
            startMetronome();
            startForegroundService();
        }
    }

    /** Readies a (re)start: counters, practice log, the button, and a timer waiting for the metronome. */
    public void startMetronome() {
        // Any practice in progress is logged first, so a restart closes one session and opens the
        // next at the same moment.
        flushPracticeLog();
        GlobalManager.sPlaying = true;
        GlobalManager.sCurRepeat = 0;
        GlobalManager.sCurProgram = 0;
        mPracticeStart = System.currentTimeMillis();
        // A song title is kept only in program mode with a song selected; otherwise the practice
        // is logged without one.
        mPracticeSong = GlobalManager.sPlayMode == 2 && GlobalManager.sProgramSelected >= 0
                ? GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected).getTitle() : null;
        // A timer waiting for the metronome starts now and stops waiting, so later restarts leave
        // the timer alone.
        if (GlobalManager.sWaitingTimerStart) {
            endWaitingTimerStart();
            startTimer();
        }
        updatePlayState();
    }

    /** Starts (or restarts) the service's metronome at the current tempo. */
    public void startForegroundService() {
        Intent intent = new Intent(this, ForegroundService.class);
        // The bpm extra is the start tempo from startBpm, which in program mode may differ from
        // sBpm.
        intent.putExtra("bpm", startBpm());
        ContextCompat.startForegroundService(this, intent);
    }

    /** In program mode the stream starts at the start row's tempo (row 0 of a fixed-tempo song). */
    private float startBpm() {
        if (GlobalManager.sPlayMode != 2 || GlobalManager.sProgramSelected < 0) return GlobalManager.sBpm;
        Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
        // sProgramStartNo is 1-based: start row 3 reads row index 2, while a fixed-tempo song
        // always reads row 0.
        ProgramItem item = program.getProgramItems().get(program.isFixedMode() ? 0 : GlobalManager.sProgramStartNo - 1);
        // An empty tempo falls back to the main tempo; a non-numeric one throws
        // NumberFormatException.
        return item.getTempo().isEmpty() ? GlobalManager.sBpm : Float.parseFloat(item.getTempo());
    }

    private void sendCommand(String action) {
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(action);
        // Every command carries the current sBpm as its bpm extra, unlike startForegroundService,
        // which sends the start tempo.
        intent.putExtra("bpm", GlobalManager.sBpm);
        ContextCompat.startForegroundService(this, intent);
    }

    private void stopMetronome() {
        // The stop command is sent only while playing, but the local state is reset either way.
        if (GlobalManager.sPlaying) sendCommand("stop");
        setStopped();
    }

    /** The service stops by itself, so the service does not clear sPlaying; this does. */
    private void setStopped() {
        GlobalManager.sPlaying = false;
        flushPracticeLog();
        updatePlayState();
    }

    public void flushPracticeLog() {
        // A start time of 0 means there is no session to log.
        if (mPracticeStart == 0) return;
        long now = System.currentTimeMillis();
        PracticeLog.record(this, mPracticeSong, mPracticeStart, now);
        // While still playing, a new session starts at the same moment. Example: playing from
        // minute 0 and restarting at minute 5 logs 0-5 and opens a session at 5. After a stop the
        // start time returns to 0.
        mPracticeStart = GlobalManager.sPlaying ? now : 0;
    }

    public void startProgram() {
        // Program mode is set before startMetronome, so the song title is recorded and startBpm
        // picks the program row's tempo.
        GlobalManager.sPlayMode = 2;
        startMetronome();
        startForegroundService();
    }

    public void finishProgram() {
        if (GlobalManager.sPlayMode != 2) return;
        if (GlobalManager.sPlaying) stopMetronome();
        GlobalManager.sPlayMode = 0;
        // updatePlayState runs again because the mode changed after stopMetronome's own update.
        updatePlayState();
    }

    public void finishRepeat() {
        if (GlobalManager.sPlayMode != 1) return;
        GlobalManager.sPlayMode = 0;
        // A running metronome restarts in normal mode at sBpm.
        restartIfPlaying();
        updatePlayState();
    }

    /** Plays the previous or next song of the set list that is playing. */
    private void stepSetList(int step) {
        ArrayList<Integer> setList = setListPlaying();
        // Example: at position 0 of a 3-song list, step -1 gives -1 and nothing happens, while
        // step 1 plays the song at position 1 from row 1.
        int song = GlobalManager.sSetlistCurSong + step;
        if (setList == null || song < 0 || song >= setList.size()) return;
        GlobalManager.sSetlistCurSong = song;
        GlobalManager.sProgramSelected = setList.get(song);
        GlobalManager.sProgramStartNo = 1;
        startProgram();
    }

    private ArrayList<Integer> setListPlaying() {
        // Only program mode with set list 1-3 selected returns a list; null also hides the
        // previous and next buttons in updatePlayState.
        if (GlobalManager.sPlayMode != 2) return null;
        switch (GlobalManager.sSetlistSelected) {
            case 1: return GlobalManager.sSetLists1;
            case 2: return GlobalManager.sSetLists2;
            case 3: return GlobalManager.sSetLists3;
            default: return null;
        }
    }

    // ---------- timer ----------

    public void startTimer() {
        sendCommand("startTimer");
    }

    public void stopTimer(boolean stop) {
        sendCommand("stopTimer");
    }

    public void startWaitingTimerStart() {
        GlobalManager.sWaitingTimerStart = true;
    }

    public void endWaitingTimerStart() {
        GlobalManager.sWaitingTimerStart = false;
    }

    // ---------- broadcasts ----------

    private void onPlayBell(int repeatCount, boolean countDownFinished) {
        // Bells count only after the count-in and only in repeat mode.
        if (!countDownFinished || GlobalManager.sPlayMode != 1) return;
        int measure = GlobalManager.sRepeatMeasure;
        int last = measure * GlobalManager.sRepeatCount;
        // Only the first bar of each step qualifies. Example: sRepeatMeasure 4 and sRepeatCount 5
        // give bars 1, 5, 9, 13 and 17, and nothing past bar 20.
        if (repeatCount > last || (repeatCount - 1) % measure != 0) return;
        // 各段階の最初の小節: テンポを表示し、ベルを鳴らす
        double c = Math.pow((double) GlobalManager.sGoalTempo / GlobalManager.sStartTempo, 1.0 / (GlobalManager.sRepeatCount - 1));
        // The tempo grows geometrically from start to goal. Example: 80 to 120 in 5 steps gives c
        // = 1.5^(1/4), about 1.107, and bar 9 is step 2, so 80 × 1.107² shows about 98. With
        // sRepeatCount 1 the exponent is infinite, but only step 0 occurs and c^0 is 1, so the
        // start tempo shows.
        mTextViewBPM.setText(String.valueOf(Math.round(GlobalManager.sStartTempo * Math.pow(c, (repeatCount - 1) / measure))));
        if (GlobalManager.sPlayBell) playSound(R.raw.bell);
    }

    private void playSound(int resId) {
        // A resource id of 0 means no sound; each player releases itself when it finishes, so
        // overlapping alerts each get their own player.
        if (resId == 0) return;
        MediaPlayer player = MediaPlayer.create(this, resId);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /** The alert chosen for a menu's end or the set's end, as the service gives it in the background. */
    private void playTimerAlert(boolean timeUp) {
        String alert = TimerNotificationOption.get(GlobalManager.sTimerSelected, timeUp);
        // Any alert other than "voice" is played as a sound resource.
        if (!"voice".equals(alert)) {
            playSound(TimerNotificationOption.soundResource(alert));
            return;
        }
        String text = getString(GlobalManager.sTimerRepeat ? R.string.TimeUpRepeat : R.string.TimeUp);
        String next = "";
        if (!timeUp) {
            // the service has moved on to the next menu
            ArrayList<TimerMenu> menus = TimerSetStore.menusAt(GlobalManager.sTimerSelected);
            int menu = GlobalManager.sTimerCurMenu;
            // Example: sTimerCurMenu 2 announces the end of the menu at index 1 and the start of
            // the menu at index 2 with its time.
            text = getString(R.string.TimerMenuEnd, timerMenuTitle(menus, menu - 1));
            next = getString(R.string.TimerNextMenu, timerMenuTitle(menus, menu), menus.get(menu).getTime());
        }
        String speech = TimerSpeechText.speechText(this, text, next);
        if (mTts != null) {
            // QUEUE_FLUSH cuts off any alert that is still being spoken.
            mTts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "messageID");
            return;
        }
        // The first alert is spoken once the engine is ready
        mTts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            // The language is set inside the init callback because the engine is ready only once
            // it reports success.
            mTts.setLanguage(TimerSpeechText.appLocale(this));
            mTts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "messageID");
        });
    }

    private String timerMenuTitle(ArrayList<TimerMenu> menus, int index) {
        String title = menus.get(index).getTitle();
        // An empty title falls back to a numbered default that counts from 1.
        return title.equals("") ? getString(R.string.TimerMenuDefaultName, index + 1) : title;
    }

    /** While the timer drives the tempo (ForegroundService.count()), the tempo of its menu. */
    private void showTimerTempo() {
        ArrayList<TimerMenu> menus = TimerSetStore.menusAt(GlobalManager.sTimerSelected);
        // The menu tempo is shown only while playing in normal mode with the menu index in range.
        if (!GlobalManager.sPlaying || GlobalManager.sPlayMode != 0 || GlobalManager.sTimerCurMenu >= menus.size()) return;
        String bpm = menus.get(GlobalManager.sTimerCurMenu).getBpm();
        // An empty or "0" bpm leaves the displayed tempo unchanged.
        if (!bpm.equals("") && !bpm.equals("0")) mTextViewBPM.setText(bpm);
    }

    private void onUpdateProgram(int curProgram, int count, boolean countDownFinished) {
        if (count == -1) {
            // end of the program
            finishProgram();
            return;
        }
        // Beat updates are ignored outside program mode or when no song is selected.
        if (GlobalManager.sPlayMode != 2 || GlobalManager.sProgramSelected < 0) return;
        Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
        ArrayList<ProgramItem> items = program.getProgramItems();
        // Rows are 0-based here, so a 1-based end number works as an exclusive bound:
        // sProgramEndNo 5 covers rows 0-4.
        int row = program.isFixedMode() ? 0 : GlobalManager.sProgramStartNo - 1;
        int end = GlobalManager.sProgramEndNo == -1 ? items.size() : GlobalManager.sProgramEndNo;
        // The row holding the beat, counted the way Metronome.update() counts
        for (int pos = 0; !program.isFixedMode() && row < end; row++) {
            ProgramItem item = items.get(row);
            if (item.getBeat().equals("") || item.getMeasure().equals("") || item.getTempo().equals("")) break;
            int beats = 0;
            // A row's beats per bar is the sum of its numerator groups: "2/8+3/8" becomes "2+3",
            // giving 5, while "3/4" gives 3; with measure 4 the first row spans 20 beats.
            for (String group : item.getBeat().replace("/8", "").split("/")[0].split("\\+")) beats += Integer.parseInt(group);
            pos += Integer.parseInt(item.getMeasure()) * beats;
            // The search stops at the first row whose end position reaches curProgram. Example:
            // rows of 16 and 12 beats end at 16 and 28, so beat 20 falls in the second row.
            if (curProgram <= pos) break;
        }
        if (row >= items.size()) return;
        ProgramItem item = items.get(row);
        mTextViewBPM.setText(item.getTempo());
        showMeter(item.getBeat());
        mTextViewSign.setVisibility(View.VISIBLE);
        mTextViewBunbo.setVisibility(View.VISIBLE);
        // An empty practice number falls back to the 1-based row number.
        mTextViewPracticeNo.setText(item.getPracticeNo().equals("") ? String.valueOf(row + 1) : item.getPracticeNo());
        // The editor's row selection follows playback only after the count-in and only while the
        // editor is visible.
        if (countDownFinished && mProgramFragment != null && mProgramFragment.isVisible()) mProgramFragment.selectItem(row);
    }

    // ---------- permissions, results, share link ----------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the prompt is cancelled, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_TUNER:
                if (granted) openTunerFragment();
                else showError(R.string.AccessToTheMicrophoneError);
                break;
            case REQUEST_RECORDER:
                if (granted) onRecPlay();
                else showError(R.string.AccessToTheMicrophoneError);
                break;
            case REQUEST_CAMERA:
                if (granted && mProgramFragment != null) mProgramFragment.openCustomScannerActivity(mProgramFragment);
                else if (!granted) showError(R.string.AccessToTheCameraError);
                break;
        }
    }

    private void showError(int messageResId) {
        new AlertDialog.Builder(this).setTitle(R.string.Error).setMessage(messageResId)
                .setPositiveButton(R.string.OK, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ProgramFragment starts the QR scan but has no result handler; its result passes here
        // under the request code the fragment result registry gave it.
        super.onActivityResult(requestCode, resultCode, data);
        // A null content means no code was read, so nothing is passed to the editor.
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result != null && result.getContents() != null && mProgramFragment != null && mProgramFragment.isAdded()) {
            mProgramFragment.readQRCode(result.getContents());
        }
    }

    private void handleShareLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"smartmetronome".equals(uri.getScheme()) || !"import".equals(uri.getHost())) return;
        mPendingShareLink = uri.toString();
        // ProgramFragment hands the link over from onResume
        if (mProgramFragment != null && mProgramFragment.isAdded()) dispatchPendingShareLinkIfNeeded();
        else openProgramFragment(false);
    }

    public void dispatchPendingShareLinkIfNeeded() {
        // The link stays pending until the editor exists and reports that it is ready; it is
        // cleared before the import, so it is handed over only once.
        if (mPendingShareLink == null || mProgramFragment == null || !mProgramFragment.isReadyForImport()) return;
        String link = mPendingShareLink;
        mPendingShareLink = null;
        mProgramFragment.importFromShareLinkString(link);
    }

    // ---------- ads, consent, store ----------

    public AdSize getAdSize() {
        return AdSize.BANNER;
    }

    public void prepareAds() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(), () -> {
            // The banner loads only once consent allows ad requests; a consent form error is
            // ignored.
            if (consentInformation.canRequestAds()) loadBanner();
        }, formError -> { });
    }

    private void loadBanner() {
        // A stored hide-ads purchase or screenshot mode leaves the container empty.
        if (getSharedPreferences("SaveData", MODE_PRIVATE).getBoolean("hideads", false) || GlobalManager.SCREENSHOT_MODE) return;
        MobileAds.initialize(this);
        FrameLayout container = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(AD_UNIT_ID);
        // Old views are removed first, so repeated calls leave a single banner.
        container.removeAllViews();
        // The height in pixels is the banner height in dp times the density; for example 50 × 2.75
        // = 137.5 rounds to 138.
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(getAdSize().getHeight() * mDensity)));
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void resetConsentInformation() {
        UserMessagingPlatform.getConsentInformation(this).reset();
    }

    public void buyHideAds() {
        mBillingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().build());
    }

    public void restoreHideAds() {
        mBillingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
            // The purchase counts as restored only when the query succeeds and the hideads product
            // is listed.
            boolean restored = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && ownsHideAds(purchases);
            // The views and the toast are updated on the UI thread, since the billing callback may
            // arrive on another thread.
            runOnUiThread(() -> {
                if (restored) hideAds();
                Toast.makeText(this, restored ? R.string.RestoredPurchasedItems : R.string.RestorePurchasedItemsError,
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && ownsHideAds(purchases)) {
            runOnUiThread(this::hideAds);
        }
    }

    private static boolean ownsHideAds(List<Purchase> purchases) {
        // A null list counts as not owned.
        if (purchases == null) return false;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(PRODUCT_HIDEADS)) return true;
        }
        return false;
    }

    private void hideAds() {
        // The flag is saved first, so loadBanner skips the banner on later launches.
        getSharedPreferences("SaveData", MODE_PRIVATE).edit().putBoolean("hideads", true).apply();
        ((FrameLayout) findViewById(R.id.ad_view_container)).removeAllViews();
        // Only an open settings sheet needs its buttons disabled.
        if (mSettingFragment != null && mSettingFragment.isAdded()) {
            mSettingFragment.getBtnHideAds().setEnabled(false);
            mSettingFragment.getBtnRestoreHideAds().setEnabled(false);
            mSettingFragment.destroyRewardedAd();
        }
    }

    // ---------- audio thread hooks ----------

    public PendulumView getPendulumView() {
        return mPendulumView;
    }

    public FlashView getFlashView() {
        return mFlashView;
    }

    // ---------- recorder ----------

    /** Record, stop, then replay the recording, pausing and resuming it; closing the recorder returns to record. */
    private void onRecPlay() {
        // Order matters: a recording in progress is stopped before any playback state is checked,
        // and a hidden recorder means a fresh recording.
        if (mRecorderView.isRecording()) {
            mRecorderView.stopRecording();
        } else if (mRecorderView.getVisibility() != View.VISIBLE) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The answer comes back as REQUEST_RECORDER, and a grant calls onRecPlay again.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORDER);
                return;
            }
            showRecorder(true);
            mRecorderView.startRecording();
        } else if (mRecorderView.isPaused()) {
            mRecorderView.resumePlaying();
        } else if (mRecorderView.isPlaying()) {
            mRecorderView.pausePlaying();
        } else {
            mRecorderView.startPlaying();
        }
        updateRecPlay();
    }

    private void showRecorder(boolean shown) {
        mRecorderView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mBtnRecorderClose.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void updateRecPlay() {
        // The label follows the same order as onRecPlay: recording, paused, playing, shown but
        // idle, hidden.
        mBtnRecPlay.setText(mRecorderView.isRecording() ? R.string.Stop
                : mRecorderView.isPaused() ? R.string.ResumeTimer
                : mRecorderView.isPlaying() ? R.string.PauseTimer
                : mRecorderView.getVisibility() == View.VISIBLE ? R.string.Replay : R.string.Record);
    }

    @Override
    public void onRecordingStarted() {
        updateRecPlay();
    }

    @Override
    public void onUpdateTime(double elapsed) {
    }

    @Override
    public void onReachedMaxDuration() {
        updateRecPlay();
    }

    @Override
    public void onFinishedPlaying() {
        updateRecPlay();
    }

    @Override
    public void onStartedPlayingFromSeek() {
        updateRecPlay();
    }

    @Override
    public void onRequestShare(File file) {
        share(file, "audio/wav");
    }

    @Override
    public void onRequestShareMovie(File file) {
        share(file, "video/mp4");
    }

    @Override
    public void onRequestPresent(android.app.AlertDialog dialog) {
        dialog.show();
    }

    private void share(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // The authority must match the app's declared FileProvider, or getUriForFile throws
        // IllegalArgumentException.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.briletec.SmartMetronome", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.Share)));
    }

    // ---------- main screen ----------

    private ColorPattern currentColorPattern() {
        // Values other than 14 index the theme list directly.
        if (GlobalManager.sColorPattern != 14) return GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
        // 季節の色: 開始日を過ぎた最後の季節
        Date today = new Date();
        int index = 0;
        for (SeasonDateData data : GlobalManager.sSeasonDateDatas) {
            // There is no break, so later dates overwrite earlier ones and the list must stay in
            // ascending order; for example, a day in July is past the March and June dates and
            // gives 2, summer.
            if (today.compareTo(data.dateFrom) >= 0) index = data.seasonColorPattern;
        }
        return GlobalManager.sSeasonColorPatterns.get(index).colorPattern;
    }

    private void updateColor() {
        ColorPattern colorPattern = currentColorPattern();
        findViewById(R.id.relativeMain).setBackgroundColor(colorPattern.backgroundColor);
        // #1C1C1C is the same near-black that GlobalManager gives dark-text themes.
        int text = colorPattern.darkText ? Color.parseColor("#1C1C1C") : Color.WHITE;
        for (int id : new int[]{R.id.textViewBpmTitle, R.id.textViewBPM, R.id.textViewBunshi, R.id.textViewSign,
                R.id.textViewBunbo, R.id.textViewPracticeNoInMainActivity, R.id.imgViewRepeat,
                R.id.switchCountDown, R.id.switchPlayBell}) {
            ((TextView) findViewById(id)).setTextColor(text);
        }
        mPendulumView.setBackgroundColor(colorPattern.pendulumColor);
        mFlashView.setBeatColor(colorPattern.flushColor);
        applyMainStatusBarAppearance();
    }

    public void showColorNameDialog() {
        mTextViewColorName.setText(COLOR_NAMES[GlobalManager.sColorPattern]);
        mTextViewColorName.setVisibility(View.VISIBLE);
        // The colour name hides itself again after 2 seconds.
        mTextViewColorName.postDelayed(() -> mTextViewColorName.setVisibility(View.GONE), 2000);
    }

    private void updateBpm() {
        // Going through Float.toString and BigDecimal drops trailing zeros: 120.0 shows as 120 and
        // 120.5 as 120.5.
        mTextViewBPM.setText(new BigDecimal(Float.toString(GlobalManager.sBpm)).stripTrailingZeros().toPlainString());
    }

    private void updateBeat() {
        int beatPattern = GlobalManager.sBeatPattern;
        boolean meter = beatPattern < 100;
        mTextViewSign.setVisibility(meter ? View.VISIBLE : View.GONE);
        mTextViewBunbo.setVisibility(meter ? View.VISIBLE : View.GONE);
        if (meter) {
            // The table maps indices 0-11 to numerators; 0-5 are quarter-note meters and the rest
            // eighths, so 7 shows 5/8 and 11 shows 12/8.
            showMeter(new int[]{1, 2, 3, 4, 5, 6, 3, 5, 6, 7, 9, 12}[beatPattern] + (beatPattern < 6 ? "/4" : "/8"));
        } else {
            // Grooves show their name in the numerator view, with the sign and denominator hidden
            // above.
            mTextViewBunshi.setText(GROOVE_LABELS[beatPattern - 100]);
        }
    }

    /** A meter such as "3/4", or a program row's "2/8+3/8" shown as 2+3 over 8. */
    private void showMeter(String beat) {
        // The denominator is whatever follows the last slash, and removing every "/denominator"
        // leaves the numerator: "2/8+3/8" gives 8 and "2+3".
        String bunbo = beat.substring(beat.lastIndexOf('/') + 1);
        mTextViewBunshi.setText(beat.replace("/" + bunbo, ""));
        mTextViewBunbo.setText(bunbo);
    }

    /** Count-in and bell as set here or on the repeat sheet. */
    public void updateSwitches() {
        mSwitchCountDown.setChecked(GlobalManager.sCountDown);
        mSwitchPlayBell.setChecked(GlobalManager.sPlayBell);
    }

    private void updatePlayState() {
        mBtnStart.setText(GlobalManager.sPlaying ? R.string.Stop : R.string.Play);
        // The repeat icon shows for mode 1 and the practice number for mode 2; previous and next
        // show only in program mode with a set list selected.
        mImgViewRepeat.setVisibility(GlobalManager.sPlayMode == 1 ? View.VISIBLE : View.GONE);
        mTextViewPracticeNo.setVisibility(GlobalManager.sPlayMode == 2 ? View.VISIBLE : View.GONE);
        int setListVisibility = setListPlaying() == null ? View.GONE : View.VISIBLE;
        mImgBtnPrev.setVisibility(setListVisibility);
        mImgBtnForward.setVisibility(setListVisibility);
        // In normal mode the tempo and meter go back to the main settings, replacing any program
        // or timer values left on screen.
        if (GlobalManager.sPlayMode == 0) {
            updateBpm();
            updateBeat();
        }
    }
}
