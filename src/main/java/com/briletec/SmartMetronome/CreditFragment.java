/*
 * Shows the credits sheet and closes it again. onAttach keeps the host, onActivityCreated pads the
 * title below the status bar and wires the close button, and closeFragment removes the sheet and
 * clears SettingFragment's reference to it.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Credits, opened over the settings by SettingFragment.openCreditFragment.
 */
public class CreditFragment extends Fragment {
    private MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is unconditional, so a host that is not a MainActivity throws
        // ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title area adds the safe top inset to its padding, like the settings title.
        View titleArea = mActivity.findViewById(R.id.textViewCreditTitleArea);
        // Example: density 3 and a safe inset of 72 px give 24 + 72 = 96 px of top padding, while
        // left, right and bottom keep their layout values.
        titleArea.setPadding(titleArea.getPaddingLeft(),
                (int) (8f * mActivity.getDensity()) + mActivity.getSafeInsetTop(),
                titleArea.getPaddingRight(), titleArea.getPaddingBottom());
        mActivity.findViewById(R.id.btnCloseInCredit).setOnClickListener(v -> closeFragment());
    }

    // Removes the credits and gives accessibility back to the settings they covered.
    public void closeFragment() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        transaction.remove(this).commitAllowingStateLoss();
        SettingFragment settingFragment = mActivity.getSettingFragment();
        // The credits reference is cleared at the same time as the sheet is removed, so
        // SettingFragment no longer points at a removed fragment.
        settingFragment.setCreditFragment(null);
        settingFragment.setImportantForAccessibility(true);
    }
}
