/*
 * Binds the rows of ProgramFragment to a RecyclerView, reading the fragment's current list for
 * every bind and for the count. Edits go back into the fragment: focusing a cell selects its row,
 * typing a practice number calls setPracticeNo, and the other cells open a picker dialog.
 * setImportantForAccessibility rebinds every row to show it to accessibility services or hide it.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * The 200 rows of the program fragment. Rows are read from the fragment on every bind, because
 * its list object is replaced on update. Beat, measure and tempo cells open their sheets instead
 * of the keyboard; the practice number is typed.
 */
public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {
    /**
     * Cast from the constructor's context, so the adapter must be created with a MainActivity.
     */
    private final MainActivity mActivity;
    /**
     * Zero or less keeps the height from the row layout.
     */
    private final int mRowHeight;
    private boolean mImportantForAccessibility = true;

    ProgramAdapter(Context context, int rowHeight) {
        mActivity = (MainActivity) context;
        mRowHeight = rowHeight;
    }

    @Override
    public ProgramAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program, parent, false);
        if (mRowHeight > 0) view.getLayoutParams().height = mRowHeight;
        ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder and ask for getBindingAdapterPosition when they
        // fire, so a recycled holder selects the row it shows at that moment.
        holder.mEditTextPracticeNo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) mActivity.getProgramFragment().selectItem(holder.getBindingAdapterPosition());
        });
        holder.mEditTextPracticeNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Binding sets only differing text, so this fires for typing, not for rebinds.
                if (holder.mEditTextPracticeNo.hasFocus()) mActivity.getProgramFragment().setPracticeNo(s.toString());
            }
        });
        // The beat, measure and both tempo cells share one pattern; every focus builds a new
        // dialog from its factory.
        setSheetCell(holder, holder.mEditTextBeat, () -> new SelectBeatDialog(mActivity));
        setSheetCell(holder, holder.mEditTextMeasure, () -> new SelectNumberDialog(mActivity, SelectNumberDialog.SELECTNUMBER_MEASURE));
        setSheetCell(holder, holder.mEditTextTempo, () -> new SelectTempoDialog(mActivity, true));
        setSheetCell(holder, holder.mEditTextTempoAfter, () -> new SelectTempoDialog(mActivity, false));
        return holder;
    }

    /**
     * Builds the dialog only when the cell gains focus.
     */
    private interface SheetFactory {
        Dialog create();
    }

    /**
     * The cell takes focus and the caret without the soft keyboard (TYPE_NULL while the touch is
     * handled, as the fragment's own fields do); gaining focus selects the row and opens the sheet.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setSheetCell(ViewHolder holder, EditText editText, SheetFactory sheet) {
        editText.setOnTouchListener((view, motionEvent) -> {
            int inputType = editText.getInputType();
            editText.setInputType(InputType.TYPE_NULL);
            editText.onTouchEvent(motionEvent);
            editText.setInputType(inputType);
            editText.setSelection(editText.getText().length());
            // Returning true consumes the touch, so the default EditText handling does not run
            // again with the original input type.
            return true;
        });
        // Only gaining focus opens the sheet; a tap on a cell that already has focus does not fire
        // this listener again.
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mActivity.getProgramFragment().selectItem(holder.getBindingAdapterPosition());
                sheet.create().show();
            }
        });
    }

    @Override
    public void onBindViewHolder(ProgramAdapter.ViewHolder holder, int position) {
        // Reads by position from the fragment's list each time, so a replaced list shows up at the
        // next bind.
        ProgramItem item = mActivity.getProgramFragment().getProgramItems().get(position);
        // Row numbers start at 1: position 0 shows 1.
        holder.mTextViewItemNo.setText(String.format(Locale.getDefault(), "%d", position + 1));
        // Only changed text is set, so a cell being edited keeps its caret when its row is
        // rebound.
        setTextIfChanged(holder.mEditTextPracticeNo, item.getPracticeNo());
        setTextIfChanged(holder.mEditTextBeat, item.getBeat());
        setTextIfChanged(holder.mEditTextMeasure, item.getMeasure());
        setTextIfChanged(holder.mEditTextTempo, item.getTempo());
        setTextIfChanged(holder.mEditTextTempoAfter, item.getTempoAfter());
        // Selected rows get a fill colour; the others are transparent.
        holder.itemView.setBackgroundColor(item.isSelected() ? 0xFFF7DCC6 : 0x00000000);
        // NO_HIDE_DESCENDANTS hides the row and every cell in it.
        holder.itemView.setImportantForAccessibility(mImportantForAccessibility
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private static void setTextIfChanged(EditText editText, String text) {
        // Compares as strings, because setText would move the cursor and notify watchers even for
        // equal text.
        if (!editText.getText().toString().equals(text)) editText.setText(text);
    }

    @Override
    public int getItemCount() {
        return mActivity.getProgramFragment().getProgramItems().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextViewItemNo;
        final EditText mEditTextPracticeNo;
        final EditText mEditTextBeat;
        final EditText mEditTextMeasure;
        final EditText mEditTextTempo;
        final EditText mEditTextTempoAfter;

        ViewHolder(View itemView) {
            super(itemView);
            mTextViewItemNo = itemView.findViewById(R.id.textViewItemNo);
            mEditTextPracticeNo = itemView.findViewById(R.id.editTextPracticeNo);
            mEditTextBeat = itemView.findViewById(R.id.editTextBeat);
            mEditTextMeasure = itemView.findViewById(R.id.editTextMeasure);
            mEditTextTempo = itemView.findViewById(R.id.editTextTempo);
            mEditTextTempoAfter = itemView.findViewById(R.id.editTextTempoAfter);
        }
    }

    public void setImportantForAccessibility(Boolean importantForAccessibility) {
        mImportantForAccessibility = importantForAccessibility;
        // Every row is rebound so the new flag reaches rows already on screen.
        this.notifyDataSetChanged();
    }
}
