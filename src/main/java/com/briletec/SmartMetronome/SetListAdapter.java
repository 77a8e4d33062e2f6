/*
 * Reads the set list live from its SetListFragment on every bind and count. It therefore shows
 * whatever the fragment's list holds after notifyDataSetChanged(). Taps go back to the fragment:
 * tapping the row plays from that entry, and the Delete button removes it.
 */
package com.briletec.SmartMetronome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the songs of one set list, which holds indices into GlobalManager.sProgramLists.
 */
public class SetListAdapter extends RecyclerView.Adapter<SetListAdapter.ViewHolder> {
    private final SetListFragment mFragment;

    SetListAdapter(SetListFragment fragment) {
        mFragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setlist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Two lookups. The position gives an entry of the set list, and that entry is the index of
        // the song whose title is shown. A song listed twice shows twice.
        holder.mTextViewSetList.setText(GlobalManager.sProgramLists.get(mFragment.getSetList().get(position)).getTitle());
        // Positions are read at tap time, so after a removal the remaining rows report their
        // current place.
        holder.mSetListItem.setOnClickListener(v -> mFragment.playSong(holder.getBindingAdapterPosition()));
        holder.mBtnDelete.setOnClickListener(v -> mFragment.removeSong(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // The count comes from the fragment's current list, so it matches what onBindViewHolder
        // reads.
        return mFragment.getSetList().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mSetListItem;
        final TextView mTextViewSetList;
        final Button mBtnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            mSetListItem = itemView.findViewById(R.id.setlistItem);
            mTextViewSetList = itemView.findViewById(R.id.textViewSetList);
            mBtnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
