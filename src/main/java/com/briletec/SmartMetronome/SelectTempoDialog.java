/*
 * Shows a bottom-sheet keypad for entering a tempo: ten digit keys, a clear key, an OK view, and a
 * tap key that works out tempo from the spacing of taps. Every key writes straight into whichever
 * of two fragments from the hosting MainActivity is visible, checking the program fragment first.
 * For that fragment, the start flag fixed at construction picks between its tempo and its
 * after-tempo. Tap timing lives in two fields shared by a touch listener and a click listener, and
 * only one of the two acts, depending on whether touch exploration is on. Each key is restyled
 * once after its first layout, with padding and corner radius scaled from its measured height.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the shared click listener for the ten digit keys, the clear key and the OK view; the
 * tap key gets its own separate listeners.
 */
public class SelectTempoDialog extends BottomSheetDialog implements View.OnClickListener {
    /**
     * Fixed by the caller: true sends program-fragment edits to the start tempo, false to the
     * after-tempo; it has no effect when the tempo-set fragment is the target.
     */
    private final boolean mStart;
    private final MainActivity mActivity;
    private final AppCompatButton mBtn1InSelectTempo;
    private final AppCompatButton mBtn2InSelectTempo;
    private final AppCompatButton mBtn3InSelectTempo;
    private final AppCompatButton mBtn4InSelectTempo;
    private final AppCompatButton mBtn5InSelectTempo;
    private final AppCompatButton mBtn6InSelectTempo;
    private final AppCompatButton mBtn7InSelectTempo;
    private final AppCompatButton mBtn8InSelectTempo;
    private final AppCompatButton mBtn9InSelectTempo;
    private final AppCompatButton mBtn0InSelectTempo;
    private final AppCompatButton mBtnTapInSelectTempo;
    private final AppCompatButton mBtnClearInSelectTempo;

    /**
     * System.nanoTime of the last counted tap. 0 means no tap yet, so the first tap only records
     * its time and produces no tempo; nothing resets it while this dialog object exists.
     */
    private long mNanoTimeLast;

    /**
     * Per-interval tempo readings, oldest first, trimmed to the three newest after each add, so
     * the shown value is a short moving average.
     */
    private final ArrayList<Float> mBPMList = new ArrayList<>();

    /**
     * The lint suppression covers the touch listener on the tap key, which returns false so the
     * framework still runs its normal press and click handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    SelectTempoDialog(Context context, boolean start) {
        super(context);
        mStart = start;
        // The context must be a MainActivity, or this cast throws ClassCastException; it is used
        // for fragment lookup, system services and getDensity.
        mActivity = (MainActivity) context;
        View view = getLayoutInflater().inflate(R.layout.dialog_selecttempo, null);
        setContentView(view);
        // OneShotPreDrawListener runs ThemeStyler.bottomSheet exactly once, just before the first
        // draw after the dialog is shown, when the sheet's views are attached and laid out.
        setOnShowListener(dialog -> OneShotPreDrawListener.add(view, () ->ThemeStyler.bottomSheet(SelectTempoDialog.this, view)));
        // getWindow can return null, hence the guard before touching the layout attributes.
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // A dim amount of 0 leaves the content behind the sheet undimmed.
            layoutParams.dimAmount = 0f;
            getWindow().setAttributes(layoutParams);
        }
        mBtn1InSelectTempo = view.findViewById(R.id.btn1InSelectTempo);
        mBtn2InSelectTempo = view.findViewById(R.id.btn2InSelectTempo);
        mBtn3InSelectTempo = view.findViewById(R.id.btn3InSelectTempo);
        mBtn4InSelectTempo = view.findViewById(R.id.btn4InSelectTempo);
        mBtn5InSelectTempo = view.findViewById(R.id.btn5InSelectTempo);
        mBtn6InSelectTempo = view.findViewById(R.id.btn6InSelectTempo);
        mBtn7InSelectTempo = view.findViewById(R.id.btn7InSelectTempo);
        mBtn8InSelectTempo = view.findViewById(R.id.btn8InSelectTempo);
        mBtn9InSelectTempo = view.findViewById(R.id.btn9InSelectTempo);
        mBtn0InSelectTempo = view.findViewById(R.id.btn0InSelectTempo);
        mBtnTapInSelectTempo = view.findViewById(R.id.btnTapInSelectTempo);
        mBtnClearInSelectTempo = view.findViewById(R.id.btnClearInSelectTempo);
        View viewBtnOK = view.findViewById(R.id.viewBtnOK);
        // These views all share onClick below, which tells them apart by view ID.
        mBtn1InSelectTempo.setOnClickListener(this);
        mBtn2InSelectTempo.setOnClickListener(this);
        mBtn3InSelectTempo.setOnClickListener(this);
        mBtn4InSelectTempo.setOnClickListener(this);
        mBtn5InSelectTempo.setOnClickListener(this);
        mBtn6InSelectTempo.setOnClickListener(this);
        mBtn7InSelectTempo.setOnClickListener(this);
        mBtn8InSelectTempo.setOnClickListener(this);
        mBtn9InSelectTempo.setOnClickListener(this);
        mBtn0InSelectTempo.setOnClickListener(this);
        mBtnClearInSelectTempo.setOnClickListener(this);
        viewBtnOK.setOnClickListener(this);

        //タッチ探索が無効なときはタッチダウンでタップテンポを計算する
        mBtnTapInSelectTempo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // The service is looked up on every event, so switching touch exploration on or
                // off while the dialog is open takes effect at the next touch.
                AccessibilityManager accessibilityManager = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Runs only when touch exploration is off; when it is on, the click listener below
                // does the same work instead, so each tap is timed once.
                if (accessibilityManager == null || !accessibilityManager.isTouchExplorationEnabled()) {
                    // Timing from ACTION_DOWN captures the moment the finger lands; moves and
                    // releases fall through untouched.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        //現在の時間を取得
                        long nanoTime = System.nanoTime();
                        //前回のタップとの時間差をミリ秒単位で計算
                        long deltaInMillis = TimeUnit.MILLISECONDS.convert(nanoTime - mNanoTimeLast, TimeUnit.NANOSECONDS);
                        // Example: readings of 1 000 000 000 and 1 500 000 000 ns give a delta of
                        // 500 ms; the convert call truncates, so 499.9 ms becomes 499.
                        if(mNanoTimeLast != 0) {
                            //前回のタップがあればBPMを計算してリストに追加
                            float BPM = (60f / deltaInMillis) * 1000;
                            // BPM is 60000 divided by the interval in ms: 500 ms gives 120. A 0 ms
                            // delta gives float infinity, and while that reading is in the list
                            // the int cast and clamp below show 999.
                            mBPMList.add(BPM);
                            //BPMのリストが3個以下になるまで削除
                            while(mBPMList.size() > 3) {
                                mBPMList.remove(0);
                            }
                            float BPMTotal = 0;
                            //リストの数値を合計
                            for(int i = 0; i < mBPMList.size(); i++) {
                                BPMTotal += mBPMList.get(i);
                            }
                            //リストの数値の平均
                            int BPMToDraw = (int)(BPMTotal / mBPMList.size());
                            // Keeps the shown value in 1..999. For example, a single reading from
                            // a 70 s gap is 0.86, truncated to 0 and then raised to 1.
                            if (BPMToDraw < 1) {
                                BPMToDraw = 1;
                            } else if (BPMToDraw > 999) {
                                BPMToDraw = 999;
                            }
                            // Fragments are fetched on each tap, so the value goes to whichever
                            // one is visible now; if neither is visible the reading is still
                            // stored but nothing is shown.
                            ProgramFragment programFragment = mActivity.getProgramFragment();
                            TempoSetFragment tempoSetFragment = mActivity.getTempoSetFragment();
                            if (programFragment != null && programFragment.isVisible()) {
                                // mStart picks the start or after-tempo field; either way the
                                // value is passed as a decimal string formatted in the default
                                // locale.
                                if (mStart) {
                                    programFragment.setTempo(String.format(Locale.getDefault(), "%d", BPMToDraw));
                                } else {
                                    programFragment.setTempoAfter(String.format(Locale.getDefault(), "%d", BPMToDraw));
                                }
                            } else if (tempoSetFragment != null && tempoSetFragment.isVisible()) {
                                // The tempo-set fragment always receives the value through
                                // setTempo, whatever mStart is.
                                tempoSetFragment.setTempo(String.format(Locale.getDefault(), "%d", BPMToDraw));
                            }
                        }
                        //今のタップ時間を保存
                        mNanoTimeLast = nanoTime;
                    }
                }
                // Returning false leaves the event unconsumed, so the button keeps its
                // pressed-state handling and still dispatches the click, which the click listener
                // then ignores because touch exploration is off.
                return false;
            }
        });

        //onClickListenerは補助機能のタッチ探索が有効なときに対応する
        //動作の中身はonTouchListenerで定義されたのと同じ
        mBtnTapInSelectTempo.setOnClickListener(new View.OnClickListener() {
            // Handles taps under touch exploration, where a tap arrives as a click rather than a
            // touch-down; it shares mNanoTimeLast and mBPMList with the touch path.
            @Override
            public void onClick(View v) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Acts only when touch exploration is on, the opposite test from the touch
                // listener, so no tap is timed by both listeners.
                if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
                    //現在の時間を取得
                    long nanoTime = System.nanoTime();
                    //前回のタップとの時間差をミリ秒単位で計算
                    long deltaInMillis = TimeUnit.MILLISECONDS.convert(nanoTime - mNanoTimeLast, TimeUnit.NANOSECONDS);
                    // As in the touch path, the first click after construction only stores its
                    // time.
                    if(mNanoTimeLast != 0) {
                        //前回のタップがあればBPMを計算してリストに追加
                        float BPM = (60f / deltaInMillis) * 1000;
                        // Same formula as the touch path: 400 ms between clicks gives 60000 / 400
                        // = 150 BPM before averaging.
                        mBPMList.add(BPM);
                        //BPMのリストが3個以下になるまで削除
                        while(mBPMList.size() > 3) {
                            mBPMList.remove(0);
                        }
                        float BPMTotal = 0;
                        //リストの数値を合計
                        for(int i = 0; i < mBPMList.size(); i++) {
                            BPMTotal += mBPMList.get(i);
                        }
                        //リストの数値の平均
                        int BPMToDraw = (int)(BPMTotal / mBPMList.size());
                        if (BPMToDraw < 1) {
                            BPMToDraw = 1;
                        } else if (BPMToDraw > 999) {
                            BPMToDraw = 999;
                        }
                        // Routing also matches the touch path: the program fragment takes the
                        // value when visible, otherwise the tempo-set fragment does.
                        ProgramFragment programFragment = mActivity.getProgramFragment();
                        TempoSetFragment tempoSetFragment = mActivity.getTempoSetFragment();
                        if (programFragment != null && programFragment.isVisible()) {
                            if (mStart) {
                                programFragment.setTempo(String.format(Locale.getDefault(), "%d", BPMToDraw));
                            } else {
                                programFragment.setTempoAfter(String.format(Locale.getDefault(), "%d", BPMToDraw));
                            }
                        } else if (tempoSetFragment != null && tempoSetFragment.isVisible()) {
                            tempoSetFragment.setTempo(String.format(Locale.getDefault(), "%d", BPMToDraw));
                        }
                    }
                    //今のタップ時間を保存
                    mNanoTimeLast = nanoTime;
                }
            }
        });
        
        // Styling waits for the first global layout because it needs the button's measured height,
        // which is 0 before layout.
        mBtn1InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the styling run only once; without it, every
                // later layout pass would rebuild the background and padding.
                mBtn1InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn1InSelectTempo.getHeight();
                // Sizes scale against a 96-pixel reference height. For example, a 192 px button
                // gives ratio 2, a 32 px corner radius, and padding round(4 × getDensity() × 2),
                // which is 16 px when getDensity returns 2.
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn1InSelectTempo.setPadding(padding, padding, padding, padding);
                // Uniform auto-size lets the label grow or shrink in 1 dip steps between 1 and
                // 1000 to fill the padded area, so the text follows the button's size.
                mBtn1InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.WHITE);
                mBtn1InSelectTempo.setBackground(drawable);
            }
        });

        mBtn2InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn2InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn2InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn2InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn2InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.WHITE);
                mBtn2InSelectTempo.setBackground(drawable);
            }
        });

        mBtn3InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn3InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn3InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn3InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn3InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                // From key 3 onward the fill is parsed from a color string instead of Color.WHITE;
                // the padding, auto-size and corner scaling match keys 1 and 2.
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn3InSelectTempo.setBackground(drawable);
            }
        });

        mBtn4InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn4InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn4InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn4InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn4InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn4InSelectTempo.setBackground(drawable);
            }
        });

        mBtn5InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn5InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn5InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn5InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn5InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn5InSelectTempo.setBackground(drawable);
            }
        });

        mBtn6InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn6InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn6InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn6InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn6InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn6InSelectTempo.setBackground(drawable);
            }
        });

        mBtn7InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn7InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn7InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn7InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn7InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn7InSelectTempo.setBackground(drawable);
            }
        });

        mBtn8InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn8InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn8InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn8InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn8InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn8InSelectTempo.setBackground(drawable);
            }
        });

        mBtn9InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn9InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn9InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn9InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn9InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn9InSelectTempo.setBackground(drawable);
            }
        });

        mBtn0InSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn0InSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtn0InSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtn0InSelectTempo.setPadding(padding, padding, padding, padding);
                mBtn0InSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn0InSelectTempo.setBackground(drawable);
            }
        });

        // The tap key keeps the corner scaling but drops padding and auto-size and fixes its label
        // at 12 sp.
        mBtnTapInSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnTapInSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtnTapInSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                mBtnTapInSelectTempo.setPadding(0, 0, 0, 0);
                // Auto-size is switched off first because TextView ignores a text size set while
                // auto-size is on, so the 12 sp below would not apply.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mBtnTapInSelectTempo, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mBtnTapInSelectTempo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtnTapInSelectTempo.setBackground(drawable);
            }
        });

        mBtnClearInSelectTempo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnClearInSelectTempo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float btnHeight = mBtnClearInSelectTempo.getHeight();
                float ratio = btnHeight / 96f;
                int padding = Math.round(4f * mActivity.getDensity() * ratio);
                mBtnClearInSelectTempo.setPadding(padding, padding, padding, padding);
                mBtnClearInSelectTempo.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(16f * ratio);
                drawable.setColor(Color.parseColor("#FEFFFE"));
                mBtnClearInSelectTempo.setBackground(drawable);
            }
        });

        // On dismissal, whichever activity view holds focus loses it.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mActivity.getCurrentFocus() != null) {
                    mActivity.getCurrentFocus().clearFocus();
                }
            }
        });
    }

    /**
     * The tap key has its own click listener and is not matched by any branch here.
     */
    @Override
    public void onClick(View v) {
        ProgramFragment programFragment = mActivity.getProgramFragment();
        TempoSetFragment tempoSetFragment = mActivity.getTempoSetFragment();
        // A digit's value comes from the pressed button's label text rather than its ID, so the
        // label is what gets written into the field.
        if (v.getId() == R.id.btn1InSelectTempo
                || v.getId() == R.id.btn2InSelectTempo
                || v.getId() == R.id.btn3InSelectTempo
                || v.getId() == R.id.btn4InSelectTempo
                || v.getId() == R.id.btn5InSelectTempo
                || v.getId() == R.id.btn6InSelectTempo
                || v.getId() == R.id.btn7InSelectTempo
                || v.getId() == R.id.btn8InSelectTempo
                || v.getId() == R.id.btn9InSelectTempo
                || v.getId() == R.id.btn0InSelectTempo) {
            //SelectTempoにある0から9のボタンがタップされた場合、内容が空欄なら新規設定（先頭の0は無視）、それ以外なら現在の値に追加設定
            AppCompatButton selectedBtn = (AppCompatButton) v;
            // As in the tap path, the program fragment is checked first; when neither fragment is
            // visible the key press is dropped.
            if (programFragment != null && programFragment.isVisible()) {
                if (mStart) { //-----------------------------------------------開始テンポ
                    String tempo = programFragment.getTempo();
                    // Empty or null field: a nonzero digit starts a new value and 0 is ignored, so
                    // no leading zero appears; for example, pressing 0 then 1 leaves the field as
                    // 1.
                    if (tempo == null || tempo.length() == 0) {
                        if (v.getId() != R.id.btn0InSelectTempo) {
                            programFragment.setTempo(selectedBtn.getText().toString());
                        }
                    } else {
                        // A non-empty field hands the digit to addTempo, so 0 is accepted here,
                        // for example after a 1.
                        programFragment.addTempo(selectedBtn.getText().toString());
                    }
                } else { //---------------------------------------------------終了テンポ
                    // The after-tempo follows the same empty-field and leading-zero rule through
                    // its own getter and setters.
                    String tempoAfter = programFragment.getTempoAfter();
                    if (tempoAfter == null || tempoAfter.length() == 0) {
                        if (v.getId() != R.id.btn0InSelectTempo) {
                            programFragment.setTempoAfter(selectedBtn.getText().toString());
                        }
                    } else {
                        programFragment.addTempoAfter(selectedBtn.getText().toString());
                    }
                }
            } else if (tempoSetFragment != null && tempoSetFragment.isVisible()) { //----TempoSetFragment
                // The tempo-set fragment has a single tempo field, so mStart plays no part in this
                // branch.
                String tempo = tempoSetFragment.getTempo();
                if (tempo == null || tempo.length() == 0) {
                    if (v.getId() != R.id.btn0InSelectTempo) {
                        tempoSetFragment.setTempo(selectedBtn.getText().toString());
                    }
                } else {
                    tempoSetFragment.addTempo(selectedBtn.getText().toString());
                }
            }
        } else if (v.getId() == R.id.btnClearInSelectTempo) { //--------------SelectTempoのCクリアボタン
            if (programFragment != null && programFragment.isVisible()) {
                if (mStart) {
                    programFragment.setTempo("");
                } else {
                    programFragment.setTempoAfter("");
                }
            } else if (tempoSetFragment != null && tempoSetFragment.isVisible()) {
                tempoSetFragment.setTempo("");
            }
        } else if (v.getId() == R.id.viewBtnOK) { //---------------------------SelectTempoのOKボタン
            dismiss();
        }
    }
}
