/*
 * The page shares the GlobalManager song and set lists with the set list pages and the running
 * program. Deleting a song has to keep all of these in step. deleteSong() removes the entry,
 * rewrites the indices in the three set lists, shifts or clears sProgramSelected, then saves
 * through MenuFragment.saveLists() and refreshes every menu adapter. Opening a new song adds
 * AddNewSongFragment into the menu's layout and keeps a reference to it for
 * getAddNewSongFragment().
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Menu page listing every saved song. A tap opens the song's editor, + opens AddNewSongFragment
 * over the menu, and Delete removes a song from the songs and the set lists.
 */
public class SongListFragment extends Fragment {

    private MainActivity mActivity;
    private final SongListAdapter mSongListAdapter = new SongListAdapter(this);
    /**
     * Replaced by a new instance each time + is tapped, and null until then.
     */
    private AddNewSongFragment mAddNewSongFragment;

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
        return inflater.inflate(R.layout.fragment_songlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerSongList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mSongListAdapter);
        view.findViewById(R.id.btnCloseInSongList).setOnClickListener(v -> mActivity.getMenuFragment().closeFragment());
        view.findViewById(R.id.imgBtnPlusInSongList).setOnClickListener(v -> openAddNewSongFragment());
        view.setPadding(0, mActivity.getSafeInsetTop(), 0, 0);
    }

    public SongListAdapter getSongListAdapter() {
        return mSongListAdapter;
    }

    public AddNewSongFragment getAddNewSongFragment() {
        return mAddNewSongFragment;
    }

    private void openAddNewSongFragment() {
        // Added inside the menu, so it goes when the menu closes.
        mAddNewSongFragment = new AddNewSongFragment();
        // getParentFragmentManager() is the manager holding this page, and R.id.relativeMenu is
        // where the new fragment is placed.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .add(R.id.relativeMenu, mAddNewSongFragment).commitAllowingStateLoss();
        // The menu is hidden from accessibility services while the new song screen lies over it.
        mActivity.getMenuFragment().setImportantForAccessibility(false);
    }

    /**
     * Asks first and shows the song's title. Nothing changes unless Delete is confirmed, and index
     * is fixed when the dialog opens.
     */
    void deleteSong(int index) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.Delete)
                .setMessage(GlobalManager.sProgramLists.get(index).getTitle())
                .setPositiveButton(R.string.Delete, (dialog, which) -> {
                    GlobalManager.sProgramLists.remove(index);
                    // Set-list entries of the song go; entries after it move down by one.
                    for (ArrayList<Integer> setList : Arrays.asList(GlobalManager.sSetLists1, GlobalManager.sSetLists2, GlobalManager.sSetLists3)) {
                        // Walks backwards so that remove(i) does not skip the next entry. Deleting
                        // song 2 from [1, 2, 3, 2]: i=3 is removed, i=2 becomes 2, i=1 is removed
                        // and i=0 is kept, giving [1, 2].
                        for (int i = setList.size() - 1; i >= 0; i--) {
                            // The Integer is unboxed here, so the comparison is by value.
                            if (setList.get(i) == index) {
                                setList.remove(i);
                            } else if (setList.get(i) > index) {
                                setList.set(i, setList.get(i) - 1);
                            }
                        }
                    }
                    // A running program keeps its song, or ends when its song was deleted.
                    if (GlobalManager.sProgramSelected > index) {
                        GlobalManager.sProgramSelected--;
                    } else if (GlobalManager.sProgramSelected == index) {
                        GlobalManager.sProgramSelected = -1;
                        mActivity.finishProgram();
                    }
                    // Saved before the menu's adapters are told to redraw.
                    MenuFragment.saveLists(mActivity);
                    mActivity.getMenuFragment().notifyAdapters();
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
