/*
 * Binds each TimerMenu of the currently selected set to a row and writes user edits straight back
 * into those same menu objects, then asks the setting fragment to save them. Every bind reads edit
 * mode from the fragment and the running state and current menu from GlobalManager, so rows only
 * change when the adapter is told to rebind them. A menu's time changes through a dialog of three
 * number pickers that writes an H:MM:SS string, while title and bpm changes flow through text
 * watchers.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the selected timer set's menus: title, bpm and time. Fields are editable only in edit
 * mode; the time is picked in dialog_selecttimertime. While the timer runs, the current menu is
 * highlighted and shows its remaining time.
 */
public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.ViewHolder> {
    private final MainActivity mActivity;
    /**
     * Minimum row height in pixels, applied to every inflated row.
     */
    private final int mRowHeight;

    TimerAdapter(MainActivity activity, int rowHeightPx) {
        mActivity = activity;
        mRowHeight = rowHeightPx;
    }

    /**
     * The list is looked up again on each call, so a change of selected set shows without a new
     * adapter; an invalid index yields an empty list and therefore no rows.
     */
    private ArrayList<TimerMenu> menus() {
        return TimerSetStore.menusAt(GlobalManager.sTimerSelected);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false);
        view.setMinimumHeight(mRowHeight);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The fragment may be absent, in which case the rows are shown as not editable.
        TimerSettingFragment fragment = mActivity.getTimerSettingFragment();
        TimerMenu menu = menus().get(position);
        boolean editing = fragment != null && fragment.isEditing();
        // The waiting-to-start phase counts as not running, so during it rows show full times and
        // the stored selection.
        boolean running = GlobalManager.sTimerPlaying && !GlobalManager.sWaitingTimerStart;
        ThemePalette palette = ThemePalette.auxiliary(mActivity);

        int second = TimerSet.secondsOf(menu.getTime());
        // The playing menu shows its remaining time. For example, "0:05:00" is 300 s; after 75
        // elapsed seconds it shows 225 s, which is "0:03:45".
        if (running && position == GlobalManager.sTimerCurMenu) second -= GlobalManager.sTimerCurSecond;
        // While running, the highlight follows the playing menu; otherwise it follows each menu's
        // selected flag.
        boolean current = running ? position == GlobalManager.sTimerCurMenu : menu.isSelected();

        // The flag stays up while the fields are filled in code, so FieldWatcher ignores these
        // changes and saves nothing.
        holder.mBinding = true;
        // The default name is numbered from 1 and is visible whenever the title is empty.
        holder.mEditTextTimer.setHint(mActivity.getString(R.string.TimerMenuDefaultName, position + 1));
        holder.mEditTextTimer.setText(menu.getTitle());
        holder.mEditTextBpm.setText(menu.getBpm());
        // Hours are not wrapped: 90061 s shows as "25:01:01". The display uses the device locale,
        // while the stored string at the dialog uses Locale.US so that secondsOf can parse it.
        holder.mEditTextTime.setText(String.format(Locale.getDefault(), "%d:%02d:%02d", second / 3600, (second / 60) % 60, second % 60));
        holder.mBinding = false;

        // All three fields share the edit-mode enabled state and the theme colours.
        for (EditText editText : new EditText[] { holder.mEditTextTimer, holder.mEditTextBpm, holder.mEditTextTime }) {
            editText.setEnabled(editing);
            editText.setTextColor(palette.text);
            editText.setHintTextColor(palette.muted);
        }
        // The sort handle appears only in edit mode; GONE also frees its space.
        holder.mImgBtnSort.setVisibility(editing ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? palette.selected : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return menus().size();
    }

    // pick the time of a row with three pickers, then save and refresh the totals
    private void showTimeDialog(int position) {
        // The click can arrive with a stale position, such as -1 after a removal, so it is checked
        // against the current list.
        if (position < 0 || position >= menus().size()) return;
        TimerMenu menu = menus().get(position);
        int second = TimerSet.secondsOf(menu.getTime());
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_selecttimertime, null);
        NumberPicker hour = view.findViewById(R.id.pickerTimerTimeHour);
        NumberPicker minute = view.findViewById(R.id.pickerTimerTimeMinute);
        NumberPicker sec = view.findViewById(R.id.pickerTimerTimeSecond);
        // The pickers cover 0:00:00 to 23:59:59.
        hour.setMaxValue(23);
        minute.setMaxValue(59);
        sec.setMaxValue(59);
        hour.setValue(second / 3600);
        minute.setValue((second / 60) % 60);
        sec.setValue(second % 60);
        new AlertDialog.Builder(mActivity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Writes to the menu object captured when the dialog opened, so a reordering
                    // while the dialog is open doesn't redirect the change.
                    menu.setTime(String.format(Locale.US, "%d:%02d:%02d", hour.getValue(), minute.getValue(), sec.getValue()));
                    TimerSettingFragment fragment = mActivity.getTimerSettingFragment();
                    if (fragment != null) {
                        // The set is saved first, then updateTimer refreshes the totals that
                        // depend on the new time.
                        fragment.saveData();
                        fragment.updateTimer();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final EditText mEditTextTimer;
        final EditText mEditTextBpm;
        final EditText mEditTextTime;
        final ImageButton mImgBtnSort;
        // true while onBindViewHolder fills the fields, so the watchers do not write back
        boolean mBinding;

        @SuppressLint("ClickableViewAccessibility")
        ViewHolder(View itemView) {
            super(itemView);
            mEditTextTimer = itemView.findViewById(R.id.editTextTimer);
            mEditTextBpm = itemView.findViewById(R.id.editTextBpmInTimer);
            mEditTextTime = itemView.findViewById(R.id.editTextTime);
            mImgBtnSort = itemView.findViewById(R.id.imgBtnSort);

            // false routes typed text to the title and true to the bpm; the time field has no
            // watcher.
            mEditTextTimer.addTextChangedListener(new FieldWatcher(false));
            mEditTextBpm.addTextChangedListener(new FieldWatcher(true));
            // Focusing a title or bpm field tells the fragment which row is being edited.
            mEditTextTimer.setOnFocusChangeListener((v, hasFocus) -> focusRow(hasFocus));
            mEditTextBpm.setOnFocusChangeListener((v, hasFocus) -> focusRow(hasFocus));
            // The position is read at click time, so it stays correct after rows move.
            mEditTextTime.setOnClickListener(v -> showTimeDialog(getBindingAdapterPosition()));
            mImgBtnSort.setOnTouchListener((v, event) -> {
                TimerSettingFragment fragment = mActivity.getTimerSettingFragment();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && fragment != null) {
                    // The drag starts on the first touch of the handle; returning false leaves the
                    // event to the normal handling.
                    fragment.getItemTouchHelper().startDrag(this);
                }
                return false;
            });
        }

        private void focusRow(boolean hasFocus) {
            TimerSettingFragment fragment = mActivity.getTimerSettingFragment();
            if (hasFocus && fragment != null) fragment.setEditItem(getBindingAdapterPosition());
        }

        // writes a typed title or bpm into the row's menu and saves the set
        private class FieldWatcher implements TextWatcher {
            private final boolean mBpm;

            FieldWatcher(boolean bpm) {
                mBpm = bpm;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int position = getBindingAdapterPosition();
                // Skips changes made during binding, and positions that are stale or outside the
                // list.
                if (mBinding || position < 0 || position >= menus().size()) return;
                if (mBpm) menus().get(position).setBpm(s.toString());
                else menus().get(position).setTitle(s.toString());
                TimerSettingFragment fragment = mActivity.getTimerSettingFragment();
                // Every keystroke saves the whole set.
                if (fragment != null) fragment.saveData();
            }
        }
    }
}
