/*
 * Shows and drives the timer settings screen: a reorderable list of timed menus for the selected
 * timer set, a total-time readout, start/pause/stop buttons, notification option pickers and a
 * bottom sheet for managing sets. The fragment keeps no list data of its own. Each list operation
 * goes through menus(), which reads the set at GlobalManager.sTimerSelected from TimerSetStore,
 * and is followed by saveData and label refreshes. Run state lives in GlobalManager flags
 * (playing, pausing, waiting for the metronome). startTimer and stopTimer change those flags
 * before asking MainActivity to count or stop, and updateScreen reads them to enable or lock
 * controls.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The screen's widgets are found through the activity's view tree in onActivityCreated, so every
 * method that touches a view assumes that callback has run.
 */
public class TimerSettingFragment extends Fragment {

    // activity
    private MainActivity mActivity;

    // views
    private ConstraintLayout mConstraintTimerSetting;
    private ImageButton mImgBtnCloseInTimerSetting;
    private ImageButton mImgBtnInfoInTimerSetting;
    private ImageButton mImgBtnPlusInTimerSetting;
    private TextView mTextViewTimerSettingTitle;
    private AppCompatTextView mTextViewTotalTime;
    private TextView mTextViewTotalTitle;
    private AppCompatButton mBtnEditInTimerSetting;
    private AppCompatButton mBtnStartTimer;
    private AppCompatButton mBtnStopTimer;
    private SwitchCompat mSwitchTimerStartWithMetronome;
    private LinearLayout mLinearMenuAlert;
    private LinearLayout mLinearFinishAlert;
    private TextView mTextViewMenuAlertValue;
    private TextView mTextViewFinishAlertValue;
    private LinearLayout mLinearTimerSetSelector;
    private TextView mTextViewTimerSetName;
    private TextView mTextViewTimerSetSummary;
    private ImageView mImgTimerSetSelector;
    private RecyclerView mRecyclerTimer;

    // list
    private TimerAdapter mTimerAdapter;

    // timerset sheet
    private BottomSheetDialog mTimerSetSheet;
    private TimerSetAdapter mTimerSetAdapter;

    // edit / selection state
    private boolean mEditing;
    /**
     * Row index currently being edited in the list; -1 means none, and leaving edit mode or
     * switching sets resets it to -1.
     */
    private int mEditItem = -1;
    /**
     * Index of the highlighted menu row set by selectItem; -1 means no row, and switching sets
     * resets it.
     */
    private int mSelectedItem = -1;
    /**
     * Drag helper for reordering; long-press drag is disabled, so other code must start drags
     * through getItemTouchHelper().
     */
    private ItemTouchHelper mItemTouchHelper;

    // getter/setter
    public AppCompatButton getBtnEditInTimerSetting() { return mBtnEditInTimerSetting; }
    public boolean isEditing() { return mEditing; }
    public ItemTouchHelper getItemTouchHelper() { return mItemTouchHelper; }
    public TimerAdapter getTimerAdapter() { return mTimerAdapter; }
    public void setEditItem(int editItem) { mEditItem = editItem; }
    public int getEditItem() { return mEditItem; }
    public int getSelectedItem() { return mSelectedItem; }

    /**
     * Stores the host activity and registers this fragment with it, so the activity can later call
     * back into updateTimer, refreshForRearm and the other public methods.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity)context;
        }
        mActivity.setTimerSettingFragment(this);
    }

    /**
     * Drops the activity reference; saveData, showTimerSetSheet, showAlertOptionDialog,
     * updateAlertOptionLabels and closeFragment check for null and become no-ops after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timersetting, container, false);
    }

    /**
     * Wires up the whole screen once the activity exists. The set index is clamped before the list
     * is built, and the labels are refreshed last, after every view field has been assigned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // root layout
        mConstraintTimerSetting = mActivity.findViewById(R.id.constraintTimerSetting);

        // leave room for the ad banner
        View includeAd = mActivity.findViewById(R.id.relativeTimerSetting);
        // The container's bottom margin keeps it clear of the ad banner: a raw 36 px when ads are
        // hidden by purchase or screenshot mode, otherwise the ad height in dp times the density
        // (for example 50 dp at density 3.0 gives 150 px).
        RelativeLayout.LayoutParams layoutParamsInclude = (RelativeLayout.LayoutParams)includeAd.getLayoutParams();
        SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        final boolean purchased = pref.getBoolean("hideads", false);
        if (purchased || GlobalManager.SCREENSHOT_MODE) {
            layoutParamsInclude.bottomMargin = (int)(36);
        }
        else {
            layoutParamsInclude.bottomMargin = (int)(mActivity.getAdSize().getHeight() * mActivity.getDensity());
        }
        includeAd.setLayoutParams(layoutParamsInclude);
        // edge-to-edge: reserve navigation bar space
        mActivity.applyBottomInset(mConstraintTimerSetting);

        // reserve status bar space above the title
        {
            // Pushes the title below the status bar: top margin is the activity's safe top inset
            // plus 8 dp, so with a 72 px inset at density 3.0 it becomes 96 px.
            int pad = (int)(8 * mActivity.getDensity());
            View titleView = mActivity.findViewById(R.id.textViewTimerSettingTitle);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)titleView.getLayoutParams();
            lp.topMargin = mActivity.getSafeInsetTop() + pad;
        }

        // buttons
        mImgBtnCloseInTimerSetting = mActivity.findViewById(R.id.imgBtnCloseInTimerSetting);
        mImgBtnInfoInTimerSetting = mActivity.findViewById(R.id.imgBtnInfoInTimerSetting);
        mImgBtnPlusInTimerSetting = mActivity.findViewById(R.id.imgBtnPlusInTimerSetting);
        Button btnCloseInTimerSetting = mActivity.findViewById(R.id.btnCloseInTimerSetting);
        Button btnInfoInTimerSetting = mActivity.findViewById(R.id.btnInfoInTimerSetting);

        mTextViewTimerSettingTitle = mActivity.findViewById(R.id.textViewTimerSettingTitle);
        mTextViewTotalTime = mActivity.findViewById(R.id.textViewTotalTime);
        mTextViewTotalTitle = mActivity.findViewById(R.id.textViewTotalTitle);
        mBtnEditInTimerSetting = mActivity.findViewById(R.id.btnEditInTimerSetting);
        mBtnStartTimer = mActivity.findViewById(R.id.btnStartTimer);
        mBtnStopTimer = mActivity.findViewById(R.id.btnStopTimer);
        mSwitchTimerStartWithMetronome = mActivity.findViewById(R.id.switchTimerStartWithMetronome);
        SwitchCompat switchRepeat = mActivity.findViewById(R.id.switchRepeatInTimerSetting);

        // notification options / timer set
        mLinearMenuAlert = mActivity.findViewById(R.id.linearMenuAlertInTimerSetting);
        mLinearFinishAlert = mActivity.findViewById(R.id.linearFinishAlertInTimerSetting);
        mTextViewMenuAlertValue = mActivity.findViewById(R.id.textViewMenuAlertValue);
        mTextViewFinishAlertValue = mActivity.findViewById(R.id.textViewFinishAlertValue);
        mLinearTimerSetSelector = mActivity.findViewById(R.id.linearTimerSetSelector);
        mTextViewTimerSetName = mActivity.findViewById(R.id.textViewTimerSetName);
        mTextViewTimerSetSummary = mActivity.findViewById(R.id.textViewTimerSetSummary);
        mImgTimerSetSelector = mActivity.findViewById(R.id.imgTimerSetSelector);

        // recyclerview
        mRecyclerTimer = mActivity.findViewById(R.id.recyclerTimer);

        // keep the selected set index valid
        GlobalManager.sTimerSelected = TimerSetStore.safeIndex(GlobalManager.sTimerSelected);

        // setuprecyclerview
        setupMenuList();

        // closebutton
        btnCloseInTimerSetting.setOnClickListener(v -> { closeFragment(); });

        // infobutton
        btnInfoInTimerSetting.setOnClickListener(v -> {
            // The dim amount is applied in onShow because the dialog's window attributes are
            // changed on the window after show has been called.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getString(R.string.AboutTimer));
            builder.setMessage(getString(R.string.AboutTimerDetail));
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (alertDialog.getWindow() != null) {
                        WindowManager.LayoutParams wlp = alertDialog.getWindow().getAttributes();
                        wlp.dimAmount = 0.4f;    // DimAmount
                        alertDialog.getWindow().setAttributes(wlp);
                    }
                }
            });
            alertDialog.show();
        });

        // plusbutton
        mImgBtnPlusInTimerSetting.setOnClickListener(v -> { addItem(); });

        // editbutton
        mBtnEditInTimerSetting.setOnClickListener(v -> {
            // One button toggles edit mode; its label flips between Edit and Done to match, and
            // setEditing clears the edit row when edit mode ends.
            mEditing = !mEditing;
            mBtnEditInTimerSetting.setText(mEditing ? R.string.Done : R.string.Edit);
            setEditing(mEditing);
        });

        // timerset selector
        mLinearTimerSetSelector.setOnClickListener(v -> { showTimerSetSheet(); });

        // notification options
        mLinearMenuAlert.setOnClickListener(v -> {
            showAlertOptionDialog(false, R.string.TimerMenuAlert);
        });
        mLinearFinishAlert.setOnClickListener(v -> {
            showAlertOptionDialog(true, R.string.TimerFinishAlert);
        });
        // Fills the two alert value labels from the stored options of the current set before the
        // user opens either picker.
        updateAlertOptionLabels();

        // start with metronome
        mSwitchTimerStartWithMetronome.setChecked(GlobalManager.sTimerStartWithMetronome);
        // The switch state is written both to GlobalManager and to the "SaveData" preferences, so
        // it takes effect now and survives restarts.
        mSwitchTimerStartWithMetronome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GlobalManager.sTimerStartWithMetronome = isChecked;
                SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                pref.edit().putBoolean("timerstartwithmetronome", GlobalManager.sTimerStartWithMetronome).apply();
            }
        });

        // repeat: a global setting, not per set
        switchRepeat.setChecked(GlobalManager.sTimerRepeat);
        // Repeat is stored once under "timerrepeat" rather than per set, so switching sets in the
        // sheet leaves it unchanged.
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GlobalManager.sTimerRepeat = isChecked;
                SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                pref.edit().putBoolean("timerrepeat", GlobalManager.sTimerRepeat).apply();
            }
        });

        // start / pause / resume
        mBtnStartTimer.setOnClickListener(v -> { startTimer(); });

        // stoptimer
        mBtnStopTimer.setOnClickListener(v -> { stopTimer(); });

        // The button width is zero until layout, so the round background is built in the first
        // global layout pass and the listener removes itself to run once. A corner radius of half
        // the width turns a square button into a circle.
        mBtnStartTimer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                mBtnStartTimer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnStartTimer.setPadding(0, 0, 0, 0);
                float rPx = mBtnStartTimer.getWidth() / 2.0f;
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(rPx);
                int backgroundColor = Color.WHITE;
                drawable.setColor(backgroundColor);    // start button background color
                mBtnStartTimer.setBackground(drawable);

                // Auto-sizing is turned off before a fixed 20 sp size is set, otherwise auto-size
                // would keep overriding the text size.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(mBtnStartTimer, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mBtnStartTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        });

        mBtnStopTimer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                mBtnStopTimer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBtnStopTimer.setPadding(0, 0, 0, 0);
                float rPx = mBtnStopTimer.getWidth() / 2.0f;
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(rPx);
                int backgroundColor = Color.WHITE;
                int grayColor = Color.parseColor("#66FFFFFF");
                // The color state list makes the stop button's fill follow its enabled flag: white
                // when enabled, translucent white when disabled, which updateScreen toggles.
                drawable.setColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}}, new int[]{backgroundColor, grayColor}));    // stop button background color (enabled / disabled)
                mBtnStopTimer.setBackground(drawable);

                TextViewCompat.setAutoSizeTextTypeWithDefaults(mBtnStopTimer, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                mBtnStopTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        });

        // updateview
        updateColor();
        updateTotalTime();
        updateTimerSetSelector();
        updateScreen();

        // accessibility
        mTextViewTimerSettingTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Builds the menu list. The adapter needs the edit button's height for its rows, so it is
     * created in the first layout pass. Until then mTimerAdapter is null, which is why every
     * notify call elsewhere is null-checked.
     */
    private void setupMenuList() {
        mBtnEditInTimerSetting.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnEditInTimerSetting.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mTimerAdapter = new TimerAdapter(mActivity, mBtnEditInTimerSetting.getHeight());
                mRecyclerTimer.setHasFixedSize(false);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                mRecyclerTimer.setLayoutManager(layoutManager);
                mRecyclerTimer.setAdapter(mTimerAdapter);
                // Change animations are turned off so the notifyItemChanged calls from selectItem
                // redraw a row in place instead of cross-fading it.
                if (mRecyclerTimer.getItemAnimator() != null) ((DefaultItemAnimator) mRecyclerTimer.getItemAnimator()).setSupportsChangeAnimations(false);
                mRecyclerTimer.addItemDecoration(new TimerRowDivider(mActivity.getDensity()));

                SwipeHelper swipeHelper = new SwipeHelper(mActivity, mRecyclerTimer) {
                    @Override
                    public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<SwipeHelper.UnderlayButton> underlayButtons) {
                        // No delete button is offered while the timer is actually counting or
                        // paused; a timer that is only waiting for the metronome still allows
                        // deletion.
                        if (GlobalManager.sTimerPlaying && !GlobalManager.sWaitingTimerStart) return;
                        underlayButtons.add(new SwipeHelper.UnderlayButton("Delete", 0, Color.parseColor("#FE0000"), new SwipeHelper.UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                removeItem(pos);
                            }
                        }));
                    }
                };
            }
        });

        // drag to reorder
        mItemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP| ItemTouchHelper.DOWN, 0) {
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Moves the item within the set's own list on each step of the drag. For
                        // [A, B, C] dragged from 0 to 2: A is removed giving [B, C], then inserted
                        // at 2 giving [B, C, A].
                        int fromPosition = viewHolder.getBindingAdapterPosition();
                        int toPosition = target.getBindingAdapterPosition();
                        ArrayList<TimerMenu> list = menus();
                        TimerMenu item = list.get(fromPosition);
                        list.remove(fromPosition);
                        list.add(toPosition, item);
                        if (mTimerAdapter != null) mTimerAdapter.notifyItemMoved(fromPosition, toPosition);
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }

                    // Runs once when the drag ends. The full refresh redraws rows whose positions
                    // changed, and the new order is saved only here rather than on every onMove
                    // step.
                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        if (mTimerAdapter != null) mTimerAdapter.notifyDataSetChanged();
                        saveData();
                    }
                }
        );
        mItemTouchHelper.attachToRecyclerView(mRecyclerTimer);
    }

    // menu list of the currently selected set
    private ArrayList<TimerMenu> menus() {
        return TimerSetStore.menusAt(GlobalManager.sTimerSelected);
    }

    /**
     * Appends an empty menu with a zero duration, then saves and refreshes both the total time and
     * the set summary, whose menu count has grown by one.
     */
    public void addItem() {
        menus().add(new TimerMenu("", "", "0:00:00"));
        if (mTimerAdapter != null) mTimerAdapter.notifyDataSetChanged();
        saveData();
        updateTotalTime();
        updateTimerSetSelector();
    }

    /**
     * Positions outside the list are ignored. When the last menu is removed, an empty zero-length
     * menu replaces it, so the count never drops below one.
     */
    public void removeItem(int pos) {
        ArrayList<TimerMenu> list = menus();
        if (pos < 0 || pos >= list.size()) return;
        list.remove(pos);
        // a set always keeps at least one menu
        if (list.isEmpty()) list.add(new TimerMenu("", "", "0:00:00"));
        if (mTimerAdapter != null) mTimerAdapter.notifyDataSetChanged();
        saveData();
        updateTotalTime();
        updateTimerSetSelector();
    }

    /**
     * Leaving edit mode forgets the edited row; in both directions a full rebind lets each row
     * redraw in the new mode.
     */
    public void setEditing(boolean editing) {
        if (!editing) mEditItem = -1;
        if (mTimerAdapter != null) mTimerAdapter.notifyDataSetChanged();
    }

    /**
     * Marks only row pos as selected and notifies just the rows whose flag changed. Moving from
     * row 2 to row 0 refreshes rows 0 and 2 only. A pos of -1 or past the end clears every row.
     */
    public void selectItem(int pos) {
        mSelectedItem = pos;
        ArrayList<TimerMenu> list = menus();
        for (int i = 0; i < list.size(); i++) {
            boolean bChange = (list.get(i).isSelected() != (i == pos));
            list.get(i).setSelected(i == pos);
            if (bChange) {
                if (mTimerAdapter != null) mTimerAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Persists every timer set through TimerSetStore; skipped once the fragment is detached.
     */
    public void saveData() {
        if (mActivity != null) TimerSetStore.save(mActivity);
    }

    public void updateScreenList() {
        if (mTimerAdapter != null) mTimerAdapter.notifyDataSetChanged();
    }

    // ---------- timerset ----------

    // name and summary of the selected set
    private void updateTimerSetSelector() {
        TimerSet set = TimerSetStore.get(GlobalManager.sTimerSelected);
        if (set == null || mTextViewTimerSetName == null) return;
        mTextViewTimerSetName.setText(set.getName());
        int total = set.totalSeconds();
        String time = String.format(Locale.getDefault(), "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
        mTextViewTimerSetSummary.setText(getString(R.string.TimerSetSummary, set.getMenus().size(), time));
    }

    private void showTimerSetSheet() {
        // The sheet does not open while the timer is playing, so the active set cannot change
        // mid-run. A timer armed to wait for the metronome is not playing yet.
        if (mActivity == null || (GlobalManager.sTimerPlaying && !GlobalManager.sWaitingTimerStart)) return;
        // The sheet is rebuilt from scratch on each open, and its adapter is highlighted with the
        // current set index.
        View sheetView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_timerset, null);
        RecyclerView recycler = sheetView.findViewById(R.id.recyclerTimerSet);
        recycler.setLayoutManager(new LinearLayoutManager(mActivity));
        // Tapping a set row switches to it and closes the sheet.
        mTimerSetAdapter = new TimerSetAdapter(mActivity, GlobalManager.sTimerSelected, index -> {
            selectTimerSet(index);
            dismissTimerSetSheet();
        });
        recycler.setAdapter(mTimerSetAdapter);

        sheetView.findViewById(R.id.textViewTimerSetCreate).setOnClickListener(v -> {
            // Create and duplicate both use the index returned by the store, so the new set
            // becomes the active one immediately.
            int index = TimerSetStore.add(mActivity);
            selectTimerSet(index);
            dismissTimerSetSheet();
        });
        sheetView.findViewById(R.id.textViewTimerSetDuplicate).setOnClickListener(v -> {
            int index = TimerSetStore.duplicate(mActivity, GlobalManager.sTimerSelected);
            selectTimerSet(index);
            dismissTimerSetSheet();
        });
        sheetView.findViewById(R.id.textViewTimerSetRename).setOnClickListener(v -> {
            // Rename and delete close the sheet first, then open their own dialog on top of the
            // screen.
            dismissTimerSetSheet();
            showRenameDialog();
        });
        sheetView.findViewById(R.id.textViewTimerSetDelete).setOnClickListener(v -> {
            dismissTimerSetSheet();
            showDeleteConfirmDialog();
        });

        mTimerSetSheet = new BottomSheetDialog(mActivity);
        mTimerSetSheet.setContentView(sheetView);
        mTimerSetSheet.show();
    }

    /**
     * Can be called when no sheet is open; it also drops the sheet and adapter references so a
     * closed sheet is not reused.
     */
    private void dismissTimerSetSheet() {
        if (mTimerSetSheet != null && mTimerSetSheet.isShowing()) mTimerSetSheet.dismiss();
        mTimerSetSheet = null;
        mTimerSetAdapter = null;
    }

    // switch to another timer set and reset selection / edit item
    private void selectTimerSet(int index) {
        GlobalManager.sTimerSelected = TimerSetStore.safeIndex(index);
        mSelectedItem = -1;
        mEditItem = -1;
        updateTimerSetSelector();
        updateAlertOptionLabels();
        updateTotalTime();
        updateScreenList();
    }

    /**
     * Offers the current name, fully selected on focus so typing replaces it. Only OK stores the
     * text and refreshes the name shown on the selector.
     */
    private void showRenameDialog() {
        TimerSet set = TimerSetStore.get(GlobalManager.sTimerSelected);
        if (set == null) return;
        EditText editName = new EditText(mActivity);
        editName.setText(set.getName());
        editName.setSelectAllOnFocus(true);
        int pad = (int)(16 * mActivity.getDensity());
        setDialogFieldPadding(editName, pad);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.TimerSetRenameTitle)
                .setView(editName)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    TimerSetStore.rename(mActivity, GlobalManager.sTimerSelected, editName.getText().toString());
                    updateTimerSetSelector();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Vertical padding is half the horizontal: 16 dp at density 2.0 gives 32 px at the sides and
     * 16 px at top and bottom.
     */
    private void setDialogFieldPadding(View v, int pad) {
        v.setPadding(pad, pad / 2, pad, pad / 2);
    }

    /**
     * Deletion happens only on confirm. The store returns the index of the set to show afterwards,
     * which selectTimerSet clamps and applies.
     */
    private void showDeleteConfirmDialog() {
        TimerSet set = TimerSetStore.get(GlobalManager.sTimerSelected);
        if (set == null) return;
        new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.TimerSetDeleteConfirm, set.getName()))
                .setPositiveButton(R.string.Delete, (dialog, which) -> {
                    int index = TimerSetStore.remove(mActivity, GlobalManager.sTimerSelected);
                    selectTimerSet(index);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---------- notification options ----------

    // bTimerFinish: finish alert when true, per-menu alert otherwise
    private void showAlertOptionDialog(boolean bTimerFinish, int titleRes) {
        // Builds a single-choice list from every option in TimerNotificationOption.ALL. The stored
        // value is pre-checked; if it matches none, the first option is checked.
        if (mActivity == null) return;
        String current = TimerNotificationOption.get(GlobalManager.sTimerSelected, bTimerFinish);
        String[] items = new String[TimerNotificationOption.ALL.length];
        int checkedItem = 0;
        for (int i = 0; i < TimerNotificationOption.ALL.length; i++) {
            items[i] = TimerNotificationOption.title(mActivity, TimerNotificationOption.ALL[i]);
            if (TimerNotificationOption.ALL[i].equals(current)) checkedItem = i;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(titleRes)
                .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                    // A choice is saved as soon as it is tapped and the dialog closes; Cancel
                    // leaves the stored option untouched.
                    TimerNotificationOption.set(mActivity, GlobalManager.sTimerSelected, bTimerFinish,
                            TimerNotificationOption.ALL[which]);
                    updateAlertOptionLabels();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updateAlertOptionLabels() {
        // Skips silently before the views exist or after detach; both labels always show the
        // current set's values.
        if (mActivity == null || mTextViewMenuAlertValue == null) return;
        mTextViewMenuAlertValue.setText(TimerNotificationOption.title(mActivity,
                TimerNotificationOption.get(GlobalManager.sTimerSelected, false)));
        mTextViewFinishAlertValue.setText(TimerNotificationOption.title(mActivity,
                TimerNotificationOption.get(GlobalManager.sTimerSelected, true)));
    }

    // closethefragment
    public void closeFragment() {
        if (mActivity == null) return;
        // close the timer set sheet
        dismissTimerSetSheet();

        // remove the fragment
        mActivity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

        // restore the system bar appearance for the main screen's color pattern
        final ColorPattern cpActivity;
        // Pattern 14 picks its colors by date. It walks the season list in order and keeps the
        // last entry whose start date is not after now; if no entry qualifies, it uses season
        // pattern 0.
        if (GlobalManager.sColorPattern == 14) {
            Date currentDate = new Date();
            int curSeasonColorPattern = 0;
            for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
                SeasonDateData seasonDateData = GlobalManager.sSeasonDateDatas.get(i);
                if (currentDate.compareTo(seasonDateData.dateFrom) >= 0) {
                    curSeasonColorPattern = seasonDateData.seasonColorPattern;
                }
            }
            cpActivity = GlobalManager.sSeasonColorPatterns.get(curSeasonColorPattern).colorPattern;
        }
        else {
            cpActivity = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
        }
        // A pattern with dark text gets the light status bar flag, giving dark status icons; both
        // branches keep the stable fullscreen layout flags.
        if (cpActivity.darkText) mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        else mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Gives accessibility focus back to the activity's own views now that this screen is gone.
        mActivity.setImportantForAccessibility(true);
    }

    /**
     * Sums every menu's duration in the current set and shows it as H:MM:SS, for example 60 + 150
     * seconds shows 0:03:30. It is re-enabled for uniform auto-size from 1 to 1000 in steps of 1
     * so long values still fit.
     */
    public void updateTotalTime() {
        int second = 0;
        ArrayList<TimerMenu> list = menus();
        for (int i = 0; i < list.size(); i++) {
            second += TimerSet.secondsOf(list.get(i).getTime());
        }
        String strTimeTotal = String.format(Locale.getDefault(), "%d:%02d:%02d", second / 3600, (second / 60) % 60, second % 60);
        mTextViewTotalTime.setText(strTimeTotal);
        mTextViewTotalTime.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, 1);
    }

    private void updateColor() {
        // theme colors
        ThemePalette theme = ThemePalette.auxiliary(mActivity);
        // Only the background and the dark-text flag are taken from the theme; dark text is used
        // when the theme is not dark.
        ColorPattern cpTimerSetting = new ColorPattern(theme.background, !theme.dark, 0, 0, 0);

        GradientDrawable drawableBackground = new GradientDrawable();
        // Corner radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the
        // two top corners are rounded by 4 dp.
        drawableBackground.setCornerRadii(new float[]{4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 4 * mActivity.getDensity(), 0, 0, 0, 0});
        int backgroundColor;
        backgroundColor = cpTimerSetting.backgroundColor;
        drawableBackground.setColor(backgroundColor);
        mConstraintTimerSetting.setBackground(drawableBackground);

        if (cpTimerSetting.darkText) {
            mImgBtnCloseInTimerSetting.setImageResource(R.drawable.close_50b);
            mImgBtnInfoInTimerSetting.setImageResource(R.drawable.ic_button_info_dark);
            mTextViewTimerSettingTitle.setTextColor(Color.parseColor("#1C1C1C"));
            mTextViewTotalTitle.setTextColor(Color.parseColor("#1C1C1C"));
            mTextViewTotalTime.setTextColor(Color.parseColor("#1C1C1C"));
            mBtnEditInTimerSetting.setTextColor(Color.parseColor("#1C1C1C"));
        } else {
            mImgBtnCloseInTimerSetting.setImageResource(R.drawable.close_50);
            mImgBtnInfoInTimerSetting.setImageResource(R.drawable.ic_button_info);
            mTextViewTimerSettingTitle.setTextColor(Color.WHITE);
            // The total labels stay dark in both branches; only the title, edit button and icons
            // switch to white on a dark theme.
            mTextViewTotalTitle.setTextColor(Color.parseColor("#1C1C1C"));
            mTextViewTotalTime.setTextColor(Color.parseColor("#1C1C1C"));
            mBtnEditInTimerSetting.setTextColor(Color.WHITE);
        }
        // style now and once more before the next draw
        ThemeStyler.timer(mConstraintTimerSetting);
        // Styling runs again just before the next draw so views laid out after this call are
        // styled as well.
        OneShotPreDrawListener.add(mConstraintTimerSetting, () -> { ThemeStyler.timer(mConstraintTimerSetting); });
    }

    /**
     * Handles the single start/pause/resume button. Counting toggles to paused and stops the
     * activity's timer. Paused toggles back and resumes without rewinding. Idle or waiting rewinds
     * to the first menu and either arms a wait for the metronome or starts now.
     */
    private void startTimer() {
        // whether the timer was paused before this click
        boolean wasPausing = GlobalManager.sTimerPausing;
        // running: toggle pause
        if (GlobalManager.sTimerPlaying && !GlobalManager.sWaitingTimerStart) {
            // The pause toggle applies only to a timer that is really running; a waiting timer
            // falls through to the start path.
            GlobalManager.sTimerPausing = !GlobalManager.sTimerPausing;
        } else {
            // start
            GlobalManager.sTimerPlaying = true;
        }

        // Reached as paused only right after the toggle above, because the other path never sets
        // pausing to true.
        if (GlobalManager.sTimerPausing && !GlobalManager.sWaitingTimerStart) {
            // paused: stop the running timer
            if (mActivity != null) mActivity.stopTimer(true);
        } else {
            // fresh start: rewind to the first menu
            if (!wasPausing) {
                // A fresh start rewinds elapsed time and the current menu to zero and highlights
                // row 0 before any waiting or counting begins.
                GlobalManager.sTimerCurSecond = 0;
                GlobalManager.sTimerCurMenu = 0;
                selectItem(0);
                // wait for the metronome to start the timer
                if (mSwitchTimerStartWithMetronome.isChecked() && !GlobalManager.sPlaying) {
                    // With the switch on and the metronome stopped, the timer is left armed and
                    // the screen closes. The early return skips updateScreen because the fragment
                    // is being removed.
                    mActivity.startWaitingTimerStart();
                    closeFragment();
                    return;
                }
            }
            // start or resume the timer in the activity
            if (mActivity != null) {
                // Any pending wait is cleared before the activity starts counting, so pressing
                // start while waiting begins immediately unless the wait is armed again above.
                mActivity.endWaitingTimerStart();
                mActivity.startTimer();
            }
        }
        // update buttons
        updateScreen();
    }

    /**
     * Idle and waiting are treated alike: everything is editable and only stop is disabled. While
     * running, the set selector, edit and add controls are locked, and the start button reads
     * Pause or Resume.
     */
    private void updateScreen() {
        if (!GlobalManager.sTimerPlaying || GlobalManager.sWaitingTimerStart) {
            // idle
            mBtnStartTimer.setText(getString(R.string.StartTimer));
            mLinearTimerSetSelector.setEnabled(true);
            mLinearTimerSetSelector.setAlpha(1.0f);
            mBtnEditInTimerSetting.setEnabled(true);
            mImgBtnPlusInTimerSetting.setEnabled(true);
            mBtnStopTimer.setEnabled(false);
        } else {
            // running
            if (GlobalManager.sTimerPausing) {
                // paused
                mBtnStartTimer.setText(getString(R.string.ResumeTimer));
            } else {
                // counting
                mBtnStartTimer.setText(getString(R.string.PauseTimer));
                // The list is rebound only while counting, so the rows redraw with the current
                // progress.
                updateScreenList();
            }
            mLinearTimerSetSelector.setEnabled(false);
            mLinearTimerSetSelector.setAlpha(0.5f);
            mBtnEditInTimerSetting.setEnabled(false);
            mImgBtnPlusInTimerSetting.setEnabled(false);
            mBtnStopTimer.setEnabled(true);
        }
    }

    /**
     * Stops the activity's timer first, then clears every run flag and the position, so
     * updateTimer shows the whole set's length again.
     */
    public void stopTimer() {
        mActivity.stopTimer(true);
        GlobalManager.sTimerPausing = false;
        GlobalManager.sTimerPlaying = false;
        GlobalManager.sTimerCurSecond = 0;
        GlobalManager.sTimerCurMenu = 0;
        updateScreen();
        updateTimer();
    }

    // rewind the view to the first menu
    public void refreshForRearm() {
        selectItem(0);
        updateScreen();
        updateTimer();
    }

    /**
     * Remaining time is the sum from the current menu to the end, minus the seconds already spent
     * in the current menu. With menus of 60, 120 and 180 seconds, menu 1 and 30 seconds elapsed,
     * it gives 120 + 180 - 30 = 270, shown as 0:04:30.
     */
    public void updateTimer() {
        int nextSecond = 0;
        ArrayList<TimerMenu> list = menus();
        for (int i = GlobalManager.sTimerCurMenu; i < list.size(); i++) {
            nextSecond += TimerSet.secondsOf(list.get(i).getTime());
        }
        nextSecond = nextSecond - GlobalManager.sTimerCurSecond;
        String strTimeNext = String.format(Locale.getDefault(), "%d:%02d:%02d", nextSecond / 3600, (nextSecond / 60) % 60, nextSecond % 60);
        mTextViewTotalTime.setText(strTimeNext);
        mTextViewTotalTime.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, 1);
        // The set summary and list rows are refreshed with each tick of the remaining-time
        // display.
        updateTimerSetSelector();
        updateScreenList();
    }
}
