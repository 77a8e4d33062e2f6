/*
 * Shows a keypad overlay where the user enters a tempo, either by typing digits or by tapping a
 * tempo button, and hands the result to MainActivity. The fragment registers itself with
 * MainActivity in onAttach. In onActivityCreated it looks up the keypad views through the
 * activity, wires click and touch listeners, shows the current GlobalManager.sBpm, and schedules
 * one-shot layout passes that size margins, backgrounds and text from each button's measured size.
 * Typed keys build up the BPM text under validate's digit limits, and mEditing decides whether a
 * key replaces or extends the text. Taps derive a tempo from the gap between presses, averaged
 * over the last three gaps. closeFragment removes the fragment and restores the status bar style,
 * and Repeat and Program close the keypad before opening another screen.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the shared click listener for the close, digit, dot, clear, repeat and program
 * buttons; the tap and set buttons get their own listeners.
 */
public class KeypadFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; handlers that may fire after detach check it for
     * null before using it.
     */
    private MainActivity mActivity;
    private ConstraintLayout mConstraintKeypad;
    private ImageButton mImgBtnClose;
    private AppCompatButton mBtn1, mBtn2, mBtn3, mBtn4, mBtn5, mBtn6, mBtn7, mBtn8, mBtn9, mBtn0, mBtnDot, mBtnClear, mBtnTap, mBtnRepeat, mBtnProgram, mBtnSet;
    private TextView mTextViewBPMInKeypad;
    /**
     * False means the next digit key replaces the shown value; true means it appends. Digit and
     * dot keys set it, Clear resets it, and the zero key only acts while it is true.
     */
    private boolean mEditing;
    /**
     * Click sound for the tap button, created in onActivityCreated and released in onDetach.
     */
    private MediaPlayer mPlayer;
    /**
     * Holds at most three recent per-gap tempo readings, whose mean becomes the tapped tempo.
     */
    private final ArrayList<Float> mBpmList = new ArrayList<>();
    /**
     * System.nanoTime of the previous tap; zero means no tap has been seen, so the first tap only
     * records a time.
     */
    private long mNanoTimeLast;

    @Override
    public void onAttach(@NonNull Context context) {
        // Registering with the activity lets the activity reach the open keypad instance.
        super.onAttach(context);

        //呼び出し元のActivityから情報を抜き出す
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        //呼び出し元Activityにこのフラグメントをセットする
        mActivity.setKeypadFragment(this);
    }

    @Override
    public void onDetach() {
        // Clearing mActivity makes the tap and set handlers and closeFragment return early if they
        // fire after detach.
        super.onDetach();

        //フラグメントが破棄されるタイミングでnullをセットしプレイヤーを解放

        mActivity = null;

        // Releasing frees the player's native resources; setting null lets onActivityCreated see
        // that nothing is held.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_keypad.xmlをインフレート
        return inflater.inflate(R.layout.fragment_keypad, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Releases any player left from an earlier call before creating a new one, so repeated
        // calls do not hold two players.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // MediaPlayer.create returns a player that is already prepared, so the tap handlers can
        // call start without a prepare step.
        mPlayer = MediaPlayer.create(mActivity, R.raw.tap);

        //キーパッドの親レイアウト
        RelativeLayout rellayoutKeypad = mActivity.findViewById(R.id.relativeKeypad);

        //キーパッドの実体
        mConstraintKeypad = mActivity.findViewById(R.id.constraintKeypad);
        mActivity.applyBottomInset(mConstraintKeypad);

        mImgBtnClose = mActivity.findViewById(R.id.imgBtnClose);
        Button btnClose = mActivity.findViewById(R.id.btnClose);

        mTextViewBPMInKeypad = mActivity.findViewById(R.id.textViewBPMInKeypad);

        mBtn1 = mActivity.findViewById(R.id.btn1);
        mBtn2 = mActivity.findViewById(R.id.btn2);
        mBtn3 = mActivity.findViewById(R.id.btn3);
        mBtn4 = mActivity.findViewById(R.id.btn4);
        mBtn5 = mActivity.findViewById(R.id.btn5);
        mBtn6 = mActivity.findViewById(R.id.btn6);
        mBtn7 = mActivity.findViewById(R.id.btn7);
        mBtn8 = mActivity.findViewById(R.id.btn8);
        mBtn9 = mActivity.findViewById(R.id.btn9);
        mBtn0 = mActivity.findViewById(R.id.btn0);
        mBtnDot = mActivity.findViewById(R.id.btnDot);
        mBtnClear = mActivity.findViewById(R.id.btnClear);

        mBtnTap = mActivity.findViewById(R.id.btnTap);
        mBtnRepeat = mActivity.findViewById(R.id.btnRepeat);
        mBtnProgram = mActivity.findViewById(R.id.btnProgram);

        mBtnSet = mActivity.findViewById(R.id.btnSet);

        //広告を配置している部分の高さを取得
        //キーパッドの基準位置をずらす
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rellayoutKeypad.getLayoutParams();
        final SharedPreferences preferences = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        // The bottom margin lifts the keypad above the ad area: with ads hidden or in screenshot
        // mode it is a fixed 36 px; otherwise it is the ad size's height times the density, e.g.
        // 50 × 2.0 = 100 px.
        if (preferences.getBoolean("hideads", false) || GlobalManager.SCREENSHOT_MODE) {
            layoutParams.bottomMargin = 36;
        } else {
            layoutParams.bottomMargin = (int) (mActivity.getAdSize().getHeight() * mActivity.getDensity());
        }

        //クリックリスナー
        btnClose.setOnClickListener(this);
        // The tap and set buttons are left out here because they get dedicated listeners below.
        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);
        mBtn3.setOnClickListener(this);
        mBtn4.setOnClickListener(this);
        mBtn5.setOnClickListener(this);
        mBtn6.setOnClickListener(this);
        mBtn7.setOnClickListener(this);
        mBtn8.setOnClickListener(this);
        mBtn9.setOnClickListener(this);
        mBtn0.setOnClickListener(this);
        mBtnDot.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnRepeat.setOnClickListener(this);
        mBtnProgram.setOnClickListener(this);

        // The touch path measures taps on ACTION_DOWN, so timing follows the press rather than the
        // release; it returns false so the button still gets its normal click handling.
        mBtnTap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mActivity == null) {
                    return false;
                }
                // Under touch exploration a single touch does not activate the button, so this
                // path steps aside and the click listener below does the timing; each tap is
                // therefore counted by only one of the two paths.
                AccessibilityManager accessibilityManager = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                //スクリーンリーダー使用時は処理をしない
                if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPlayer.start();
                    final long nanoTimeTmp = System.nanoTime();
                    // The nanosecond gap is converted to whole milliseconds, truncating; on the
                    // first tap mNanoTimeLast is zero, so this value is not used.
                    final long timeDiffMs = TimeUnit.MILLISECONDS.convert(nanoTimeTmp - mNanoTimeLast, TimeUnit.NANOSECONDS);
                    if (mNanoTimeLast != 0) {
                        // Example: a 500 ms gap gives 60 / 500 × 1000 = 120 BPM. A
                        // zero-millisecond gap makes the division infinite, which the int cast
                        // below turns into Integer.MAX_VALUE and the clamp limits to 999.
                        mBpmList.add((60 / (float) timeDiffMs * 1000));
                        // Dropping the oldest readings keeps the average over at most the last
                        // three gaps, e.g. readings 118, 122 and 120 give 120.
                        while (mBpmList.size() > 3) {
                            mBpmList.remove(0);
                        }
                        float fSum = 0.0f;
                        for (int i = 0; i < mBpmList.size(); i++) {
                            fSum += mBpmList.get(i);
                        }
                        // The mean is truncated to an int and clamped to 1..999, so tapped tempos
                        // are whole numbers even though typed ones may carry decimals.
                        int iAvg = (int) (fSum / mBpmList.size());
                        if (iAvg < 1) {
                            iAvg = 1;
                        } else if (iAvg > 999) {
                            iAvg = 999;
                        }
                        mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%d", iAvg));
                        // The tempo is applied on every tap, without waiting for the set button.
                        mActivity.setBpm(iAvg);
                    }
                    // Every press updates the reference time, including the first; nothing in this
                    // class resets it, so a tap after a long pause yields a very low reading, e.g.
                    // a 10 s gap gives 6 BPM, which pulls the average down until it leaves the
                    // three-entry window.
                    mNanoTimeLast = nanoTimeTmp;
                }
                return false;
            }
        });
        // Mirrors the touch path for screen reader users, whose double tap arrives as a click; it
        // does nothing when touch exploration is off, so a tap is not counted twice.
        mBtnTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity == null) {
                    return;
                }
                AccessibilityManager accessibilityManager = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                //スクリーンリーダー使用時は単なるクリックで処理
                if (accessibilityManager == null || !accessibilityManager.isTouchExplorationEnabled()) {
                    return;
                }
                // Same arithmetic as the touch path; mBpmList and mNanoTimeLast are shared, so
                // both paths feed one running average.
                mPlayer.start();
                final long nanoTimeTmp = System.nanoTime();
                final long timeDiffMs = TimeUnit.MILLISECONDS.convert(nanoTimeTmp - mNanoTimeLast, TimeUnit.NANOSECONDS);
                if (mNanoTimeLast != 0) {
                    mBpmList.add((60 / (float) timeDiffMs * 1000));
                    while (mBpmList.size() > 3) {
                        mBpmList.remove(0);
                    }
                    float fSum = 0.0f;
                    for (int i = 0; i < mBpmList.size(); i++) {
                        fSum += mBpmList.get(i);
                    }
                    int iAvg = (int) (fSum / mBpmList.size());
                    if (iAvg < 1) {
                        iAvg = 1;
                    } else if (iAvg > 999) {
                        iAvg = 999;
                    }
                    mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%d", iAvg));
                    mActivity.setBpm(iAvg);
                }
                mNanoTimeLast = nanoTimeTmp;
            }
        });

        //現在のテンポを反映
        float fBpm = GlobalManager.sBpm;
        // Picks the number of decimals by testing scaled remainders from finest to coarsest, e.g.
        // 120.5 gives 120500 % 10 = 0, 12050 % 10 = 0 and 1205 % 10 = 5, so it prints "120.5"; 120
        // falls through to the integer format. Three decimals is also the most validate allows for
        // typed values.
        if ((fBpm * 1000) % 10 != 0) {
            mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%.3f", fBpm));
        } else if ((fBpm * 100) % 10 != 0) {
            mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%.2f", fBpm));
        } else if ((fBpm * 10) % 10 != 0) {
            mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%.1f", fBpm));
        } else {
            mTextViewBPMInKeypad.setText(String.format(Locale.getDefault(), "%d", (int) fBpm));
        }

        //各ボタンのマージンと背景をボタンの大きさに合わせて設定
        mBtn1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the body run once, after the first layout pass
                // when the button has a real size. The height is scaled against 96 px, so a 192 px
                // button gets coefficient 2 and, at density 3, a bottom margin of 3 × 8 × 2 = 48
                // px.
                mBtn1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //ボタンの大きさを補正するための係数
                final float coefficient = (mBtn1.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn1.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                //枠線と背景色を改めてセット
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                // A radius of half the width rounds the ends fully, giving a circle for a square
                // button or a pill for a wider one.
                gradientDrawable.setCornerRadius(mBtn1.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn1.setBackground(gradientDrawable);
            }
        });
        // Buttons 2 through 0 repeat the same one-shot margin and round styling, each from its own
        // height and width.
        mBtn2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn2.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn2.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn2.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn2.setBackground(gradientDrawable);
            }
        });
        mBtn3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn3.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn3.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn3.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn3.setBackground(gradientDrawable);
            }
        });
        mBtn4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn4.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn4.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn4.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn4.setBackground(gradientDrawable);
            }
        });
        mBtn5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn5.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn5.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn5.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn5.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn5.setBackground(gradientDrawable);
            }
        });
        mBtn6.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn6.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn6.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn6.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn6.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn6.setBackground(gradientDrawable);
            }
        });
        mBtn7.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn7.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn7.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn7.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn7.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn7.setBackground(gradientDrawable);
            }
        });
        mBtn8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn8.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn8.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn8.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn8.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn8.setBackground(gradientDrawable);
            }
        });
        mBtn9.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn9.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn9.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn9.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn9.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn9.setBackground(gradientDrawable);
            }
        });
        mBtn0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtn0.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtn0.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn0.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtn0.setBackground(gradientDrawable);
            }
        });
        mBtnDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtnClear.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtnDot.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(mBtn0.getWidth() / 2f);
                gradientDrawable.setColor(Color.WHITE);
                mBtnDot.setBackground(gradientDrawable);
            }
        });
        mBtnClear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnClear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtnClear.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtnClear.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                // Clear, tap, repeat and program use a radius of 18 scaled by the coefficient,
                // e.g. 18 × 2 = 36 px for a 192 px tall button, giving rounded rectangles instead
                // of circles.
                gradientDrawable.setCornerRadius(18 * coefficient);
                gradientDrawable.setColor(Color.WHITE);
                mBtnClear.setBackground(gradientDrawable);
            }
        });
        mBtnTap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnTap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtnTap.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtnTap.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(18 * coefficient);
                gradientDrawable.setColor(Color.WHITE);
                mBtnTap.setBackground(gradientDrawable);
            }
        });
        mBtnRepeat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnRepeat.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtnRepeat.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtnRepeat.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(18 * coefficient);
                gradientDrawable.setColor(Color.WHITE);
                mBtnRepeat.setBackground(gradientDrawable);
                // Repeat is disabled and dimmed for beat patterns numbered 100 or higher; the
                // check runs only at first layout, so a change to sBeatPattern while the keypad is
                // open is not reflected.
                if (GlobalManager.sBeatPattern >= 100) {
                    mBtnRepeat.setEnabled(false);
                    mBtnRepeat.setAlpha(0.5f);
                } else {
                    mBtnRepeat.setEnabled(true);
                    mBtnRepeat.setAlpha(1f);
                }
            }
        });
        mBtnProgram.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnProgram.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final float coefficient = (mBtnProgram.getHeight() / 96f);
                ((ConstraintLayout.LayoutParams) mBtnProgram.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 8 * coefficient);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(18 * coefficient);
                gradientDrawable.setColor(Color.WHITE);
                mBtnProgram.setBackground(gradientDrawable);
            }
        });

        //各ボタンの文字サイズをmBtnSetの文字サイズに合わせる
        mBtnSet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnSet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The set button scales against its width over 640 px instead of its height, e.g.
                // a 960 px wide button gives 1.5 and a bottom margin of density × 16 × 1.5.
                final float coefficient = (mBtnSet.getWidth() / 640f);
                ((ConstraintLayout.LayoutParams) mBtnSet.getLayoutParams()).bottomMargin = (int) (mActivity.getDensity() * 16 * coefficient);
                // Padding is 12% of the height on every side, e.g. 12 px for a 100 px tall button,
                // leaving room for the auto-sized text.
                final int padding = Math.round(mBtnSet.getHeight() * 0.12f);
                mBtnSet.setPadding(padding, padding, padding, padding);
                // Lets the text size fit the button anywhere from 1 to 1000 dp, in 1 dp steps.
                mBtnSet.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);

                //角丸の四角形デザインと背景色を改めてセット
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(18 * coefficient);
                gradientDrawable.setColor(Color.WHITE);
                mBtnSet.setBackground(gradientDrawable);

                // The other keys cap their auto-size at a multiple of the set button's current
                // text size in pixels, e.g. 40 px gives a 56 px ceiling for the digit, dot and
                // clear keys, 48 px for tap and 40 px for repeat and program, so their text stays
                // in proportion.
                mBtn1.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn2.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn3.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn4.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn5.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn6.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn7.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn8.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn9.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtn0.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtnDot.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtnClear.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.4), 1, TypedValue.COMPLEX_UNIT_PX);

                mBtnTap.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize() * 1.2), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtnRepeat.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize()), 1, TypedValue.COMPLEX_UNIT_PX);
                mBtnProgram.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (mBtnSet.getTextSize()), 1, TypedValue.COMPLEX_UNIT_PX);
            }
        });

        //設定ボタン
        mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shown text is parsed as a float: "12." parses to 12, a Clear result of "0"
                // stops at the check below, and a lone "." throws NumberFormatException, which the
                // catch prints while the keypad stays open.
                try {
                    //1未満の値の場合には処理しない
                    if (Float.parseFloat(mTextViewBPMInKeypad.getText().toString()) < 1)
                        return;

                    //変更したテンポを保存
                    if (mActivity != null) {
                        // Sending the parsed float keeps decimal tempos typed on the keypad.
                        mActivity.setBpm(Float.parseFloat(mTextViewBPMInKeypad.getText().toString()));
                    }
                    //フラグメントを閉じる
                    closeFragment();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Colors are applied after the lookups above because updateColor uses the keypad
        // container, the close image and the BPM text.
        updateColor();
        // A focus event on the 1 key lets accessibility services announce the keypad starting
        // there.
        mBtn1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; keys 1 to 9 share one branch, while zero, dot and clear have
        // their own because their rules differ.
        if (view.getId() == R.id.btnClose) {

            //フラグメントを閉じる
            closeFragment();
        } else if (view.getId() == R.id.btn1 || view.getId() == R.id.btn2 || view.getId() == R.id.btn3 || view.getId() == R.id.btn4 || view.getId() == R.id.btn5 || view.getId() == R.id.btn6 || view.getId() == R.id.btn7 || view.getId() == R.id.btn8 || view.getId() == R.id.btn9) {
            //変更可能な桁数を超えないように制御
            //TextViewに入っている現在のテンポ数値を抽出
            String strBpm = mTextViewBPMInKeypad.getText().toString();
            //デフォルトで０のため、入力された数値に余計なものが入らないように０を除去するわけである
            if (strBpm.equals("0")) {
                // A "0" shown after Clear is treated as empty, so the digit below becomes the
                // whole value whether it appends or replaces.
                strBpm = "";
            }

            //クリックされたボタンの数値をTextViewに反映
            if (view.getId() == R.id.btn1) {
                // When not editing, the shown value is the existing tempo, so the first digit
                // replaces it: with 120 shown, pressing 9 gives "9", then 5 gives "95".
                if (mEditing) {
                    strBpm += "1";
                } else {
                    strBpm = "1";
                }
            } else if (view.getId() == R.id.btn2) {
                if (mEditing) {
                    strBpm += "2";
                } else {
                    strBpm = "2";
                }
            } else if (view.getId() == R.id.btn3) {
                if (mEditing) {
                    strBpm += "3";
                } else {
                    strBpm = "3";
                }
            } else if (view.getId() == R.id.btn4) {
                if (mEditing) {
                    strBpm += "4";
                } else {
                    strBpm = "4";
                }
            } else if (view.getId() == R.id.btn5) {
                if (mEditing) {
                    strBpm += "5";
                } else {
                    strBpm = "5";
                }
            } else if (view.getId() == R.id.btn6) {
                if (mEditing) {
                    strBpm += "6";
                } else {
                    strBpm = "6";
                }
            } else if (view.getId() == R.id.btn7) {
                if (mEditing) {
                    strBpm += "7";
                } else {
                    strBpm = "7";
                }
            } else if (view.getId() == R.id.btn8) {
                if (mEditing) {
                    strBpm += "8";
                } else {
                    strBpm = "8";
                }
            } else if (view.getId() == R.id.btn9) {
                if (mEditing) {
                    strBpm += "9";
                } else {
                    strBpm = "9";
                }
            }

            //小数点以下の制限にかからないかチェック
            if (validate(strBpm)) {
                mTextViewBPMInKeypad.setText(strBpm);

                if (mActivity != null) {
                    // Passes the new text and the pressed key to the activity, which decides
                    // whether to announce it.
                    mActivity.sendAccessibilityEventIfNeeded(strBpm, view);
                }

                mEditing = true;
            }
        } else if (view.getId() == R.id.btn0) {
            // Zero does nothing until editing has begun, so it can neither replace the shown tempo
            // nor start a number with a leading zero; while editing it appends, e.g. "12" becomes
            // "120".
            if (mEditing) {
                String strTmp = mTextViewBPMInKeypad.getText().toString() + "0";
                if (validate(strTmp)) {
                    mTextViewBPMInKeypad.setText(strTmp);

                    if (mActivity != null) {
                        mActivity.sendAccessibilityEventIfNeeded(strTmp, view);
                    }
                }
            }
        } else if (view.getId() == R.id.btnDot) {
            //TextViewに現在入力されている数値を抜き出す
            String strBpm = mTextViewBPMInKeypad.getText().toString();
            // The dot appends to whatever is shown even when not editing, e.g. "120" becomes
            // "120." and later digits extend it; text that already contains a dot is left alone.
            if (!strBpm.contains(".")) {
                //まだドットが含まれていない

                strBpm += ".";
                //小数点以下の制限にかからないかチェック
                if (validate(strBpm)) {
                    //TextViewにセット
                    mTextViewBPMInKeypad.setText(strBpm);

                    if (mActivity != null) {
                        mActivity.sendAccessibilityEventIfNeeded(strBpm, view);
                    }
                    //入力中状態をセット
                    mEditing = true;
                }
            }
        } else if (view.getId() == R.id.btnClear) {
            //数値初期化
            mTextViewBPMInKeypad.setText("0");
            if (mActivity != null) {
                mActivity.sendAccessibilityEventIfNeeded("0", view);
            }
            // Resetting editing makes the next digit replace the "0" rather than append to it.
            mEditing = false;
        } else if (view.getId() == R.id.btnRepeat) {
            //フラグメントを閉じる
            closeFragment();

            //反復フラグメントを開く
            if (mActivity != null) {
                // closeFragment's commit runs later rather than immediately, so mActivity is
                // normally still set here and the next screen can open.
                mActivity.openRepeatFragment();
            }
        } else if (view.getId() == R.id.btnProgram) {
            //フラグメントを閉じる
            closeFragment();

            //プログラムフラグメントを開く
            if (mActivity != null) {
                mActivity.openProgramFragment(false);
            }
        }
    }

    //入力された数値が適切かを検証する
    private boolean validate(final String strBpm) {
        //小数点以下の制限にかからないかチェック
        if (strBpm.contains(".")) {
            // Splits at the first dot; anything after it, including any further dot, counts as the
            // decimal part, though the dot key only adds a dot when none is present.
            final String strIntegerPart = strBpm.substring(0, strBpm.indexOf("."));
            final String strDecimalPart = strBpm.substring(strBpm.indexOf(".") + 1);
            // With a dot, each integer length caps the decimals so the total stays at four digits
            // or fewer: 1 integer digit allows up to 3 decimals, 2 allow 2 and 3 allow 1, e.g.
            // "12.34" passes and "120.25" fails; an empty integer part, as in ".5", reaches the
            // next branch and passes.
            if (strIntegerPart.length() == 1 && strDecimalPart.length() > 3) {
                //整数部分が1桁の場合小数部分は3桁まで入力可能
                return false;
            } else if (strIntegerPart.length() == 2 && strDecimalPart.length() > 2) {
                //整数部分が2桁の場合小数部分は2桁まで入力可能
                return false;
            } else if (strIntegerPart.length() == 3 && strDecimalPart.length() > 1) {
                //整数部分が3桁の場合小数部分は1桁まで入力可能
                return false;
            } else if (strIntegerPart.length() <= 3) {
                //それ以外は制限なし
                return true;
            }
        } else {
            // Without a dot, at most three digits are allowed, e.g. "999" passes and "1000" fails;
            // dotted values whose integer part has four or more digits also reach the false below.
            if (strBpm.length() <= 3) {
                //整数部のみの場合、3桁まで入力可能
                return true;
            }
        }
        return false;
    }

    //フラグメントを閉じる
    public void closeFragment() {
        // Returns early after detach, when there is no activity to run the transaction on.
        if (mActivity == null) {
            return;
        }

        //フラグメントを閉じる
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state, where commit would throw; the removal plays the slide-out animation.
        fragmentTransaction.remove(KeypadFragment.this).commitAllowingStateLoss();

        //ステータスバーの文字色をそれぞれの色パターンに合わせる
        ColorPattern colorPattern;
        // Pattern 14 picks a seasonal palette: each season entry whose start date is not after now
        // overwrites the choice, so the last such entry in list order wins, and index 0 is used
        // when none has started.
        if (GlobalManager.sColorPattern == 14) {
            //季節に合わせてカラーパターンを変更する場合
            Date currentDate = new Date();
            int iSeasonColorPatternNum = 0;
            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData seasonDateData = GlobalManager.sSeasonDateDatas.get(i);
                if (currentDate.compareTo(seasonDateData.dateFrom) >= 0) {
                    iSeasonColorPatternNum = seasonDateData.seasonColorPattern;
                }
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(iSeasonColorPatternNum).colorPattern;
        } else {
            //季節に合わせてカラーパターンを変更しない場合
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
        }
        // Dark-text patterns request the light status bar flag so the status bar icons are drawn
        // dark; both branches keep the fullscreen and stable layout flags so the content does not
        // shift.
        if (colorPattern.darkText) {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        //全ての画面要素の読み上げを有効にする
        mActivity.setImportantForAccessibility(true);
    }

    /**
     * Colors the keypad container, close icon and BPM text from the theme, then applies the shared
     * keypad styling.
     */
    private void updateColor() {
        // The keypad's colors come from the auxiliary theme palette, wrapped in a ColorPattern
        // whose dark-text flag is the inverse of the palette's dark flag; the other constructor
        // arguments are zero.
        ThemePalette palette = ThemePalette.auxiliary(mActivity);
        ColorPattern colorPattern = new ColorPattern(palette.background, !palette.dark, 0, 0, 0);

        GradientDrawable gradientDrawable = new GradientDrawable();
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top corners are rounded, by 4 dp, e.g. 8 px at density
        // 2.
        final float[] cornerRadii = new float[8];
        cornerRadii[0] = 4 * mActivity.getDensity();
        cornerRadii[1] = 4 * mActivity.getDensity();
        cornerRadii[2] = 4 * mActivity.getDensity();
        cornerRadii[3] = 4 * mActivity.getDensity();
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = 0;
        cornerRadii[7] = 0;
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(colorPattern.backgroundColor);
        mConstraintKeypad.setBackground(gradientDrawable);

        // Dark text on a light background uses the dark close icon and near-black BPM text;
        // otherwise the light icon and white text are used.
        if (colorPattern.darkText) {
            mImgBtnClose.setImageResource(R.drawable.close_50b);
            mTextViewBPMInKeypad.setTextColor(Color.parseColor("#1C1C1C"));
        } else {
            mImgBtnClose.setImageResource(R.drawable.close_50);
            mTextViewBPMInKeypad.setTextColor(Color.WHITE);
        }
        // Styling runs now and once more just before the next draw; OneShotPreDrawListener removes
        // itself after that run, so later draws are not restyled.
        ThemeStyler.keypad(mConstraintKeypad);
        OneShotPreDrawListener.add(mConstraintKeypad, () -> ThemeStyler.keypad(mConstraintKeypad));
    }
}
