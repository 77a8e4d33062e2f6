/*
 * Shows a RecyclerView of the non-fixed entries of GlobalManager.sProgramLists. A tap hands a copy
 * of that program's rows to the ProgramFragment. The list is filtered once, when the view is
 * created, into indexes, which maps each row position to its index in sProgramLists. load() uses
 * that index to set sProgramSelected and fill the editor, then closeFragment() removes this
 * fragment and gives accessibility back to the editor. The fragment reaches the activity, the
 * editor and the shared GlobalManager state only through mActivity, which onAttach sets.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Opened by ProgramFragment's folder button: lists the saved programs (not the fixed-tempo songs)
 * and makes the one tapped the program being edited, its rows loaded into the editor.
 */
public class ProgramListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so closeFragment() does nothing when it is called
     * after the fragment has left its activity.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        // Registers this instance with the activity, so the activity holds a reference to the open
        // list.
        mActivity.setProgramListFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_programlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Maps row positions to sProgramLists indices. With entries [fixed, program, fixed,
        // program], indexes becomes [1, 3], so tapping row 1 loads entry 3.
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < GlobalManager.sProgramLists.size(); i++) {
            if (!GlobalManager.sProgramLists.get(i).isFixedMode()) {
                indexes.add(i);
            }
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerProgramList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_programlist, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView textView = holder.itemView.findViewById(R.id.textViewProgramList);
                textView.setText(GlobalManager.sProgramLists.get(indexes.get(position)).getTitle());
                // The position is read when the row is tapped, not when it is bound, so a recycled
                // holder loads the entry it shows now.
                holder.itemView.setOnClickListener(v -> load(indexes.get(holder.getBindingAdapterPosition())));
            }

            @Override
            public int getItemCount() {
                return indexes.size();
            }
        });
        view.findViewById(R.id.btnCloseInProgramList).setOnClickListener(v -> closeFragment());
        view.setPadding(0, mActivity.getSafeInsetTop(), 0, 0);
    }

    private void load(int index) {
        // A copy, so that editing the rows leaves the saved program as it is until it is saved.
        Gson gson = new Gson();
        ArrayList<ProgramItem> programItems = gson.fromJson(gson.toJson(GlobalManager.sProgramLists.get(index).getProgramItems()),
                new TypeToken<ArrayList<ProgramItem>>(){}.getType());
        // Only the first row starts selected. An empty program leaves the loop with nothing to
        // mark.
        for (int i = 0; i < programItems.size(); i++) {
            programItems.get(i).setSelected(i == 0);
        }
        // The loaded program is the one the editor saves to
        GlobalManager.sProgramSelected = index;
        // The editor gets the copy, not the saved list.
        mActivity.getProgramFragment().update(programItems);
        closeFragment();
    }

    public void closeFragment() {
        if (mActivity == null) {
            return;
        }
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved.
        mActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .remove(this).commitAllowingStateLoss();
        // Gives accessibility back to the editor underneath the list.
        mActivity.getProgramFragment().setImportantForAccessibility(true);
    }
}
