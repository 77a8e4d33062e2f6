/*
 * Builds and runs the metronome's settings screen as a fragment laid over the main activity. It
 * binds the screen's views, styles them once their sizes are known, and turns taps into changes of
 * GlobalManager values, SaveData preferences, or calls on MainActivity. Sound buttons play a short
 * clip and set the sound pattern, and color buttons 1 to 14 set patterns 0 to 13 and close the
 * screen. The fifteenth button leads to pattern 14, which a rewarded ad grants through
 * loadRewardedAd and showAds. updateSoundSelection and updateColorSelection redraw the highlights
 * from the global pattern values after each change.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * クラス名 : SettingFragment.java <br>
 * 機能 : 設定ページの画面と機能を作成した。
 */

public class SettingFragment extends Fragment {
    /**
     * Ad unit ID passed to each RewardedAd.load call in loadRewardedAd.
     */
    final String kRewardedAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Holds a loaded rewarded ad ready to show, or null when none is ready. It is set in
     * onAdLoaded and cleared when loading fails, when the ad starts showing, or through
     * destroyRewardedAd, so isRewardedAdLoaded reads it directly.
     */
    private RewardedAd mRewardedAd;

    /**
     * The single sound-preview player alive at a time; previewSound releases the previous one
     * before creating the next, and stopPreview releases it.
     */
    private MediaPlayer mPlayer;
    /**
     * Bound to the main looper so the delayed stop runs on the UI thread, the same thread on which
     * previewSound touches mPlayer.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * Releases and clears the preview player. When mPlayer is already null it does nothing, so it
     * can run both directly and as a delayed callback.
     */
    private final Runnable stopPreview = () -> {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    };

    /**
     * Sound choice buttons; updateSoundSelection walks them in this order and pairs each with an
     * entry of its own pattern table.
     */
    private AppCompatButton mBtnSoundMet1;
    private AppCompatButton mBtnSoundMet2;
    private AppCompatButton mBtnSoundMet3;
    private AppCompatButton mBtnSoundMet4;
    private AppCompatButton mBtnSoundWood;
    private AppCompatButton mBtnSoundDigital1;
    private AppCompatButton mBtnSoundDigital2;
    private AppCompatButton mBtnSoundDrums;
    private AppCompatButton mBtnSoundTaiko;
    private AppCompatButton mBtnSoundVoice;

    private Button mBtnCloseInSetting;
    private Button mBtnInfoInSetting;
    /**
     * Color buttons 1 to 14 select color patterns 0 to 13, and the image button mBtnColor15 stands
     * for pattern 14.
     */
    private Button mBtnColor1, mBtnColor2, mBtnColor3, mBtnColor4, mBtnColor5, mBtnColor6, mBtnColor7, mBtnColor8,
            mBtnColor9, mBtnColor10, mBtnColor11, mBtnColor12, mBtnColor13, mBtnColor14;
    private ImageButton mBtnColor15;

    private SwitchCompat mSwitchBackground;
    private SwitchCompat mSwitchPracticeLog;

    private AppCompatButton mBtnPrivacy;
    private AppCompatButton mBtnReview;
    private AppCompatButton mBtnRequest;
    private AppCompatButton mBtnHideAds;
    private AppCompatButton mBtnRestoreHideAds;

    private TextView mTextViewSettingTitle;
    private TextView mTextViewVersion;
    private TextView mTextViewSoundCaptionInSetting;
    private TextView mTextViewColorCaptionInSetting;
    private TextView mTextViewBackgroundCaptionInSetting;

    /**
     * Host activity, set in onAttach and cleared in onDetach; listeners that can fire after
     * detaching check it for null.
     */
    private MainActivity mActivity;

    /**
     * Exposes the remove-ads button to code outside this fragment; onActivityCreated disables it
     * once the hideads preference is set.
     */
    public AppCompatButton getBtnHideAds() {
        return mBtnHideAds;
    }

    public AppCompatButton getBtnRestoreHideAds() {
        return mBtnRestoreHideAds;
    }

    /**
     * True only between a successful load and the moment the ad starts showing, because
     * onAdShowedFullScreenContent clears the field.
     */
    public boolean isRewardedAdLoaded() {
        return mRewardedAd != null;
    }

    /**
     * Drops the reference to any loaded ad, so showAds does nothing until loadRewardedAd succeeds
     * again.
     */
    public void destroyRewardedAd() {
        mRewardedAd = null;
    }

    /**
     * Keeps the host activity and registers this fragment with it through setSettingFragment, so
     * the activity can call back into it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        mActivity.setSettingFragment(this);
    }

    /**
     * Clears the activity reference so that handlers checking mActivity stop acting once the
     * fragment leaves the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Inflates the settings layout without attaching it; the fragment manager places the returned
     * view into its container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    /**
     * The season color dialog last opened from the fifteenth color button;
     * onAdDismissedFullScreenContent dismisses it once pattern 14 is active.
     */
    private SeasonColorSettingDialogFragment mDialog;

    // Binds the setting views and wires up their listeners.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the content draw under the status bar with stable insets. For this reason the title
        // area below gets the top inset added back as padding.
        mActivity.findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Views are looked up through the activity's window hierarchy rather than through this
        // fragment's own view.
        mBtnSoundMet1 = mActivity.findViewById(R.id.btnSoundMet1);
        mBtnSoundMet2 = mActivity.findViewById(R.id.btnSoundMet2);
        mBtnSoundMet3 = mActivity.findViewById(R.id.btnSoundMet3);
        mBtnSoundMet4 = mActivity.findViewById(R.id.btnSoundMet4);
        mBtnSoundWood = mActivity.findViewById(R.id.btnSoundWood);
        mBtnSoundDigital1 = mActivity.findViewById(R.id.btnSoundDigital1);
        mBtnSoundDigital2 = mActivity.findViewById(R.id.btnSoundDigital2);
        mBtnSoundDrums = mActivity.findViewById(R.id.btnSoundDrums);
        mBtnSoundTaiko = mActivity.findViewById(R.id.btnSoundTaiko);
        mBtnSoundVoice = mActivity.findViewById(R.id.btnSoundVoice);

        mBtnCloseInSetting = mActivity.findViewById(R.id.btnCloseInSetting);
        mBtnInfoInSetting = mActivity.findViewById(R.id.btnInfoInSetting);
        mBtnColor1 = mActivity.findViewById(R.id.btnColor1);
        mBtnColor2 = mActivity.findViewById(R.id.btnColor2);
        mBtnColor3 = mActivity.findViewById(R.id.btnColor3);
        mBtnColor4 = mActivity.findViewById(R.id.btnColor4);
        mBtnColor5 = mActivity.findViewById(R.id.btnColor5);
        mBtnColor6 = mActivity.findViewById(R.id.btnColor6);
        mBtnColor7 = mActivity.findViewById(R.id.btnColor7);
        mBtnColor8 = mActivity.findViewById(R.id.btnColor8);
        mBtnColor9 = mActivity.findViewById(R.id.btnColor9);
        mBtnColor10 = mActivity.findViewById(R.id.btnColor10);
        mBtnColor11 = mActivity.findViewById(R.id.btnColor11);
        mBtnColor12 = mActivity.findViewById(R.id.btnColor12);
        mBtnColor13 = mActivity.findViewById(R.id.btnColor13);
        mBtnColor14 = mActivity.findViewById(R.id.btnColor14);
        mBtnColor15 = mActivity.findViewById(R.id.btnColor15);

        TabLayout tabLayoutInSetting = mActivity.findViewById(R.id.tabLayoutInSetting);
        mSwitchBackground = mActivity.findViewById(R.id.switchBackground);
        mSwitchPracticeLog = mActivity.findViewById(R.id.switchPracticeLog);

        View textViewSettingTitleArea = mActivity.findViewById(R.id.textViewSettingTitleArea);
        mTextViewSettingTitle = mActivity.findViewById(R.id.textViewSettingTitle);
        mTextViewVersion = mActivity.findViewById(R.id.textViewVersion);
        mTextViewSoundCaptionInSetting = mActivity.findViewById(R.id.textViewSoundCaptionInSetting);
        mTextViewColorCaptionInSetting = mActivity.findViewById(R.id.textViewColorCaptionInSetting);
        mTextViewBackgroundCaptionInSetting = mActivity.findViewById(R.id.textViewBackgroundCaptionInSetting);

        mBtnPrivacy = mActivity.findViewById(R.id.btnPrivacy);
        mBtnReview = mActivity.findViewById(R.id.btnReview);
        mBtnRequest = mActivity.findViewById(R.id.btnRequest);
        mBtnHideAds = mActivity.findViewById(R.id.btnHideAds);
        mBtnRestoreHideAds = mActivity.findViewById(R.id.btnRestoreHideAds);

        // Outside the listed countries and time zones the privacy options button is hidden. Inside
        // them it is hidden when the hideads preference is true, and && binds tighter than ||, so
        // screenshot mode alone also hides it.
        if (isEEAUser()) {
            if (mActivity != null && mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false)
                    || GlobalManager.SCREENSHOT_MODE) {
                mBtnPrivacy.setVisibility(View.INVISIBLE);
            }
        } else {
            mBtnPrivacy.setVisibility(View.INVISIBLE);
        }


        // The version text comes from the package manager. If the lookup throws, the method
        // returns here and none of the styling, listeners or padding below are applied.
        String versionName;
        try {
            versionName = mActivity.getApplicationContext().getPackageManager().getPackageInfo(mActivity.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        mTextViewVersion.setText(String.format(Locale.getDefault(), "Ver. %s", versionName));

        // Each color button gets its background on the first layout pass, and the listener removes
        // itself first so this happens only once. applyColorButtonShadow's oval outline is drawn
        // from the view's laid-out width and height.
        mBtnColor1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor1.setBackground(colorButtonDrawable(Color.parseColor("#F0F0F0")));
                applyColorButtonShadow(mBtnColor1);
            }
        });

        mBtnColor2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor2.setBackground(colorButtonDrawable(Color.parseColor("#3D3D3D")));
                applyColorButtonShadow(mBtnColor2);
            }
        });

        mBtnColor3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor3.setBackground(colorButtonDrawable(Color.parseColor("#F04661")));
                applyColorButtonShadow(mBtnColor3);
            }
        });

        mBtnColor4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor4.setBackground(colorButtonDrawable(Color.parseColor("#A4BBD3")));
                applyColorButtonShadow(mBtnColor4);
            }
        });

        mBtnColor5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor5.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor5.setBackground(colorButtonDrawable(Color.parseColor("#FE9DC8")));
                applyColorButtonShadow(mBtnColor5);
            }
        });

        mBtnColor6.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor6.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor6.setBackground(colorButtonDrawable(Color.parseColor("#0076BC")));
                applyColorButtonShadow(mBtnColor6);
            }
        });

        mBtnColor7.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor7.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor7.setBackground(colorButtonDrawable(Color.parseColor("#66AAAA")));
                applyColorButtonShadow(mBtnColor7);
            }
        });

        mBtnColor8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor8.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor8.setBackground(colorButtonDrawable(Color.parseColor("#88B04B")));
                applyColorButtonShadow(mBtnColor8);
            }
        });

        mBtnColor9.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor9.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor9.setBackground(colorButtonDrawable(Color.parseColor("#F69632")));
                applyColorButtonShadow(mBtnColor9);
            }
        });

        mBtnColor10.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor10.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor10.setBackground(colorButtonDrawable(Color.parseColor("#8475B6")));
                applyColorButtonShadow(mBtnColor10);
            }
        });

        mBtnColor11.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor11.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor11.setBackground(colorButtonDrawable(Color.parseColor("#986F51")));
                applyColorButtonShadow(mBtnColor11);
            }
        });

        mBtnColor12.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor12.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor12.setBackground(colorButtonDrawable(Color.parseColor("#F9DF72")));
                applyColorButtonShadow(mBtnColor12);
            }
        });

        mBtnColor13.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor13.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor13.setBackground(colorButtonDrawable(Color.parseColor("#2DCCB3")));
                applyColorButtonShadow(mBtnColor13);
            }
        });

        mBtnColor14.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor14.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnColor14.setBackground(colorButtonDrawable(Color.parseColor("#A4A7A6")));
                applyColorButtonShadow(mBtnColor14);
            }
        });

        // The fifteenth button shows a bitmap instead of a flat color. Its RoundedBitmapDrawable
        // takes half the shorter side as its corner radius, which needs the laid-out size: a 120
        // by 120 px button gets radius 60, which makes the square bitmap a circle.
        mBtnColor15.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor15.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(mActivity, R.drawable.colorbutton)).getBitmap();
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                dr.setCornerRadius(colorButtonRadius(mBtnColor15));
                mBtnColor15.setImageDrawable(dr);
                // This is the same gloss gradient that colorButtonDrawable uses, set here as the
                // foreground because the image fills the button. updateColorSelection later
                // replaces this foreground with the check mark or with null.
                GradientDrawable rainbowGloss = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x6BFFFFFF, 0x0FFFFFFF, 0x29000000}
                );
                rainbowGloss.setShape(GradientDrawable.OVAL);
                mBtnColor15.setForeground(rainbowGloss);
                applyColorButtonShadow(mBtnColor15);
            }
        });

        // Styles the five icon buttons from the review button's measured size, so like the color
        // buttons it waits for the first layout.
        mBtnReview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnReview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Scales against a 320 px reference width: a 640 px wide review button gives rate
                // 2 and a 24 px corner radius.
                float rate = mBtnReview.getWidth() / 320f;
                // Padding is a fraction of each button's height: a 100 px tall privacy button gets
                // 21 px, and a 100 px tall review button gets 22 px on each side for the review,
                // request and both ads buttons.
                int btnPrivacyPadding = Math.round(mBtnPrivacy.getHeight() * 0.21f);
                int pad = Math.round(mBtnReview.getHeight() * 0.22f);

                // One drawable instance is shared by all five buttons, so a later change to it
                // shows on every one of them.
                GradientDrawable iconButtonDrawable = new GradientDrawable();
                iconButtonDrawable.setColor(Color.parseColor("#FEFFFE"));
                iconButtonDrawable.setCornerRadius(12 * rate);

                mBtnPrivacy.setBackground(iconButtonDrawable);
                mBtnReview.setBackground(iconButtonDrawable);
                mBtnRequest.setBackground(iconButtonDrawable);
                mBtnHideAds.setBackground(iconButtonDrawable);
                mBtnRestoreHideAds.setBackground(iconButtonDrawable);

                mBtnPrivacy.setPadding(btnPrivacyPadding, btnPrivacyPadding, btnPrivacyPadding, btnPrivacyPadding);
                mBtnReview.setPadding(pad, pad, pad, pad);
                mBtnRequest.setPadding(pad, pad, pad, pad);
                mBtnHideAds.setPadding(pad, pad, pad, pad);
                mBtnRestoreHideAds.setPadding(pad, pad, pad, pad);

                // The review button's text is auto-sized in 1 dp steps from 1 to 1000 dp to fill
                // its box.
                mBtnReview.setAutoSizeTextTypeUniformWithConfiguration(
                        1,
                        1000,
                        1, TypedValue.COMPLEX_UNIT_DIP);

                // The other buttons auto-size with the review button's current text size in pixels
                // as their maximum, so their text does not grow beyond that value.
                mBtnPrivacy.setAutoSizeTextTypeUniformWithConfiguration(
                        1,
                        (int) mBtnReview.getTextSize(),
                        1, TypedValue.COMPLEX_UNIT_PX);
                mBtnRequest.setAutoSizeTextTypeUniformWithConfiguration(
                        1,
                        (int) mBtnReview.getTextSize(),
                        1, TypedValue.COMPLEX_UNIT_PX);
                mBtnHideAds.setAutoSizeTextTypeUniformWithConfiguration(
                        1,
                        (int) mBtnReview.getTextSize(),
                        1, TypedValue.COMPLEX_UNIT_PX);
                mBtnRestoreHideAds.setAutoSizeTextTypeUniformWithConfiguration(
                        1,
                        (int) mBtnReview.getTextSize(),
                        1, TypedValue.COMPLEX_UNIT_PX);
            }
        });

        mBtnCloseInSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        mBtnInfoInSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreditFragment();
            }
        });

        // Each sound button previews its clip and passes its sound pattern number. These numbers
        // must stay equal, position for position, to the soundPatterns table in
        // updateSoundSelection, or the highlighted button will not match the chosen sound.
        mBtnSoundMet1.setOnClickListener(v -> previewSound(R.raw.click2, 0));
        mBtnSoundMet2.setOnClickListener(v -> previewSound(R.raw.real2, 1));
        mBtnSoundMet3.setOnClickListener(v -> previewSound(R.raw.nikko2, 5));
        mBtnSoundMet4.setOnClickListener(v -> previewSound(R.raw.wittner2, 6));
        mBtnSoundWood.setOnClickListener(v -> previewSound(R.raw.wood2, 2));
        mBtnSoundDigital1.setOnClickListener(v -> previewSound(R.raw.denshi2, 4));
        mBtnSoundDigital2.setOnClickListener(v -> previewSound(R.raw.boss2, 8));
        mBtnSoundDrums.setOnClickListener(v -> previewSound(R.raw.sb1, 3));
        mBtnSoundTaiko.setOnClickListener(v -> previewSound(R.raw.taiko2, 7));
        mBtnSoundVoice.setOnClickListener(v -> previewSound(R.raw.voice1, 9));

        // Color buttons 1 to 14 pass pattern numbers 0 to 13, matching the colorPatterns table in
        // updateColorSelection, and the screen closes right after.
        mBtnColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColorAndClose(0);
            }
        });

        mBtnColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(1);
            }
        });

        mBtnColor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(2);
            }
        });

        mBtnColor4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(3);
            }
        });

        mBtnColor5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(4);
            }
        });

        mBtnColor6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(5);
            }
        });

        mBtnColor7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(6);
            }
        });

        mBtnColor8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(7);
            }
        });

        mBtnColor9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(8);
            }
        });

        mBtnColor10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(9);
            }
        });

        mBtnColor11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(10);
            }
        });

        mBtnColor12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(11);
            }
        });
        mBtnColor13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(12);
            }
        });

        mBtnColor14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColorAndClose(13);
            }
        });

        // If pattern 14 is already active, a tap only refreshes both highlights and opens the
        // activity's color name dialog. Otherwise it opens the season color dialog.
        mBtnColor15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalManager.sColorPattern == 14) {
                    updateSoundSelection();
                    updateColorSelection();
                    if (mActivity != null) {
                        mActivity.showColorNameDialog();
                    }
                } else {
                    mDialog = new SeasonColorSettingDialogFragment();
                    // getFragmentManager can return null when the fragment is not attached, and in
                    // that case the dialog is not shown.
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        mDialog.show(fragmentManager, "span_setting_dialog");
                    }
                }
            }
        });

        // Tab 0 is the pendulum-top timing and tab 1 the pendulum-end timing. Each gets a custom
        // icon-and-label view that updateTimingTabs recolors.
        TabLayout.Tab pendulumTopTab = tabLayoutInSetting.getTabAt(0);
        TabLayout.Tab pendulumEndTab = tabLayoutInSetting.getTabAt(1);
        if (pendulumTopTab != null) {
            pendulumTopTab.setCustomView(createTimingTab(R.drawable.ic_timing_top, R.string.PendulumTop));
        }
        if (pendulumEndTab != null) {
            pendulumEndTab.setCustomView(createTimingTab(R.drawable.ic_timing_end, R.string.PendulumEnd));
        }
        tabLayoutInSetting.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any position other than 0 counts as end, and the choice is written to the
                // pendulumend preference at once.
                GlobalManager.sPendulumEnd = tab.getPosition() != 0;
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                        .putBoolean("pendulumend", GlobalManager.sPendulumEnd)
                        .apply();
                updateTimingTabs(tabLayoutInSetting);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTimingTabs(tabLayoutInSetting);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                updateTimingTabs(tabLayoutInSetting);
            }
        });
        // The listener is added before this selection, so selecting the stored tab can pass
        // through it and write the same value back. The explicit updateTimingTabs call colors the
        // tabs whichever callback, if any, fires.
        tabLayoutInSetting.selectTab(GlobalManager.sPendulumEnd ? pendulumEndTab : pendulumTopTab);
        updateTimingTabs(tabLayoutInSetting);

        // The stored state is set before the listener is attached, so restoring it does not
        // trigger a flush or a write.
        mSwitchPracticeLog.setChecked(PracticeLog.isEnabled(mActivity));
        mSwitchPracticeLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mActivity == null) return;
                // Pending log data is flushed through the activity before the enabled flag
                // changes.
                mActivity.flushPracticeLog();
                PracticeLog.setEnabled(mActivity, isChecked);
            }
        });

        // The sound highlight can be drawn now because it only swaps resources and colors. The
        // color highlight needs the backgrounds installed by the layout listeners.
        updateSoundSelection();

        // Registered after the background listeners on the color buttons, because colorButtonFace
        // finds no GradientDrawable until colorButtonDrawable has been set, and buttons without
        // one are skipped.
        mBtnColor14.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnColor14.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateColorSelection();
            }
        });

        // As with the practice log switch, the saved value is set before the listener, so
        // restoring it writes nothing.
        mSwitchBackground.setChecked(GlobalManager.sBackground);
        mSwitchBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalManager.sBackground = isChecked;
                if (mActivity != null) {
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putBoolean("background", GlobalManager.sBackground)
                            .apply();
                }
            }
        });

        // Asks the activity to reset its stored consent information and then to prepare ads again,
        // in that order.
        mBtnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity == null) return;
                mActivity.resetConsentInformation();
                mActivity.prepareAds();
            }
        });

        mBtnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.briletec.SmartMetronome");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        mBtnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. The
                // recipient and subject go in extras, and the subject carries the app version.
                String[] TO = new String[]{"support@metronome-app.example"};
                Intent intent = new Intent(Intent.ACTION_SENDTO);

                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, TO);

                // If the version lookup fails, the tap does nothing.
                String versionName;
                try {
                    versionName = mActivity.getApplicationContext().getPackageManager().getPackageInfo(mActivity.getApplicationContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, "Smart Metronome Ver." + versionName);
                intent.putExtra(Intent.EXTRA_TEXT, "");

                // Starts the mail app only if one resolves, since startActivity with no matching
                // activity throws.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // Rewarded ads load only for users without the hideads purchase and outside screenshot
        // mode. Otherwise mRewardedAd stays null and showAds does nothing.
        if (!mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false) && !GlobalManager.SCREENSHOT_MODE) {
            loadRewardedAd();
        }

        // Both purchase buttons are disabled once the hideads preference is true.
        mBtnHideAds.setEnabled(!mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false));
        mBtnHideAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only the positive button calls the activity's
                // buyHideAds, and Cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.RemoveAdsOption);
                builder.setMessage(R.string.RemoveAdsDescription);
                builder.setPositiveButton(R.string.Purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.buyHideAds();
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                AlertDialog alertDialog = builder.create();
                // Sets the dim behind the dialog to 0.4 when it shows, once its window exists.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (alertDialog.getWindow() != null) {
                            WindowManager.LayoutParams wlp = alertDialog.getWindow().getAttributes();
                            wlp.dimAmount = 0.4f;
                            alertDialog.getWindow().setAttributes(wlp);
                        }
                    }
                });
                alertDialog.show();
                // The dialog buttons are fetched only after show, which is why their all-caps
                // setting is changed here and not on the builder.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        mBtnRestoreHideAds.setEnabled(!mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false));
        mBtnRestoreHideAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same dialog steps as the remove-ads confirmation, with the positive
                // button calling restoreHideAds.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setTitle(R.string.Restore);
                builder.setMessage(R.string.RestorePurchaseDescription);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.restoreHideAds();
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (alertDialog.getWindow() != null) {
                            WindowManager.LayoutParams wlp = alertDialog.getWindow().getAttributes();
                            wlp.dimAmount = 0.4f;
                            alertDialog.getWindow().setAttributes(wlp);
                        }
                    }
                });
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        // Sends a focus accessibility event from the first sound button so screen readers start
        // there when the screen opens.
        mBtnSoundMet1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // Top padding is 8 dp plus the activity's safe top inset: at density 3 with a 72 px inset
        // this is 24 + 72 = 96 px. The left, right and bottom paddings are kept.
        int titleTopPadding = (int) (8f * mActivity.getDensity());
        textViewSettingTitleArea.setPadding(
                textViewSettingTitleArea.getPaddingLeft(),
                titleTopPadding + mActivity.getSafeInsetTop(),
                textViewSettingTitleArea.getPaddingRight(),
                textViewSettingTitleArea.getPaddingBottom());

        // Passes the settings content layout and 24 to the activity's bottom-inset helper.
        mActivity.applyBottomInset(
                mActivity.findViewById(R.id.linearSettingContent), 24);
    }

    /**
     * Plays a raw clip as a short preview and makes it the active sound. Any pending stop is
     * cancelled and the current player released first, so rapid taps never stack players. The
     * pattern is set even when MediaPlayer.create returns null and no sound plays. The new player
     * is released 200 ms later, which caps each preview at that length.
     */
    private void previewSound(int rawId, int soundPattern) {
        if (mActivity == null) return;
        previewHandler.removeCallbacks(stopPreview);
        stopPreview.run();
        mPlayer = MediaPlayer.create(mActivity, rawId);
        if (mPlayer != null) {
            mPlayer.start();
        }
        mActivity.setSoundPattern(soundPattern);
        updateSoundSelection();
        previewHandler.postDelayed(stopPreview, 200);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending stop and releases any preview player so that none is left playing or
        // waiting for release once the views are destroyed.
        previewHandler.removeCallbacks(stopPreview);
        stopPreview.run();
        super.onDestroyView();

        mBtnSoundMet1 = null;
    }


    /**
     * Shows the loaded rewarded ad if there is one. Earning the reward sets color pattern 14
     * through the activity, and the dismissal callback set up in loadRewardedAd then acts on it.
     */
    public void showAds() {
        if (mRewardedAd != null) {
            mRewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    mActivity.setColorPattern(14);
                }
            });
        }
    }

    /**
     * Requests one rewarded ad. On success the ad is stored with callbacks that clear it once it
     * shows and, after dismissal, handle a granted reward and request the next ad, so each
     * dismissal starts a new load.
     */
    public void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(mActivity, kRewardedAdUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // A rewarded ad object shows only once, so the reference is cleared as
                        // soon as it appears.
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // When pattern 14 is active after the ad closes, the season dialog is
                        // dismissed, the color highlight is redrawn and the color name dialog
                        // opens.
                        if (GlobalManager.sColorPattern == 14) {
                            mDialog.dismiss();
                            updateColorSelection();
                            mActivity.showColorNameDialog();
                        }
                        // Starts loading the next ad whether or not a reward was earned.
                        loadRewardedAd();
                    }
                });
            }
        });
    }

    /**
     * Switches every interactive view and caption of this screen between seen and hidden for
     * accessibility services. Buttons and switches go back to AUTO, while the captions are set to
     * YES so screen readers treat them as important. A view added to the screen must be listed in
     * both branches to hide and show with the rest.
     */
    public void setImportantForAccessibility(Boolean enabled) {
        if (enabled) {
            mBtnCloseInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnInfoInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundMet1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundMet2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundMet3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundMet4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundWood.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundDigital1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundDigital2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundDrums.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundTaiko.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSoundVoice.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor5.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor6.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor7.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor8.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor9.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor10.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor11.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor12.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor13.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor14.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnColor15.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mSwitchBackground.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnPrivacy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnReview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnRequest.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mSwitchPracticeLog.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnHideAds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnRestoreHideAds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewSettingTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewVersion.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewSoundCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewColorCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewBackgroundCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            mBtnCloseInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnInfoInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundMet1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundMet2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundMet3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundMet4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundWood.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundDigital1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundDigital2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundDrums.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundTaiko.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSoundVoice.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor5.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor6.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor7.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor8.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor9.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor10.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor11.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor12.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor13.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor14.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnColor15.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mSwitchBackground.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnPrivacy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnReview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnRequest.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mSwitchPracticeLog.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnHideAds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnRestoreHideAds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewSettingTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewVersion.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewSoundCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewColorCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewBackgroundCaptionInSetting.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Lets other classes read or replace the credit screen reference that openCreditFragment
     * creates.
     */
    public CreditFragment getCreditFragment() {
        return mCreditFragment;
    }

    public void setCreditFragment(CreditFragment creditFragment) {
        mCreditFragment = creditFragment;
    }

    private CreditFragment mCreditFragment;

    // When the user presses the credit button, display the CreditFragment over SettingFragment.
    public void openCreditFragment() {
        // commitAllowingStateLoss avoids the exception a plain commit throws after the activity
        // has saved its state, at the cost of that transaction not being saved. This screen's
        // views are then hidden from accessibility so screen readers skip them while the credit
        // screen is on top.
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mCreditFragment = new CreditFragment();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        transaction.add(R.id.relativeMain, mCreditFragment);
        transaction.commitAllowingStateLoss();
        setImportantForAccessibility(false);
    }

    // Removes the SettingFragment and gives accessibility back to the main screen.
    public void closeFragment() {
        // Returns without doing anything when the fragment is already detached.
        MainActivity activity = mActivity;
        if (activity == null) return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        // Removes this fragment with the same slide animations used to open the credit screen,
        // then restores the main screen's status bar look and accessibility.
        transaction.remove(this).commitAllowingStateLoss();
        mActivity.applyMainStatusBarAppearance();
        mActivity.setImportantForAccessibility(true);
    }

    /**
     * Half of the shorter side, so a 100 by 80 px view gives 40, the radius that gives the view
     * fully round ends.
     */
    private float colorButtonRadius(View view) {
        return Math.min(view.getWidth(), view.getHeight()) / 2f;
    }

    /**
     * Builds a two-layer oval with the flat color at index 0 and a vertical gloss gradient on top.
     * colorButtonFace relies on the color layer being first so that updateColorSelection can draw
     * its stroke there.
     */
    private Drawable colorButtonDrawable(int color) {
        GradientDrawable base = new GradientDrawable();
        base.setShape(GradientDrawable.OVAL);
        base.setColor(color);

        GradientDrawable gloss = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x6BFFFFFF, 0x0FFFFFFF, 0x29000000}
        );
        gloss.setShape(GradientDrawable.OVAL);

        return new LayerDrawable(new Drawable[]{base, gloss});
    }

    /**
     * Raises the view by 2 dp and gives it an oval outline, which is used both for the elevation
     * shadow and to clip the content to an oval. The outline is recomputed from the view's current
     * size each time it is requested.
     */
    private void applyColorButtonShadow(View view) {
        view.setElevation(2f * mActivity.getDensity());
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Redraws the color highlight from GlobalManager.sColorPattern. Each of the first 14 buttons
     * gets a stroke, plus a check foreground when selected. The fifteenth gets only the check,
     * because its image is not a stroke layer. Does nothing when the activity or the fragment's
     * view is gone.
     */
    void updateColorSelection() {
        if (mActivity == null || getView() == null) return;

        View[] colorButtons = new View[]{
                mBtnColor1, mBtnColor2, mBtnColor3, mBtnColor4, mBtnColor5,
                mBtnColor6, mBtnColor7, mBtnColor8, mBtnColor9, mBtnColor10,
                mBtnColor11, mBtnColor12, mBtnColor13, mBtnColor14
        };
        // Pattern for each button, here equal to its index; it must match the numbers the color
        // click listeners pass.
        int[] colorPatterns = new int[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
        };
        // Stays null, so every unselected button has its foreground cleared.
        Drawable selectedForeground = null;
        // The selected stroke is 1.5 dp and at least 1 px: density 2 gives 3 px, and density 0.5
        // gives (int) 0.75 = 0, which is raised to 1.
        int strokeSize = Math.max(1, (int) (1.5f * mActivity.getDensity()));

        for (int i = 0; i < colorButtons.length; ++i) {
            if (colorButtons[i] == null) {
                continue;
            }
            GradientDrawable face = colorButtonFace(colorButtons[i]);
            if (face == null) {
                continue;
            }

            boolean selected = GlobalManager.sColorPattern == colorPatterns[i];
            // The check and stroke color contrast with the pattern's background color. A luminance
            // below 0.48, for example 0.2, uses white, and 0.48 or above, for example 0.6, uses
            // the standard text color.
            int mark = ColorUtils.calculateLuminance(GlobalManager.sColorPatterns.get(colorPatterns[i]).backgroundColor) < 0.48
                    ? Color.WHITE : ThemePalette.STANDARD.text;
            // Unselected buttons keep a 1 px border in the standard border color.
            face.setStroke(
                    selected ? strokeSize : 1,
                    selected ? mark : ThemePalette.STANDARD.border);
            colorButtons[i].setForeground(selected ? ThemeStyler.selectionCheck(mark) : selectedForeground);
            colorButtons[i].setSelected(selected);
        }

        if (mBtnColor15 != null) {
            boolean selected = GlobalManager.sColorPattern == 14;
            // The check on the image button is always black.
            mBtnColor15.setForeground(selected ? ThemeStyler.selectionCheck(Color.BLACK) : selectedForeground);
            mBtnColor15.setSelected(selected);
        }
    }

    /**
     * Returns the flat color layer to stroke. That is layer 0 of a LayerDrawable if it is a
     * GradientDrawable, or the background itself if it is one. Otherwise it returns null, as
     * happens before the layout listeners have run.
     */
    private GradientDrawable colorButtonFace(View view) {
        Drawable background = view.getBackground();
        if (background instanceof LayerDrawable) {
            Drawable first = ((LayerDrawable) background).getDrawable(0);
            return first instanceof GradientDrawable ? (GradientDrawable) first : null;
        }
        return background instanceof GradientDrawable ? (GradientDrawable) background : null;
    }

    /**
     * Redraws the sound buttons from GlobalManager.sSoundPattern. The selected button gets the
     * selected background and accent-tinted text and icons, and the rest get the normal
     * background, text color and gray icons.
     */
    private void updateSoundSelection() {
        AppCompatButton[] soundButtons = new AppCompatButton[]{
                mBtnSoundMet1, mBtnSoundMet2, mBtnSoundMet3, mBtnSoundMet4, mBtnSoundWood,
                mBtnSoundDigital1, mBtnSoundDigital2, mBtnSoundDrums, mBtnSoundTaiko, mBtnSoundVoice
        };
        // Sound pattern for each button in the array order above. For example the wood button,
        // fifth, has pattern 2, the same number its click listener passes to previewSound.
        int[] soundPatterns = new int[]{0, 1, 5, 6, 2, 4, 8, 3, 7, 9};
        int accentColor = ThemePalette.ACCENT;
        int normalTextColor = ThemePalette.STANDARD.text;
        int normalIconColor = Color.parseColor("#6B757F");

        for (int i = 0; i < soundButtons.length; ++i) {
            if (soundButtons[i] == null) {
                continue;
            }
            boolean selected = GlobalManager.sSoundPattern == soundPatterns[i];
            soundButtons[i].setBackgroundResource(selected
                    ? R.drawable.background_sound_selected
                    : R.drawable.background_sound_normal);
            soundButtons[i].setTextColor(selected ? accentColor : normalTextColor);
            for (Drawable icon : soundButtons[i].getCompoundDrawables()) {
                if (icon != null) {
                    // SRC_IN keeps each icon's shape and replaces its colors with the tint.
                    icon.setColorFilter(new PorterDuffColorFilter(selected ? accentColor : normalIconColor, PorterDuff.Mode.SRC_IN));
                }
            }
            // Reapplies a 1 dp elevation to every sound button on each redraw.
            soundButtons[i].setElevation(1f * mActivity.getDensity());
        }
    }

    /**
     * Sets the color through the activity and closes the settings screen; it is ignored once the
     * fragment is detached.
     */
    private void selectColorAndClose(int colorPattern) {
        MainActivity activity = mActivity;
        if (activity == null) return;
        activity.setColorPattern(colorPattern);
        closeFragment();
    }

    /**
     * Builds a tab view holding an 18 dp icon at child 0 and an 11 sp single-line label at child
     * 1, separated by a 4 dp gap. updateTimingTabs casts the children by these positions, so their
     * order must not change. At density 2 the icon is 36 px square and the gap is 8 px.
     */
    private View createTimingTab(int iconResId, int titleResId) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(iconResId);
        int iconSize = (int) (18f * density);
        content.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView title = new TextView(requireContext());
        title.setText(titleResId);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = (int) (4f * density);
        content.addView(title, titleParams);
        return content;
    }

    /**
     * Colors the selected tab's icon and label white and the others muted. Tabs whose custom view
     * is not a LinearLayout built by createTimingTab are skipped.
     */
    private void updateTimingTabs(TabLayout tabLayout) {
        int selected = tabLayout.getSelectedTabPosition();
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null || !(tab.getCustomView() instanceof LinearLayout)) {
                continue;
            }
            LinearLayout content = (LinearLayout) tab.getCustomView();
            int color = i == selected ? Color.WHITE : ThemePalette.STANDARD.muted;
            ((ImageView) content.getChildAt(0)).setColorFilter(color);
            ((TextView) content.getChildAt(1)).setTextColor(color);
        }
    }

    /**
     * Treats the user as inside the listed region when the configuration locale's country code is
     * in the country list, or failing that, when the default time zone ID is in the zone list.
     * Both lists are rebuilt on each call.
     */
    public boolean isEEAUser() {
        List<String> EEA_COUNTRY_LIST = new ArrayList<>(Arrays.asList(
                "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
                "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
                "PL", "PT", "RO", "SK", "SI", "ES", "SE", // EU
                "LI", "IS", "NO", // EEA
                "GB", "CH" // Others
        ));

        List<String> EEA_TIMEZONE_LIST = new ArrayList<>(Arrays.asList(
                "Europe/Vienna", "Europe/Brussels", "Europe/Sofia", "Europe/Zagreb",
                "Asia/Famagusta", "Asia/Nicosia", "Europe/Prague", "Europe/Copenhagen",
                "Europe/Tallinn", "Europe/Helsinki", "Europe/Paris", "Europe/Berlin",
                "Europe/Athens", "Europe/Budapest", "Europe/Dublin", "Europe/Rome",
                "Europe/Riga", "Europe/Vilnius", "Europe/Luxembourg", "Europe/Malta",
                "Europe/Amsterdam", "Europe/Warsaw", "Europe/Lisbon", "Atlantic/Azores",
                "Atlantic/Madeira", "Europe/Bucharest", "Europe/Bratislava",
                "Europe/Ljubljana", "Europe/Madrid", "Atlantic/Canary", // EU
                "Africa/Ceuta",
                "Europe/Stockholm", // EU
                "Europe/Vaduz",
                "Atlantic/Reykjavik",
                "Europe/Oslo",// EEA
                "Europe/London",
                "Europe/Zurich" // Others
        ));

        // Country FR returns true here, and country US with zone Europe/Berlin returns true below.
        // US with America/New_York returns false. A locale without a country gives an empty code,
        // so only the time zone decides.
        if (EEA_COUNTRY_LIST.contains(getResources().getConfiguration().locale.getCountry())) {
            return true;
        } else if (EEA_TIMEZONE_LIST.contains(TimeZone.getDefault().getID())) {
            return true;
        } return false;
    }
}
