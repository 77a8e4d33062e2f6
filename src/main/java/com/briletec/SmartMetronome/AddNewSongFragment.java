/*
 * Lets the user name a new song and creates it at the head of the song list, then opens the
 * fixed-tempo or program editor on it. onViewCreated wires the close button and the two create
 * buttons. addNewSong inserts the song, renumbers all three set lists, saves, refreshes the menu's
 * adapters and asks MainActivity to open the editor. The fragment needs a MainActivity host:
 * onViewCreated reads the safe top inset from it, and addNewSong saves and opens editors through
 * it.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Names a new song and opens its editor: TempoSetFragment for a fixed tempo, ProgramFragment for a
 * program. The song is inserted at index 0 first; both editors take it out again when it is left
 * unsaved.
 */
public class AddNewSongFragment extends Fragment {

    private MainActivity mActivity;
    private EditText mEditTextSongName;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept, so mActivity stays null otherwise; closeFragment
        // checks for that before using it.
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
        return inflater.inflate(R.layout.fragment_addnewsong, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEditTextSongName = view.findViewById(R.id.editTextSongName);
        view.findViewById(R.id.btnCloseInAddNewSong).setOnClickListener(v -> closeFragment());
        view.findViewById(R.id.btnFixedTempoInAddNewSong).setOnClickListener(v -> addNewSong(true));
        view.findViewById(R.id.btnProgramInAddNewSong).setOnClickListener(v -> addNewSong(false));
        // The top padding keeps the sheet below the status bar or display cutout, using the inset
        // MainActivity recorded from the window insets.
        view.setPadding(0, mActivity.getSafeInsetTop(), 0, 0);
    }

    private void addNewSong(boolean fixedMode) {
        // Every new song gets 200 empty rows, whether it is a fixed-tempo song or a program.
        ArrayList<ProgramItem> programItems = new ArrayList<>(200);
        for (int n = 0; n < 200; n++) {
            programItems.add(new ProgramItem());
        }
        // Every set-list entry moves up by one, so it keeps pointing at its song.
        GlobalManager.sProgramLists.add(0, new Program(mEditTextSongName.getText().toString(), programItems, fixedMode));
        // All three set lists hold indices into sProgramLists; for example an entry 3 becomes 4
        // because the song that was at index 3 is now at index 4.
        for (ArrayList<Integer> setList : Arrays.asList(GlobalManager.sSetLists1, GlobalManager.sSetLists2, GlobalManager.sSetLists3)) {
            for (int i = 0; i < setList.size(); i++) {
                setList.set(i, setList.get(i) + 1);
            }
        }
        // Saving comes after the renumbering so the stored song list and the stored set lists
        // agree.
        MenuFragment.saveLists(mActivity);
        mActivity.getMenuFragment().notifyAdapters();
        // Index 0 is the song just inserted, so the editor opens on it.
        GlobalManager.sProgramSelected = 0;
        // As in SongListAdapter.openSong, only TempoSetFragment gives accessibility back.
        if (fixedMode) {
            mActivity.openTempoSetFragment(true);
            setImportantForAccessibility(false);
        } else {
            mActivity.openProgramFragment(true);
        }
    }

    public void setImportantForAccessibility(boolean enabled) {
        requireView().setImportantForAccessibility(enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public void closeFragment() {
        if (mActivity == null) {
            return;
        }
        // commitAllowingStateLoss lets the sheet close even after the activity has saved its
        // state.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .remove(this).commitAllowingStateLoss();
        // Accessibility goes back to the menu sheet that this sheet covered.
        mActivity.getMenuFragment().setImportantForAccessibility(true);
    }
}
