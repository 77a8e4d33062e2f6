/*
 * Shows one row per song total from PracticeLog.songTotals. setTotals replaces the whole list and
 * redraws every row. Times come in seconds and are formatted by LogFragment.formatDuration.
 */
package com.briletec.SmartMetronome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the practice log: song and time. Time played without a song is shown as "Metronome".
 */
public class PracticeLogAdapter extends RecyclerView.Adapter<PracticeLogAdapter.ViewHolder> {
    /**
     * Starts empty, so the list shows no rows before the first setTotals.
     */
    private ArrayList<PracticeLog.SongTotal> mTotals = new ArrayList<>();

    void setTotals(ArrayList<PracticeLog.SongTotal> totals) {
        // Keeps the caller's list itself.
        mTotals = totals;
        notifyDataSetChanged();
    }

    @Override
    public PracticeLogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_practicelog, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PracticeLogAdapter.ViewHolder holder, int position) {
        PracticeLog.SongTotal total = mTotals.get(position);
        // The empty title is the entry that record stores for time with a null or empty song.
        if (total.song.isEmpty()) {
            holder.mTextViewSong.setText(R.string.Metronome);
        } else {
            holder.mTextViewSong.setText(total.song);
        }
        holder.mTextViewTime.setText(LogFragment.formatDuration(total.seconds));
    }

    @Override
    public int getItemCount() {
        return mTotals.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewSong;
        TextView mTextViewTime;

        ViewHolder(View itemView) {
            super(itemView);
            mTextViewSong = itemView.findViewById(R.id.textViewPracticeLogSong);
            mTextViewTime = itemView.findViewById(R.id.textViewPracticeLogTime);
        }
    }
}
