/*
 * Shows a screen for setting one beat and one tempo for the program at
 * GlobalManager.sProgramSelected, filling both fields from that program's first item. Taps on
 * either field open a selection dialog without the soft keyboard, and the public setters and
 * appenders update the fields from outside. Save-and-play checks the input, replaces the selected
 * program with a single-item program, stores the program lists as JSON in the "SaveData"
 * preferences, then starts playback. Close and end both remove the fragment. When mAdded is set
 * they first also remove program 0 and renumber the three set lists.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

public class TempoSetFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so closeFragment can tell a detached fragment by
     * its null value and return early.
     */
    private MainActivity mActivity;

    private EditText mEditTextBeatInTempoSet;
    private EditText mEditTextTempoInTempoSet;
    private AppCompatButton mBtnSaveAndPlayInTempoSet;
    private AppCompatButton mBtnEndInTempoSet;
    private View mViewHeaderInTempoSet;
    /**
     * Marks that the program being edited was created for this screen, so closing or ending must
     * remove it again; it is saved in onSaveInstanceState because the framework recreates
     * fragments with the no-argument constructor.
     */
    private boolean mAdded = false;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; mAdded then
     * keeps its default of false until onCreateView restores it from the bundle.
     */
    public TempoSetFragment() {

    }

    TempoSetFragment(boolean added) {
        mAdded = added;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        // Registers this instance with the activity so other code holding the activity can reach
        // it.
        mActivity.setTempoSetFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores both values before onActivityCreated runs, because that method indexes
        // sProgramLists with sProgramSelected.
        if (savedInstanceState != null) {
            mAdded = savedInstanceState.getBoolean("added");
            GlobalManager.sProgramSelected = savedInstanceState.getInt("programSelected");
        }

        return inflater.inflate(R.layout.fragment_temposet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so this must run after the fragment's layout
        // is inflated and attached.
        mViewHeaderInTempoSet = mActivity.findViewById(R.id.viewHeaderInTempoSet);

        Button btnClose = mActivity.findViewById(R.id.btnCloseInTempoSet);
        mEditTextBeatInTempoSet =  mActivity.findViewById(R.id.editTextBeatInTempoSet);
        mEditTextTempoInTempoSet =  mActivity.findViewById(R.id.editTextTempoInTempoSet);
        mBtnSaveAndPlayInTempoSet = mActivity.findViewById(R.id.btnSaveAndPlayInTempoSet);
        mBtnEndInTempoSet = mActivity.findViewById(R.id.btnEndInTempoSet);

        TextView tvTitle = mActivity.findViewById(R.id.textViewTempoSetTitle);

        // Only the first ProgramItem of the selected program supplies the initial beat and tempo.
        ProgramItem programItem = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected).getProgramItems().get(0);
        mEditTextBeatInTempoSet.setText(programItem.getBeat());
        mEditTextTempoInTempoSet.setText(programItem.getTempo());

        mEditTextBeatInTempoSet.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Clearing the input type while the EditText handles the touch lets it take focus
                // and place the cursor without opening the soft keyboard. The original type is
                // then put back, the cursor moves to the end, and returning true consumes the
                // event.
                EditText edittext = (EditText) view;
                int inType = edittext.getInputType();
                edittext.setInputType(0);
                edittext.onTouchEvent(motionEvent);
                edittext.setInputType(inType);
                edittext.setSelection(edittext.getText().length());

                return true;
            }
        });

        mEditTextBeatInTempoSet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus, which the touch handler above causes, is what opens the beat
                // dialog instead of the keyboard.
                if (hasFocus)  {
                    SelectBeatDialog selectBeatDialog = new SelectBeatDialog(mActivity);
                    selectBeatDialog.show();
                }
            }
        });

        mEditTextTempoInTempoSet.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same keyboard-suppressing touch handling as the beat field, applied to the tempo
                // field.
                EditText edittext = (EditText) view;
                int inType = edittext.getInputType();
                edittext.setInputType(0);
                edittext.onTouchEvent(motionEvent);
                edittext.setInputType(inType);
                edittext.setSelection(edittext.getText().length());

                return true;
            }
        });


        mEditTextTempoInTempoSet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //ダイアログ表示
                    SelectTempoDialog selectTempoDialog = new SelectTempoDialog(mActivity, true);
                    selectTempoDialog.show();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAdded means the entry at index 0 was created for this screen and is discarded
                // here.
                if (mAdded) {
                    GlobalManager.sProgramLists.remove(0);
                    // After remove(0) every remaining program moves down one place, so each value
                    // in all three set lists is decremented by one to match; for example a stored
                    // 5 becomes 4.
                    for(int m = GlobalManager.sSetLists1.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists1.set(m, GlobalManager.sSetLists1.get(m) - 1);
                    }
                    for(int m = GlobalManager.sSetLists2.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists2.set(m, GlobalManager.sSetLists2.get(m) - 1);
                    }
                    for(int m = GlobalManager.sSetLists3.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists3.set(m, GlobalManager.sSetLists3.get(m) - 1);
                    }

                    // Every song list and set list adapter is refreshed so all lists reflect the
                    // removal and the shifted values.
                    mActivity.getMenuFragment().getSongListFragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList1Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList1Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSetListAdapter().notifyDataSetChanged();

                    // The program lists and all three set lists are written back as Gson JSON
                    // under separate keys of the same private preferences file.
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();

                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists1", new Gson().toJson(GlobalManager.sSetLists1)).apply();
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists2", new Gson().toJson(GlobalManager.sSetLists2)).apply();
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists3", new Gson().toJson(GlobalManager.sSetLists3)).apply();
                }

                // false removes only this fragment, leaving any menu in place.
                closeFragment(false);
            }
        });

        // The tempo must be non-empty and parse to a value from 1 to 999: "0" and "1000" show the
        // range error, "120" passes. Only after the tempo passes is the beat checked for
        // emptiness.
        mBtnSaveAndPlayInTempoSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Error Check
                if (mEditTextTempoInTempoSet.getText().toString().equals("")
                        || (!(1 <= Integer.parseInt(mEditTextTempoInTempoSet.getText().toString()))
                        || (! (999 >= Integer.parseInt(mEditTextTempoInTempoSet.getText().toString()))))) {
                    // The error dialog has a single OK button with no listener, so dismissing it
                    // leaves the entered values untouched.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                    alertBuilder.setTitle(R.string.Error);
                    alertBuilder.setMessage(getString(R.string.TempoRangeError));
                    alertBuilder.setPositiveButton("OK", null);
                    final AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // The window can be null, so the dim amount of 0.4 is applied only
                            // when one exists.
                            if (alertDialog.getWindow() != null) {
                                WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
                                params.dimAmount = 0.4f;
                                alertDialog.getWindow().setAttributes(params);
                            }
                        }
                    });
                    alertDialog.show();
                } else if (mEditTextBeatInTempoSet.getText().toString().equals("")) {
                    // Same error dialog as the tempo check, with the missing-beat message.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                    alertBuilder.setTitle(R.string.Error);
                    alertBuilder.setMessage(getString(R.string.NoBeatError));
                    alertBuilder.setPositiveButton("OK", null);
                    final AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            if (alertDialog.getWindow() != null) {
                                WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
                                params.dimAmount = 0.4f;
                                alertDialog.getWindow().setAttributes(params);
                            }
                        }
                    });
                    alertDialog.show();
                } else {
                    // Playback is set to begin at step number 1.
                    GlobalManager.sProgramStartNo = 1;
                    //ここでデータを作成する
                    ArrayList<ProgramItem> programItems = new ArrayList<>(200);
                    // A fresh list of 200 default items is built and only the first receives the
                    // entered beat and tempo, so the edited program ends up with exactly one
                    // filled step.
                    for (int n = 0; n < 200; n++) {
                        programItems.add(new ProgramItem());
                    }
                    programItems.get(0).setBeat(mEditTextBeatInTempoSet.getText().toString());
                    programItems.get(0).setTempo(mEditTextTempoInTempoSet.getText().toString());

                    // The selected program is replaced by a new Program that keeps its existing
                    // title but uses the new items.
                    GlobalManager.sProgramLists.set(GlobalManager.sProgramSelected, new Program(GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected).getTitle(), programItems, true));
                    mActivity.getMenuFragment().getSongListFragment().getSongListAdapter().notifyDataSetChanged();
                    // Only the program lists are persisted here, since the set lists are not
                    // changed on this path.
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();

                    // Playback starts before closeFragment(true), which may also remove the menu
                    // when it is visible.
                    mActivity.startProgram();
                    closeFragment(true);
                }
            }
        });

        mBtnEndInTempoSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The added case matches the close button; otherwise the selection is cleared to
                // -1 and the activity is told to finish the program.
                if (mAdded) {
                    GlobalManager.sProgramLists.remove(0);
                    for(int m = GlobalManager.sSetLists1.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists1.set(m, GlobalManager.sSetLists1.get(m) - 1);
                    }
                    for(int m = GlobalManager.sSetLists2.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists2.set(m, GlobalManager.sSetLists2.get(m) - 1);
                    }
                    for(int m = GlobalManager.sSetLists3.size()-1; m >= 0; m--) {
                        GlobalManager.sSetLists3.set(m, GlobalManager.sSetLists3.get(m) - 1);
                    }

                    mActivity.getMenuFragment().getSongListFragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList1Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList1Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSetListAdapter().notifyDataSetChanged();

                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();

                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists1", new Gson().toJson(GlobalManager.sSetLists1)).apply();
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists2", new Gson().toJson(GlobalManager.sSetLists2)).apply();
                    mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                            .putString("setlists3", new Gson().toJson(GlobalManager.sSetLists3)).apply();
                } else {
                    GlobalManager.sProgramSelected = -1;
                    mActivity.finishProgram();
                }

                closeFragment(false);
            }
        });

        //ボタンの高さに応じて、余白と角丸を調整
        mBtnSaveAndPlayInTempoSet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the sizing below runs once, after the
                // first layout, when getHeight is known.
                mBtnSaveAndPlayInTempoSet.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The button height is measured against 96 px: a height of 144 gives scale 1.5.
                // With density 3 this makes a bottom margin of 8*3*1.5 = 36 px and a corner radius
                // of 27 px.
                float scale = mBtnSaveAndPlayInTempoSet.getHeight() / (float) 96;

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBtnSaveAndPlayInTempoSet.getLayoutParams();
                layoutParams.bottomMargin = (int) (8 * mActivity.getDensity() * scale);

                GradientDrawable gradientDrawable = new GradientDrawable();
                //色の指定
                gradientDrawable.setStroke(1, ThemePalette.ACCENT);
                // The accent colour is used for both the stroke and the fill, so the border does
                // not show.
                gradientDrawable.setCornerRadius(18 * scale);
                gradientDrawable.setColor(ThemePalette.ACCENT);

                mBtnSaveAndPlayInTempoSet.setBackground(gradientDrawable);
                mBtnSaveAndPlayInTempoSet.setTextColor(0xFFFFFFFF);

                // Auto-size is turned off so that the fixed 13sp text size that follows is not
                // overridden.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mBtnSaveAndPlayInTempoSet, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mBtnSaveAndPlayInTempoSet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        });

        //ボタンの高さに応じて、余白と角丸を調整
        mBtnEndInTempoSet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnEndInTempoSet.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Same once-only, height-based sizing as the save button. This button gets a white
                // fill with a light grey border and keeps its own text colour.
                float scale = mBtnEndInTempoSet.getHeight() / (float) 96;

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBtnEndInTempoSet.getLayoutParams();
                layoutParams.bottomMargin = (int) (8 * mActivity.getDensity() * scale);

                GradientDrawable gradientDrawable = new GradientDrawable();
                //色の指定
                gradientDrawable.setStroke(1, Color.parseColor("#CCCCCC"));
                gradientDrawable.setCornerRadius(18 * scale);
                gradientDrawable.setColor(0xFFFFFFFF);

                mBtnEndInTempoSet.setBackground(gradientDrawable);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mBtnEndInTempoSet, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mBtnEndInTempoSet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        });

        // Applies the header background now that the header view has been found.
        updateColor();

        // Sends an accessibility focus event on the title so screen readers start at the top of
        // this screen.
        tvTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // The title sits 8dp below the top safe inset, and the activity applies the bottom inset
        // to the root layout.
        int margin = (int) (8 * mActivity.getDensity());
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvTitle.getLayoutParams();
        layoutParams.topMargin = mActivity.getSafeInsetTop() + margin;
        mActivity.applyBottomInset(mActivity.findViewById(R.id.constraintTempoSet));
    }

    /**
     * Saves both values that onCreateView restores, so a recreated fragment edits the same program
     * with the same mAdded behaviour.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("added", mAdded);
        outState.putInt("programSelected", GlobalManager.sProgramSelected);
    }

    /**
     * Replaces the beat text and moves the cursor to the end, as every setter and appender here
     * does.
     */
    public void setBeat(String beat) {
        mEditTextBeatInTempoSet.setText(beat);
        mEditTextBeatInTempoSet.setSelection(mEditTextBeatInTempoSet.getText().length());
    }

    /**
     * Appends to the current beat text instead of replacing it.
     */
    public void addBeat(String beat) {
        String beat_now = mEditTextBeatInTempoSet.getText().toString();
        beat_now += beat;
        mEditTextBeatInTempoSet.setText(beat_now);
        mEditTextBeatInTempoSet.setSelection(mEditTextBeatInTempoSet.getText().length());
    }

    /**
     * Appends a "+" to the current beat text.
     */
    public void addPlusMark() {
        String beat_now = mEditTextBeatInTempoSet.getText().toString();
        beat_now += "+";
        mEditTextBeatInTempoSet.setText(beat_now);
        mEditTextBeatInTempoSet.setSelection(mEditTextBeatInTempoSet.getText().length());
    }

    /**
     * Returns the beat text exactly as entered, which may be empty.
     */
    public String getBeat() {
        return mEditTextBeatInTempoSet.getText().toString();
    }

    /**
     * Replaces the tempo text without checking its range; the range is only checked by
     * save-and-play.
     */
    public void setTempo(String tempo) {
        mEditTextTempoInTempoSet.setText(tempo);
        mEditTextTempoInTempoSet.setSelection(mEditTextTempoInTempoSet.getText().length());
    }

    /**
     * Appends digits to the current tempo, so "12" followed by "0" becomes "120".
     */
    public void addTempo(String tempo) {
        String tempo_now = mEditTextTempoInTempoSet.getText().toString();
        tempo_now += tempo;
        mEditTextTempoInTempoSet.setText(tempo_now);
        mEditTextTempoInTempoSet.setSelection(mEditTextTempoInTempoSet.getText().length());
    }

    /**
     * Returns the raw tempo text, which may be empty or outside 1 to 999.
     */
    public String getTempo() {
        return mEditTextTempoInTempoSet.getText().toString();
    }

    /**
     * With closeAll true and the menu visible, every fragment in the manager is removed, the menu
     * included. Otherwise only this fragment is removed, and accessibility is restored to
     * whichever screen lies beneath it. Does nothing once detached.
     */
    public void closeFragment(boolean closeAll) {
        if (mActivity == null) {
            return;
        }

        if (mActivity.getMenuFragment() != null && mActivity.getMenuFragment().isVisible() && (closeAll)) {

            // Each fragment is removed in its own transaction with the slide animation.
            for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {

                if (fragment != null) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);

                    // Allowing state loss lets the removal commit even if the activity state has
                    // already been saved.
                    transaction.remove(fragment).commitAllowingStateLoss();
                }
            }
            mActivity.setImportantForAccessibility(true);
        } else {
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            transaction.remove(this).commitAllowingStateLoss();

            // When the add-new-song screen is visible over the menu, that screen regains
            // accessibility. Otherwise the menu does, or, with no visible menu, the activity.
            if (mActivity.getMenuFragment() != null && mActivity.getMenuFragment().isVisible()) {
                if (mActivity.getMenuFragment().getSongListFragment().getAddNewSongFragment() != null
                        && mActivity.getMenuFragment().getSongListFragment().getAddNewSongFragment().isVisible()) {
                    mActivity.getMenuFragment().getSongListFragment().getAddNewSongFragment().setImportantForAccessibility(true);
                } else {
                    mActivity.getMenuFragment().setImportantForAccessibility(true);
                }

            } else {
                mActivity.setImportantForAccessibility(true);
            }
        }

        ColorPattern colorPattern;
        // Pattern 14 picks a seasonal pattern. Every entry whose dateFrom is not after now
        // overwrites the choice, so the last matching entry in list order wins, and index 0 is
        // used when none match.
        if (GlobalManager.sColorPattern == 14) {
            int pattern = 0;
            Date date = new Date();
            for (int n = 0; n < GlobalManager.sSeasonDateDatas.size(); n++) {
                SeasonDateData data = GlobalManager.sSeasonDateDatas.get(n);
                if (date.compareTo(data.dateFrom) >= 0) {
                    pattern = data.seasonColorPattern;
                }
            }
            colorPattern = GlobalManager.sSeasonColorPatterns.get(pattern).colorPattern;
        } else {
            colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
        }

        // darkText selects the light-status-bar flag, which draws dark status bar icons. Both
        // branches keep the layout fullscreen and stable.
        if (colorPattern.darkText) {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

    }

    /**
     * Only the header background is set, from the standard palette, and only once the header view
     * has been found.
     */
    private void updateColor() {

        if (mViewHeaderInTempoSet != null) {
            mViewHeaderInTempoSet.setBackgroundColor(ThemePalette.STANDARD.background);
        }
    }
}
