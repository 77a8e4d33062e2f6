/*
 * Dialog that previews the season colour in effect today and offers to switch the theme to it.
 * onCreateView picks the season from GlobalManager.sSeasonDateDatas and paints the preview with
 * that pattern's background colour. Set calls setSeasonColor(), which works through the
 * SettingFragment the activity holds.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Date;

/**
 * Shows the current season's colours. Set unlocks colour pattern 14 through SettingFragment's
 * rewarded ad; SettingFragment applies it on the reward and dismisses this dialog.
 */
public class SeasonColorSettingDialogFragment extends DialogFragment {
    private MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity. The dialog reaches the settings and colour changes only
        // through it.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_seasoncolorsetting, container, false);
        // The last season whose start date has passed wins, season 0 if none has.
        Date today = new Date();
        int seasonColorPattern = 0;
        for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
            SeasonDateData seasonDateData = GlobalManager.sSeasonDateDatas.get(i);
            // compareTo >= 0 holds from dateFrom on. Each match overwrites the choice, so list
            // order, not date order, decides between two seasons that have both started.
            if (today.compareTo(seasonDateData.dateFrom) >= 0) {
                seasonColorPattern = seasonDateData.seasonColorPattern;
            }
        }
        // Only the pattern's background colour is previewed.
        view.findViewById(R.id.viewSeasonColor).setBackgroundColor(
                GlobalManager.sSeasonColorPatterns.get(seasonColorPattern).colorPattern.backgroundColor);
        view.findViewById(R.id.btnCloseInSeasonColor).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btnSetInSeasonColor).setOnClickListener(v -> setSeasonColor());
        return view;
    }

    /**
     * Shows the rewarded ad when one is loaded. Without ads (purchased) the colour is applied at
     * once; otherwise the user is told that no video is there.
     */
    private void setSeasonColor() {
        SettingFragment settingFragment = mActivity.getSettingFragment();
        // A loaded ad is shown first, even when ads are hidden. The reward path then applies the
        // colour.
        if (settingFragment.isRewardedAdLoaded()) {
            settingFragment.showAds();
        } else if (mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getBoolean("hideads", false)) {
            // With no ad loaded but ads hidden, the seasonal theme is applied at once. The
            // settings selection and the colour name dialog are updated after this dialog goes.
            mActivity.setColorPattern(14);
            dismiss();
            settingFragment.updateColorSelection();
            mActivity.showColorNameDialog();
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.SeasonColor)
                    .setMessage(R.string.SeasonColorNoAd)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
