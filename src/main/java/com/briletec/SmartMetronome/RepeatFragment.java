/*
 * Full-screen settings page for repeat practice. It loads its pickers and switches from
 * GlobalManager. On Set it writes them back, saves them in the SaveData preferences, switches to
 * play mode 1 at the start tempo, and starts the metronome and its foreground service. Finish
 * hands over to the activity's finishRepeat(). Both buttons end in closeFragment(), which removes
 * the page and restores the main screen's switches, status bar and accessibility.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Repeat practice: the tempo climbs from the start tempo to the goal tempo in a number of steps of
 * some bars each (play mode 1, stepped by Metronome.update()), with an optional count-in and a
 * bell on each step.
 */
public class RepeatFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. closeFragment() does nothing while it is null.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        mActivity.setRepeatFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repeat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up on this view, because the main screen has switches of the same names.
        NumberPicker pickerStartTempo = initPicker(view, R.id.pickerStartTempo, 999, GlobalManager.sStartTempo);
        NumberPicker pickerGoalTempo = initPicker(view, R.id.pickerGoalTempo, 999, GlobalManager.sGoalTempo);
        NumberPicker pickerRepeatMeasure = initPicker(view, R.id.pickerRepeatMeasure, 99, GlobalManager.sRepeatMeasure);
        NumberPicker pickerRepeatCount = initPicker(view, R.id.pickerRepeatCount, 99, GlobalManager.sRepeatCount);
        SwitchCompat switchCountDown = view.findViewById(R.id.switchCountDown);
        SwitchCompat switchPlayBell = view.findViewById(R.id.switchPlayBell);
        switchCountDown.setChecked(GlobalManager.sCountDown);
        switchPlayBell.setChecked(GlobalManager.sPlayBell);

        // The picked values go into GlobalManager first, so they are in place before the metronome
        // is started below.
        view.findViewById(R.id.btnSetInRepeatFragment).setOnClickListener(v -> {
            GlobalManager.sStartTempo = pickerStartTempo.getValue();
            GlobalManager.sGoalTempo = pickerGoalTempo.getValue();
            GlobalManager.sRepeatMeasure = pickerRepeatMeasure.getValue();
            GlobalManager.sRepeatCount = pickerRepeatCount.getValue();
            GlobalManager.sCountDown = switchCountDown.isChecked();
            GlobalManager.sPlayBell = switchPlayBell.isChecked();
            // These keys are where the SaveData preferences hold these settings. apply() writes
            // them in the background without blocking the click.
            mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                    .putInt("starttempo", GlobalManager.sStartTempo)
                    .putInt("goaltempo", GlobalManager.sGoalTempo)
                    .putInt("repeatmeasure", GlobalManager.sRepeatMeasure)
                    .putInt("repeatcount", GlobalManager.sRepeatCount)
                    .putBoolean("countdown", GlobalManager.sCountDown)
                    .putBoolean("playbell", GlobalManager.sPlayBell).apply();
            // 反復モードで開始テンポから再生する
            GlobalManager.sPlayMode = 1;
            // Resets the step counter, so a new run starts on the first step even after an earlier
            // run.
            GlobalManager.sCurRepeat = 0;
            // The tempo is set before starting, so the first beat sounds at the start tempo.
            mActivity.setBpm(GlobalManager.sStartTempo);
            mActivity.startMetronome();
            mActivity.startForegroundService();
            closeFragment();
        });
        // Finish leaves the ending of repeat mode to the activity and closes the page either way.
        view.findViewById(R.id.btnFinishInRepeatFragment).setOnClickListener(v -> {
            mActivity.finishRepeat();
            closeFragment();
        });

        TextView title = view.findViewById(R.id.textViewRepeatTitle);
        ((ConstraintLayout.LayoutParams) title.getLayoutParams()).topMargin = mActivity.getSafeInsetTop() + (int) (8 * mActivity.getDensity());
        mActivity.applyBottomInset(view);
    }

    /**
     * All four pickers run from 1 up to max (999 for the tempos, 99 for bars and steps). They stop
     * at the ends instead of wrapping from max back to 1.
     */
    private static NumberPicker initPicker(View view, int id, int max, int value) {
        NumberPicker picker = view.findViewById(id);
        picker.setMinValue(1);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    /**
     * Public and guarded by the null check, because it can be reached when the fragment is no
     * longer attached.
     */
    public void closeFragment() {
        if (mActivity == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        fragmentTransaction.remove(this).commitAllowingStateLoss();
        mActivity.updateSwitches();
        mActivity.applyMainStatusBarAppearance();
        mActivity.setImportantForAccessibility(true);
    }
}
