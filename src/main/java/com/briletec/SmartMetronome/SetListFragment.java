/*
 * Shared base for the three set list pages. Each subclass passes its number and its layout and
 * view ids, so one class drives all three. onViewCreated wires the upper RecyclerView to
 * mSetListAdapter and the lower one to mSongListAdapter, both created with the fragment. Every
 * change goes to the GlobalManager list picked by getSetList(), is saved with
 * MenuFragment.saveLists(), and is then shown with notifyDataSetChanged(). playSong() hands
 * playback to the activity.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Menu page of set list mNo (1 to 3): the set list's songs above, every song below. A tap on a
 * song below appends it; a tap on an entry plays the set list from there (the main screen's
 * previous/next buttons step through it), and Delete removes the entry.
 */
public class SetListFragment extends Fragment {

    private MainActivity mActivity;
    /**
     * Selects the list in getSetList(). 1 and 2 pick their own lists, and any other value picks
     * sSetLists3.
     */
    private final int mNo;
    private final int mLayout;
    private final int mRecyclerSetList;
    private final int mRecyclerSongList;
    private final int mBtnClose;
    /**
     * Created with the fragment and kept across view recreations. The getters let other code
     * refresh them.
     */
    private final SongListAdapter mSongListAdapter = new SongListAdapter(this);
    private final SetListAdapter mSetListAdapter = new SetListAdapter(this);

    SetListFragment(int no, int layout, int recyclerSetList, int recyclerSongList, int btnClose) {
        mNo = no;
        mLayout = layout;
        mRecyclerSetList = recyclerSetList;
        mRecyclerSongList = recyclerSongList;
        mBtnClose = btnClose;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerSetList = view.findViewById(mRecyclerSetList);
        recyclerSetList.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerSetList.setAdapter(mSetListAdapter);
        RecyclerView recyclerSongList = view.findViewById(mRecyclerSongList);
        recyclerSongList.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerSongList.setAdapter(mSongListAdapter);
        // The page sits inside the menu, so closing it means closing the menu.
        view.findViewById(mBtnClose).setOnClickListener(v -> mActivity.getMenuFragment().closeFragment());
        view.setPadding(0, mActivity.getSafeInsetTop(), 0, 0);
    }

    public SongListAdapter getSongListAdapter() {
        return mSongListAdapter;
    }

    public SetListAdapter getSetListAdapter() {
        return mSetListAdapter;
    }

    /**
     * Read each time, because loading the saved lists replaces the GlobalManager lists.
     */
    ArrayList<Integer> getSetList() {
        return mNo == 1 ? GlobalManager.sSetLists1 : mNo == 2 ? GlobalManager.sSetLists2 : GlobalManager.sSetLists3;
    }

    /**
     * index is a position in sProgramLists, because the lower list shows every song. The same song
     * may be added more than once.
     */
    void addSong(int index) {
        getSetList().add(index);
        MenuFragment.saveLists(mActivity);
        mSetListAdapter.notifyDataSetChanged();
    }

    void playSong(int position) {
        GlobalManager.sSetlistSelected = mNo;
        GlobalManager.sSetlistCurSong = position;
        // The entry, not the position, is the sProgramLists index of the song to play.
        GlobalManager.sProgramSelected = getSetList().get(position);
        GlobalManager.sProgramStartNo = 1;
        mActivity.startProgram();
        mActivity.getMenuFragment().closeFragment();
    }

    void removeSong(int position) {
        // remove(int) on an ArrayList<Integer> removes by position, not the Integer whose value
        // equals position.
        getSetList().remove(position);
        MenuFragment.saveLists(mActivity);
        mSetListAdapter.notifyDataSetChanged();
    }
}
