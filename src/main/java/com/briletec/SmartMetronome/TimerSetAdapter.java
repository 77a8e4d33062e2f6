/*
 * Lists every stored set with its name, menu count and total time. It reports a tap back through
 * OnTimerSetSelected with the tapped row's position.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * Rows of the timer set sheet: each set's name and summary, with a check on the selected set.
 */
public class TimerSetAdapter extends RecyclerView.Adapter<TimerSetAdapter.ViewHolder> {
    interface OnTimerSetSelected {
        void onSelected(int index);
    }

    private final Context mContext;
    /**
     * Fixed when the adapter is built, so moving the check needs a new adapter or a rebind with a
     * new index.
     */
    private final int mSelectedIndex;
    private final OnTimerSetSelected mListener;

    TimerSetAdapter(Context context, int selectedIndex, OnTimerSetSelected listener) {
        mContext = context;
        mSelectedIndex = selectedIndex;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timerset, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is below TimerSetStore.size(), so get returns a set here.
        TimerSet set = TimerSetStore.get(position);
        int total = set.totalSeconds();
        // The total is formatted like the menu rows, for example 3723 s as "1:02:03".
        String time = String.format(Locale.getDefault(), "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
        holder.mTextViewName.setText(set.getName());
        holder.mTextViewSummary.setText(mContext.getString(R.string.TimerSetSummary, set.getMenus().size(), time));
        // INVISIBLE rather than GONE keeps every row's layout the same width.
        holder.mTextViewCheck.setVisibility(position == mSelectedIndex ? View.VISIBLE : View.INVISIBLE);
        // The position is read at tap time instead of capturing position, so it stays correct if
        // rows shift.
        holder.itemView.setOnClickListener(v -> mListener.onSelected(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return TimerSetStore.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextViewName;
        final TextView mTextViewSummary;
        final TextView mTextViewCheck;

        ViewHolder(View itemView) {
            super(itemView);
            mTextViewName = itemView.findViewById(R.id.textViewTimerSetItemName);
            mTextViewSummary = itemView.findViewById(R.id.textViewTimerSetItemSummary);
            mTextViewCheck = itemView.findViewById(R.id.textViewTimerSetCheck);
        }
    }
}
