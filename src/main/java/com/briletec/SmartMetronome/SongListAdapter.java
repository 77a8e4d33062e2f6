/*
 * Binds each entry of GlobalManager.sProgramLists to a row and takes the row's behaviour from the
 * type of its owner fragment. On SongListFragment the Delete button is shown and calls
 * deleteSong(). On SetListFragment it is hidden, and a tap calls addSong(). On any other owner, a
 * tap goes through openSong(), which records the song as sProgramSelected before opening its
 * editor.
 */
package com.briletec.SmartMetronome;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists GlobalManager.sProgramLists. On the song list page a tap opens the song's editor; on a
 * set-list page a tap adds the song to that set list.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {
    /**
     * Either a SongListFragment or a SetListFragment. The instanceof checks in onBindViewHolder
     * pick the behaviour from it.
     */
    private final Fragment mFragment;

    SongListAdapter(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Opens the editor of song index: TempoSetFragment for a fixed tempo, else ProgramFragment.
     * Only TempoSetFragment gives accessibility back to the menu when it closes.
     */
    private static void openSong(MainActivity activity, int index) {
        GlobalManager.sProgramSelected = index;
        if (GlobalManager.sProgramLists.get(index).isFixedMode()) {
            activity.openTempoSetFragment(false);
            // The tempo editor covers the menu, so the menu is hidden from accessibility services
            // while the editor is open.
            activity.getMenuFragment().setImportantForAccessibility(false);
        } else {
            activity.openProgramFragment(false);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_songlist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mTextViewSongList.setText(GlobalManager.sProgramLists.get(position).getTitle());
        holder.mBtnDelete.setVisibility(mFragment instanceof SongListFragment ? View.VISIBLE : View.GONE);
        holder.mSongListItem.setOnClickListener(v -> {
            if (mFragment instanceof SetListFragment) {
                ((SetListFragment) mFragment).addSong(holder.getBindingAdapterPosition());
            } else {
                // The hosting activity is the MainActivity. requireActivity() throws if the
                // fragment is detached.
                openSong((MainActivity) mFragment.requireActivity(), holder.getBindingAdapterPosition());
            }
        });
        // Can only fire on the song list page, the one page where the button is visible.
        holder.mBtnDelete.setOnClickListener(v -> ((SongListFragment) mFragment).deleteSong(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Every song is listed, fixed-tempo or not, unlike in ProgramListFragment.
        return GlobalManager.sProgramLists.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mSongListItem;
        final TextView mTextViewSongList;
        final Button mBtnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            mSongListItem = itemView.findViewById(R.id.songlistItem);
            mTextViewSongList = itemView.findViewById(R.id.textViewSongList);
            mBtnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
