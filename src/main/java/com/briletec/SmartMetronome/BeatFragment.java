/*
 * Drives a settings panel where the user picks a time signature, a drum pattern or a subdivision
 * for the metronome, toggles an extra accent and closes the panel with an OK button. Each choice
 * is pushed to MainActivity through its setters, and the current choices are read back from the
 * static fields of GlobalManager, so the panel shares that state with the rest of the app instead
 * of keeping its own. onActivityCreated finds the views, builds the button lists, restores the
 * saved selection and applies theme colours. onClick then routes each tap to selectBeatBtn or
 * selectDivideBtnWithIndex, which repaint the buttons and forward the choice. Picking the custom
 * drum pattern stacks a CustomDrumFragment on top, and closeFragment removes this panel and
 * restores the status-bar style.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Acts as the click listener for the time-signature, drum and subdivision buttons itself; the
 * accent toggle and the OK button get their own anonymous listeners.
 */
public class BeatFragment extends Fragment implements View.OnClickListener {
    private MainActivity mActivity;
    /**
     * Plays a short sound on each selection. It is created in onActivityCreated and released in
     * onDetach. It can be null because MediaPlayer.create returns null when it fails, which is why
     * every start is null-checked.
     */
    private MediaPlayer mPlayer;

    private RelativeLayout mRelativeBeat;
    private ConstraintLayout mConstraintBeat;

    private ImageButton mImgBtn1_4, mImgBtn2_4, mImgBtn3_4, mImgBtn4_4, mImgBtn5_4, mImgBtn6_4;
    private ImageButton mImgBtn3_8, mImgBtn5_8, mImgBtn6_8, mImgBtn7_8, mImgBtn9_8, mImgBtn12_8;
    private ImageButton mImgBtnNote16;
    private ImageButton mImgBtnNote4, mImgBtnNote8, mImgBtnNote3;
    private ImageButton mImgBtnNote45, mImgBtnNote3_1, mImgBtnNote16_1;
    private ImageButton mImgBtnNote5_1, mImgBtnNote5_2;
    private ImageButton mImgBtnNote7_1, mImgBtnNote7_2, mImgBtnNote7_3;
    /**
     * Holds one row per time-signature id from 0 to 11, in the same order as mImgBtns, and each
     * row lists the subdivision buttons shown for that signature. The same button objects appear
     * in several rows, so rows 0 to 5 all hold the four plain note buttons.
     */
    private ArrayList<ArrayList<ImageButton>> mImgBtnDivides;
    /**
     * Holds the twelve time-signature buttons; a button's position here is the beat pattern id it
     * selects, 0 to 5 for the x/4 buttons and 6 to 11 for the x/8 buttons.
     */
    private ArrayList<ImageButton> mImgBtns;
    private ImageButton mImgBtnAddAccent;
    private TextView mTextViewAddAccent;
    private AppCompatButton mBtnOk;
    /**
     * Holds the twelve drum-pattern buttons; position i selects beat pattern 100 + i, so the last
     * (custom) button gives 111.
     */
    private ArrayList<AppCompatButton> mBtnDrums;
    private AppCompatButton mBtn2beat_1, mBtn2beat_2;
    private AppCompatButton mBtn8beat_1, mBtn8beat_2, mBtn16beat_1, mBtn16beat_2;
    private AppCompatButton mBtnSwing, mBtnWaltz, mBtnShuffle, mBtnBossa, mBtnLatin, mBtnCustom;

    private CustomDrumFragment mCustomDrumFragment;

    /**
     * Maps a time-signature id (row) and the position of a subdivision button in the matching
     * mImgBtnDivides row (column) to the divide id sent to MainActivity.setDividePattern. Each row
     * must have the same length as its mImgBtnDivides row, because both are indexed with the same
     * column; row 7, for example, has two entries to match the two buttons listed for id 7.
     */
    private final int[][] mDivideListPattern = {
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {4, 2, 3},
            {7, 8},
            {4, 2, 3},
            {9, 10, 11},
            {4, 2, 3},
            {4, 2, 3}
    };

    /**
     * Lets other code hand in a CustomDrumFragment; openCustomDrumFragment overwrites this
     * reference with a new instance.
     */
    void setCustomDrumFragment(CustomDrumFragment fragment) {
        mCustomDrumFragment = fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity)context;
        }
        // Registers the panel with the host so the activity can reach it later.
        mActivity.setBeatFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes the null checks in onClick, selectBeatBtn,
        // selectDivideBtnWithIndex and closeFragment skip activity calls that arrive after
        // detaching.
        mActivity = null;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_beat, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each control is looked up with mActivity.findViewById, which searches the whole activity
        // window rather than only this fragment's root, so these ids must be unique there.
        mRelativeBeat = mActivity.findViewById(R.id.relativeBeat);
        mConstraintBeat = mActivity.findViewById(R.id.constraintBeat);

        mImgBtn1_4 = mActivity.findViewById(R.id.imgBtn1_4);
        mImgBtn2_4 = mActivity.findViewById(R.id.imgBtn2_4);
        mImgBtn3_4 = mActivity.findViewById(R.id.imgBtn3_4);
        mImgBtn4_4 = mActivity.findViewById(R.id.imgBtn4_4);
        mImgBtn5_4 = mActivity.findViewById(R.id.imgBtn5_4);
        mImgBtn6_4 = mActivity.findViewById(R.id.imgBtn6_4);

        mImgBtn3_8 = mActivity.findViewById(R.id.imgBtn3_8);
        mImgBtn5_8 = mActivity.findViewById(R.id.imgBtn5_8);
        mImgBtn6_8 = mActivity.findViewById(R.id.imgBtn6_8);
        mImgBtn7_8 = mActivity.findViewById(R.id.imgBtn7_8);
        mImgBtn9_8 = mActivity.findViewById(R.id.imgBtn9_8);
        mImgBtn12_8 = mActivity.findViewById(R.id.imgBtn12_8);

        mImgBtnNote4 = mActivity.findViewById(R.id.imgBtnNote4);
        mImgBtnNote8 = mActivity.findViewById(R.id.imgBtnNote8);
        mImgBtnNote3 = mActivity.findViewById(R.id.imgBtnNote3);
        mImgBtnNote16 = mActivity.findViewById(R.id.imgBtnNote16);
        mImgBtnNote45 = mActivity.findViewById(R.id.imgBtnNote45);
        mImgBtnNote3_1 = mActivity.findViewById(R.id.imgBtnNote3_1);
        mImgBtnNote16_1 = mActivity.findViewById(R.id.imgBtnNote16_1);
        mImgBtnNote5_1 = mActivity.findViewById(R.id.imgBtnNote5_1);
        mImgBtnNote5_2 = mActivity.findViewById(R.id.imgBtnNote5_2);
        mImgBtnNote7_1 = mActivity.findViewById(R.id.imgBtnNote7_1);
        mImgBtnNote7_2 = mActivity.findViewById(R.id.imgBtnNote7_2);
        mImgBtnNote7_3 = mActivity.findViewById(R.id.imgBtnNote7_3);
        mImgBtnAddAccent = mActivity.findViewById(R.id.imgBtnAddAccent);

        mTextViewAddAccent = mActivity.findViewById(R.id.textViewAddAccent);

        mBtn2beat_1 = mActivity.findViewById(R.id.btn2beat_1);
        mBtn2beat_2 = mActivity.findViewById(R.id.btn2beat_2);
        mBtn8beat_1 = mActivity.findViewById(R.id.btn8beat_1);
        mBtn8beat_2 = mActivity.findViewById(R.id.btn8beat_2);
        mBtn16beat_1 = mActivity.findViewById(R.id.btn16beat_1);
        mBtn16beat_2 = mActivity.findViewById(R.id.btn16beat_2);
        mBtnSwing = mActivity.findViewById(R.id.btnSwing);
        mBtnWaltz = mActivity.findViewById(R.id.btnWaltz);
        mBtnShuffle = mActivity.findViewById(R.id.btnShuffle);
        mBtnBossa = mActivity.findViewById(R.id.btnBossa);
        mBtnLatin = mActivity.findViewById(R.id.btnLatin);
        mBtnCustom = mActivity.findViewById(R.id.btnCustom);

        mBtnOk = mActivity.findViewById(R.id.btnOk);

        // 背景
        final View viewBeatBack = mActivity.findViewById(R.id.viewBeatBack);

        // The lists are built before selectBeatBtn and selectDivideBtnWithPattern run further
        // down, because both methods iterate over them.
        mImgBtns = new ArrayList<>();
        mImgBtns.add(mImgBtn1_4);
        mImgBtns.add(mImgBtn2_4);
        mImgBtns.add(mImgBtn3_4);
        mImgBtns.add(mImgBtn4_4);
        mImgBtns.add(mImgBtn5_4);
        mImgBtns.add(mImgBtn6_4);

        mImgBtns.add(mImgBtn3_8);
        mImgBtns.add(mImgBtn5_8);
        mImgBtns.add(mImgBtn6_8);
        mImgBtns.add(mImgBtn7_8);
        mImgBtns.add(mImgBtn9_8);
        mImgBtns.add(mImgBtn12_8);

        for (int i = 0; i < mImgBtns.size(); i++) {
            mImgBtns.get(i).setOnClickListener(this);
        }

        mBtnDrums = new ArrayList<>();
        mBtnDrums.add(mBtn2beat_1);
        mBtnDrums.add(mBtn2beat_2);
        mBtnDrums.add(mBtn8beat_1);
        mBtnDrums.add(mBtn8beat_2);
        mBtnDrums.add(mBtn16beat_1);
        mBtnDrums.add(mBtn16beat_2);
        mBtnDrums.add(mBtnSwing);
        mBtnDrums.add(mBtnWaltz);
        mBtnDrums.add(mBtnShuffle);
        mBtnDrums.add(mBtnBossa);
        mBtnDrums.add(mBtnLatin);
        mBtnDrums.add(mBtnCustom);

        for (int i = 0; i < mBtnDrums.size(); i++) {
            mBtnDrums.get(i).setOnClickListener(this);
        }

        // The row index is the beat pattern id, so the order of these twelve adds must match
        // mImgBtns and the rows of mDivideListPattern.
        mImgBtnDivides = new ArrayList<>();

        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote4, mImgBtnNote8, mImgBtnNote3, mImgBtnNote16)));

        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote45, mImgBtnNote3_1, mImgBtnNote16_1)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote5_1, mImgBtnNote5_2)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote45, mImgBtnNote3_1, mImgBtnNote16_1)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote7_1, mImgBtnNote7_2, mImgBtnNote7_3)));

        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote45, mImgBtnNote3_1, mImgBtnNote16_1)));
        mImgBtnDivides.add(new ArrayList<>(Arrays.asList(mImgBtnNote45, mImgBtnNote3_1, mImgBtnNote16_1)));

        // Each subdivision button is registered once even though it appears in several rows;
        // onClick works out which row applies from GlobalManager.sBeatPattern.
        mImgBtnNote4.setOnClickListener(this);
        mImgBtnNote8.setOnClickListener(this);
        mImgBtnNote3.setOnClickListener(this);
        mImgBtnNote16.setOnClickListener(this);
        mImgBtnNote45.setOnClickListener(this);
        mImgBtnNote3_1.setOnClickListener(this);
        mImgBtnNote16_1.setOnClickListener(this);
        mImgBtnNote5_1.setOnClickListener(this);
        mImgBtnNote5_2.setOnClickListener(this);
        mImgBtnNote7_1.setOnClickListener(this);
        mImgBtnNote7_2.setOnClickListener(this);
        mImgBtnNote7_3.setOnClickListener(this);

        // Restores the saved selection with chaining off, so reopening the panel does not reset
        // the subdivision. The divide pattern is then restored separately, and it falls back to
        // the row's first choice when the saved one is not offered.
        selectBeatBtn(GlobalManager.sBeatPattern, false);
        selectDivideBtnWithPattern(GlobalManager.sDividePattern);

        // The toggle writes through mActivity.setAddAccent and then re-reads
        // GlobalManager.sAddAccent, so the checkbox shows whatever value is stored after the call.
        // With no activity, a tap only re-syncs the checkbox.
        mImgBtnAddAccent.setSelected(GlobalManager.sAddAccent);
        mImgBtnAddAccent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.setAddAccent(!GlobalManager.sAddAccent);
                }
                mImgBtnAddAccent.setSelected(GlobalManager.sAddAccent);
            }
        });

        // Padding and text size depend on the measured button height, which is only known after
        // layout, so this listener removes itself on its first call and runs once. The padding is
        // a quarter of mBtn2beat_1's height and is applied to all twelve drum buttons: a height of
        // 120 px gives 30 px on every side. Auto-size then fits the text into the remaining space,
        // from 1 to 1000 dip in 1 dip steps.
        mBtn2beat_1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtn2beat_1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int padding = Math.round(mBtn2beat_1.getHeight() * 0.25f);
                mBtn2beat_1.setPadding(padding, padding, padding, padding);
                mBtn2beat_2.setPadding(padding, padding, padding, padding);
                mBtn8beat_1.setPadding(padding, padding, padding, padding);
                mBtn8beat_2.setPadding(padding, padding, padding, padding);
                mBtn16beat_1.setPadding(padding, padding, padding, padding);
                mBtn16beat_2.setPadding(padding, padding, padding, padding);
                mBtnSwing.setPadding(padding, padding, padding, padding);
                mBtnWaltz.setPadding(padding, padding, padding, padding);
                mBtnShuffle.setPadding(padding, padding, padding, padding);
                mBtnBossa.setPadding(padding, padding, padding, padding);
                mBtnLatin.setPadding(padding, padding, padding, padding);
                mBtnCustom.setPadding(padding, padding, padding, padding);
                mBtn2beat_1.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtn2beat_2.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtn8beat_1.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtn8beat_2.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtn16beat_1.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtn16beat_2.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnSwing.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnWaltz.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnShuffle.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnBossa.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnLatin.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                mBtnCustom.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
            }
        });

        // 閉じるボタン
        mBtnOk.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnOk.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Like the drum-button listener, this runs once after layout. The corner radius
                // scales with the width against a 640 px reference, and the padding is 22% of the
                // height: a 320 x 100 px button gets ratio 0.5, a corner radius of 18 px and 22 px
                // of padding. The border is one density unit wide, rounded to whole pixels.
                float ratio = mBtnOk.getWidth() / 640.0f;
                int padding = Math.round(mBtnOk.getHeight() * 0.22f);
                mBtnOk.setPadding(padding, padding, padding, padding);
                mBtnOk.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(Math.round(mActivity.getDensity()), Color.parseColor("#AAAAAA"));
                gd.setCornerRadius(36.f * ratio);
                gd.setColor(Color.WHITE);
                mBtnOk.setBackground(gd);
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping OK only removes the panel; each selection was already pushed to the
                // activity when its button was tapped.
                closeFragment();
            }
        });

        // 音をリロードする
        if (mPlayer != null) {
            // Any player left from an earlier run of this method is released before a new one is
            // created, so the fragment never holds two players.
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = MediaPlayer.create(mActivity, R.raw.closeview);

        // updateColor needs mConstraintBeat, mImgBtnAddAccent and mTextViewAddAccent, which are
        // looked up above.
        updateColor();

        // Moves screen-reader attention to the first time-signature button as soon as the panel
        // opens.
        mImgBtn1_4.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // Converts 16 dp to pixels and adds it below the top safe inset: at density 3 with a 72 px
        // inset, the top margin becomes 48 + 72 = 120 px.
        int topMarginPx = (int) (16 * mActivity.getDensity());
        ConstraintLayout.LayoutParams viewBeatBackLp =
                (ConstraintLayout.LayoutParams) viewBeatBack.getLayoutParams();
        viewBeatBackLp.topMargin = mActivity.getSafeInsetTop() + topMarginPx;
        // Lets the activity pad the panel against the bottom system inset.
        mActivity.applyBottomInset(mActivity.findViewById(R.id.constraintBeat));
    }

    @Override
    public void onClick(View v) {
        // A tap is matched against the time-signature list, the drum list and the current
        // subdivision row in turn. No button belongs to more than one of these groups, so at most
        // one branch acts on a tap.
        for (int i = 0; i < mImgBtns.size(); i++) {
            if (v.equals(mImgBtns.get(i))) {
                if (mPlayer != null) {
                    mPlayer.start();
                }
                selectBeatBtn(i, true);
                break;
            }
        }

        for (int i = 0; i < mBtnDrums.size(); i++) {
            if (v.equals(mBtnDrums.get(i))) {
                if (mPlayer != null) {
                    mPlayer.start();
                }
                // Drum ids start at 100, which keeps them apart from the time-signature ids 0 to
                // 11: the sixth drum button (index 5) gives 105.
                int pattern = i + 100;
                selectBeatBtn(pattern, true);
                if (mActivity != null) {
                    mActivity.finishRepeat();   // 小節ループを解除する
                }
                // Only the custom button (index 11, id 111) reaches this branch here. It opens the
                // editor on each tap, even when custom was already selected.
                if (pattern == 111 || pattern == 112) {
                    openCustomDrumFragment();
                }
                break;
            }
        }

        // Subdivision buttons only act for time signatures. Drum patterns have no row in
        // mImgBtnDivides, and an id of 100 or more would index past its twelve rows.
        if (GlobalManager.sBeatPattern < 100) {
            for (int i = 0; i < mImgBtnDivides.get(GlobalManager.sBeatPattern).size(); i++) {
                if (v.equals(mImgBtnDivides.get(GlobalManager.sBeatPattern).get(i))) {
                    if (mPlayer != null) {
                        mPlayer.start();
                    }
                    // Passes false as upToBeatPattern, whereas the calls chained from a signature
                    // change in selectBeatBtn pass true.
                    selectDivideBtnWithIndex(i, false);
                    break;
                }
            }
        }

    }

    /**
     * Applies a beat pattern id (0 to 11 for signatures, 100 to 112 for drums). It forwards the id
     * to the activity, repaints every signature and drum button so only the chosen one looks
     * selected, and shows or dims the subdivision buttons. When addChainBeats is true, it also
     * picks a fitting subdivision for the new signature.
     */
    private void selectBeatBtn(int btnId, boolean addChainBeats) {
        // 変更前のパターン
        int prevBeatPattern = GlobalManager.sBeatPattern;
        // Tapping the custom button yields 111, but if the current pattern is already 112 that id
        // is kept, so re-tapping custom does not switch between the two custom ids.
        if (prevBeatPattern == 112 && btnId == 111) {
            btnId = 112;
        }

        if (mActivity != null) {
            mActivity.setBeatPattern(btnId);
        }

        // The _w image marks the selected signature; every other button gets its normal image.
        mImgBtn1_4.setImageResource(btnId == 0 ? R.drawable.beat1_4_w: R.drawable.beat1_4);
        mImgBtn2_4.setImageResource(btnId == 1 ? R.drawable.beat2_4_w: R.drawable.beat2_4);
        mImgBtn3_4.setImageResource(btnId == 2 ? R.drawable.beat3_4_w: R.drawable.beat3_4);
        mImgBtn4_4.setImageResource(btnId == 3 ? R.drawable.beat4_4_w: R.drawable.beat4_4);
        mImgBtn5_4.setImageResource(btnId == 4 ? R.drawable.beat5_4_w: R.drawable.beat5_4);
        mImgBtn6_4.setImageResource(btnId == 5 ? R.drawable.beat6_4_w: R.drawable.beat6_4);

        mImgBtn3_8.setImageResource(btnId == 6 ? R.drawable.beat3_8_w : R.drawable.beat3_8);
        mImgBtn5_8.setImageResource(btnId == 7 ? R.drawable.beat5_8_w : R.drawable.beat5_8);
        mImgBtn6_8.setImageResource(btnId == 8 ? R.drawable.beat6_8_w : R.drawable.beat6_8);
        mImgBtn7_8.setImageResource(btnId == 9 ? R.drawable.beat7_8_w : R.drawable.beat7_8);
        mImgBtn9_8.setImageResource(btnId == 10 ? R.drawable.beat9_8_w : R.drawable.beat9_8);
        mImgBtn12_8.setImageResource(btnId == 11 ? R.drawable.beat12_8_w : R.drawable.beat12_8);

        // The colour matrix computes each output channel as scale times input plus offset, clamped
        // to 0 to 255. A white pixel becomes about (224, 125, 50) and a black pixel becomes white.
        // Clearing the foreground and the filter on the other buttons removes any highlight left
        // from the previous selection.
        for (int i = 0; i < mImgBtns.size(); i++) {
            ImageButton btn = mImgBtns.get(i);
            boolean isSelected = i == btnId;
            btn.setSelected(isSelected);
            btn.setForeground(null);
            if (isSelected) {
                ColorMatrix matrix = new ColorMatrix(
                        new float[]{
                                -0.18f, 0, 0, 0, 270,
                                0, -0.85f, 0, 0, 342,
                                0, 0, -1.36f, 0, 397,
                                0, 0, 0, 1, 0
                        });

                btn.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
                btn.clearColorFilter();
            }
        }

        // These backgrounds and the setSelected calls below must run before the loop that follows,
        // because that loop reads isSelected to choose and tint each drum button's final
        // background. Custom counts as selected for both 111 and 112.
        mBtn2beat_1.setBackgroundResource(btnId == 100 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtn2beat_2.setBackgroundResource(btnId == 101 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtn8beat_1.setBackgroundResource(btnId == 102 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtn8beat_2.setBackgroundResource(btnId == 103 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtn16beat_1.setBackgroundResource(btnId == 104 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtn16beat_2.setBackgroundResource(btnId == 105 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnSwing.setBackgroundResource(btnId == 106 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnWaltz.setBackgroundResource(btnId == 107 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnShuffle.setBackgroundResource(btnId == 108 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnBossa.setBackgroundResource(btnId == 109 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnLatin.setBackgroundResource(btnId == 110 ? R.drawable.beatbutton_w : R.drawable.beatbutton);
        mBtnCustom.setBackgroundResource((btnId == 111 || btnId == 112) ? R.drawable.beatbutton_w : R.drawable.beatbutton);

        mBtn2beat_1.setSelected(btnId == 100);
        mBtn2beat_2.setSelected(btnId == 101);
        mBtn8beat_1.setSelected(btnId == 102);
        mBtn8beat_2.setSelected(btnId == 103);
        mBtn16beat_1.setSelected(btnId == 104);
        mBtn16beat_2.setSelected(btnId == 105);
        mBtnSwing.setSelected(btnId == 106);
        mBtnWaltz.setSelected(btnId == 107);
        mBtnShuffle.setSelected(btnId == 108);
        mBtnBossa.setSelected(btnId == 109);
        mBtnLatin.setSelected(btnId == 110);
        mBtnCustom.setSelected(btnId == 111 || btnId == 112);

        // テーマ色の選択状態を前面のドラムボタンにも反映
        for (AppCompatButton db : mBtnDrums) {
            boolean sel = db.isSelected();
            int rid = sel ? R.drawable.beatbutton_w : R.drawable.beatbutton;
            // Each drawable is mutated before tinting, so the accent tint stays on this button's
            // copy and does not reach other users of the same resource; unselected buttons are
            // left untinted.
            Drawable d = ContextCompat.getDrawable(requireContext(), rid);
            if (d != null) {
                d = DrawableCompat.wrap(d.mutate());
                if (sel) DrawableCompat.setTint(d, ThemePalette.ACCENT);
                db.setBackground(d);
            }
            db.setTextColor(Color.WHITE);
        }

        // For a signature, all subdivision buttons are hidden first and then only btnId's row is
        // shown, because rows share buttons. For a drum pattern, the buttons keep their visibility
        // but are dimmed to 0.3. Their alpha is reset by selectDivideBtnWithIndex or
        // selectDivideBtnWithPattern once a signature is chosen again.
        if (btnId < 100) {
            mImgBtnNote4.setVisibility(View.INVISIBLE);
            mImgBtnNote8.setVisibility(View.INVISIBLE);
            mImgBtnNote3.setVisibility(View.INVISIBLE);
            mImgBtnNote16.setVisibility(View.INVISIBLE);
            mImgBtnNote45.setVisibility(View.INVISIBLE);
            mImgBtnNote3_1.setVisibility(View.INVISIBLE);
            mImgBtnNote16_1.setVisibility(View.INVISIBLE);
            mImgBtnNote5_1.setVisibility(View.INVISIBLE);
            mImgBtnNote5_2.setVisibility(View.INVISIBLE);
            mImgBtnNote7_1.setVisibility(View.INVISIBLE);
            mImgBtnNote7_2.setVisibility(View.INVISIBLE);
            mImgBtnNote7_3.setVisibility(View.INVISIBLE);

            for (int i = 0; i < mImgBtnDivides.get(btnId).size(); i++) {
                ImageButton btn = mImgBtnDivides.get(btnId).get(i);
                btn.setVisibility(View.VISIBLE);
            }
        } else {
            mImgBtnNote4.setAlpha(0.3f);
            mImgBtnNote8.setAlpha(0.3f);
            mImgBtnNote3.setAlpha(0.3f);
            mImgBtnNote16.setAlpha(0.3f);
            mImgBtnNote45.setAlpha(0.3f);
            mImgBtnNote3_1.setAlpha(0.3f);
            mImgBtnNote16_1.setAlpha(0.3f);
            mImgBtnNote5_1.setAlpha(0.3f);
            mImgBtnNote5_2.setAlpha(0.3f);
            mImgBtnNote7_1.setAlpha(0.3f);
            mImgBtnNote7_2.setAlpha(0.3f);
            mImgBtnNote7_3.setAlpha(0.3f);
        }

        // 切り替え時に選択の切り替えも
        if (addChainBeats && (prevBeatPattern > 5 || btnId > 5)) {
            // Chaining runs only for user taps, and only when the old or new id is above 5. Moving
            // from ids 0 to 5 to ids 6, 8, 10 or 11 picks column 1, moving between those four
            // keeps the current subdivision, and any other case picks column 0. For example, going
            // from id 3 to id 8 requests index 1, which sends mDivideListPattern[8][1] = 2 when
            // GlobalManager.sBeatPattern is 8. For a drum id, the index-0 call does nothing.
            if (prevBeatPattern <= 5 && (btnId == 6 || btnId == 8 || btnId == 10 || btnId == 11)) {
                // Chain8のパターンに変更する
                selectDivideBtnWithIndex(1, true);
            } else if ((prevBeatPattern == 6 || prevBeatPattern == 8 || prevBeatPattern == 10 || prevBeatPattern == 11) &&
                    (btnId == 6 || btnId == 8 || btnId == 10 || btnId == 11)) {
                // そのままでOK
            } else {
                selectDivideBtnWithIndex(0, true);
            }
        }
    }

    /**
     * Selects the subdivision at position index in the current signature's row; the signature is
     * read from GlobalManager.sBeatPattern rather than passed in. It sends the mapped divide id to
     * the activity and shows the chosen button at full opacity and the others at 0.4. It does
     * nothing without an activity or while a drum pattern is active. index must be below the row
     * length, so it can be at most 1 for id 7.
     */
    private void selectDivideBtnWithIndex(int index, boolean upToBeatPattern) {
        if (mActivity != null && GlobalManager.sBeatPattern < 100) {
            mActivity.setDividePattern(mDivideListPattern[GlobalManager.sBeatPattern][index], upToBeatPattern);
            for (int i = 0; i < mImgBtnDivides.get(GlobalManager.sBeatPattern).size(); i++) {
                ImageButton btn = mImgBtnDivides.get(GlobalManager.sBeatPattern).get(i);
                btn.setAlpha(index == i ? 1.0f : 0.4f);
            }
        }
    }

    /**
     * Restores a stored divide id by searching the current signature's row for it: the matching
     * button goes to full opacity and its id is re-sent to the activity, while the others are
     * dimmed to 0.4. If the id is not in the row, for example 7 while the signature is 3 (whose
     * row holds 0 to 3), column 0 is selected instead.
     */
    private void selectDivideBtnWithPattern(int divide) {

        if (GlobalManager.sBeatPattern >= 100) {
            return;
        }
        boolean bSelected = false;
        for (int i = 0; i < mImgBtnDivides.get(GlobalManager.sBeatPattern).size(); i++) {
            if (mDivideListPattern[GlobalManager.sBeatPattern][i] == divide) {
                mActivity.setDividePattern(divide, false);
                ImageButton btn = mImgBtnDivides.get(GlobalManager.sBeatPattern).get(i);
                btn.setAlpha(1.0f);
                bSelected = true;
            } else {
                ImageButton btn = mImgBtnDivides.get(GlobalManager.sBeatPattern).get(i);
                btn.setAlpha(0.4f);
            }
        }

        if (!bSelected) {
            mActivity.setDividePattern(mDivideListPattern[GlobalManager.sBeatPattern][0], false);
            ImageButton btn = mImgBtnDivides.get(GlobalManager.sBeatPattern).get(0);
            btn.setAlpha(1.0f);
        }
    }

    /**
     * Switches screen-reader visibility for the panel and all its controls at once: AUTO lets the
     * system decide, and NO hides them. Buttons shared by several subdivision rows are simply set
     * more than once.
     */
    public void setImportantForAccessibility(Boolean enabled) {
        if (enabled) {
            mRelativeBeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            for (int i = 0; i < mImgBtns.size(); i++) {
                mImgBtns.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }

            for (int i = 0; i < mImgBtnDivides.size(); i++) {
                ArrayList<ImageButton> imgBtns = mImgBtnDivides.get(i);
                for (int j = 0; j < imgBtns.size(); j++) {
                    imgBtns.get(j).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }

            mImgBtnAddAccent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

            for (int i = 0; i < mBtnDrums.size(); i++) {
                mBtnDrums.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }

            mBtnOk.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            mRelativeBeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            for (int i = 0; i < mImgBtns.size(); i++) {
                mImgBtns.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            for (int i = 0; i < mImgBtnDivides.size(); i++) {
                ArrayList<ImageButton> imgBtns = mImgBtnDivides.get(i);
                for (int j = 0; j < imgBtns.size(); j++) {
                    imgBtns.get(j).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            }

            mImgBtnAddAccent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            for (int i = 0; i < mBtnDrums.size(); i++) {
                mBtnDrums.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            mBtnOk.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Stacks a new CustomDrumFragment over the main container with add, so this panel stays
     * underneath. It then hides this panel's controls from accessibility services so that only the
     * editor is reachable.
     */
    public void openCustomDrumFragment() {
        // フラグメントのマネージャーを取得
        FragmentManager manager = mActivity.getSupportFragmentManager();

        // トランザクションの開始
        FragmentTransaction transaction = manager.beginTransaction();

        mCustomDrumFragment = new CustomDrumFragment();

        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);

        // commitAllowingStateLoss below does not throw if the activity state was already saved, at
        // the cost that this addition can be lost when that state is restored.
        transaction.add(R.id.relativeMain, mCustomDrumFragment);

        // コミット
        transaction.commitAllowingStateLoss();

        setImportantForAccessibility(false);
    }

    /**
     * Removes this panel, then restores the activity's system-bar style and accessibility. The
     * removal is only scheduled, so mActivity is still set for the rest of this method.
     */
    public void closeFragment() {
        if (mActivity == null) {
            return;
        }
        // フラグメントを削除する
        FragmentManager manager = mActivity.getSupportFragmentManager();

        // トランザクションの開始
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);

        transaction.remove(this).commitAllowingStateLoss();

        ColorPattern colorPattern;
        // Colour pattern 14 takes its colours from the season table. Every entry whose start date
        // is on or before today overwrites the index, so the last such entry in list order wins,
        // and if none has started the index stays 0. For example, with entries starting at A
        // (pattern 2) and then B (pattern 5), and today falling between A and B, the result is 2.
        if (GlobalManager.sColorPattern == 14) {
            Date today = new Date();
            int colorPatternIndex = 0;
            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData seasonDateData = GlobalManager.sSeasonDateDatas.get(i);
                if (today.compareTo(seasonDateData.dateFrom) >= 0) {
                    colorPatternIndex = seasonDateData.seasonColorPattern;
                }
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(colorPatternIndex).colorPattern;
        } else {
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
        }

        // Themes with dark text request dark status-bar icons through
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; both branches keep the layout drawing behind the system
        // bars.
        if (colorPattern.darkText) {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
        // Gives accessibility back to the activity's own views now that the panel is leaving.
        mActivity.setImportantForAccessibility(true);
    }

    /**
     * Paints the panel background from the auxiliary ThemePalette with 4 dp rounded corners, then
     * picks the dark or white checkbox and label colour depending on whether that palette is dark.
     * ThemeStyler.beat runs now and once more just before the next draw, because
     * OneShotPreDrawListener removes itself after a single call.
     */
    private void updateColor() {
        ThemePalette p = ThemePalette.auxiliary(mActivity);
        // Only the background colour and darkText of this ColorPattern are used below; darkText is
        // true when the palette is not dark.
        ColorPattern colorPattern = new ColorPattern(p.background, !p.dark, 0, 0, 0);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(mActivity.getDensity() * 4);
        bgDrawable.setColor(colorPattern.backgroundColor);
        mConstraintBeat.setBackground(bgDrawable);

        if (colorPattern.darkText) {
            mImgBtnAddAccent.setBackgroundResource(R.drawable.checkbox);
            mTextViewAddAccent.setTextColor(Color.parseColor("#1C1C1C"));
        } else {
            mImgBtnAddAccent.setBackgroundResource(R.drawable.checkbox_w);
            mTextViewAddAccent.setTextColor(Color.WHITE);
        }

        ThemeStyler.beat(mConstraintBeat);
        OneShotPreDrawListener.add(mConstraintBeat, () -> ThemeStyler.beat(mConstraintBeat));
    }


}
