/*
 * Hosts the song list, three set lists and a log page as tabs of a pager inside a sheet that
 * removes itself with a slide animation. onAttach hands this fragment to MainActivity. The
 * activity can then reach the four list pages through the getters and refresh all their adapters
 * at once with notifyAdapters. onViewCreated builds the pager, the tabs and the status bar look,
 * so setImportantForAccessibility needs the view to exist first. saveLists is static and writes
 * the shared GlobalManager lists to preferences with Gson, apart from any instance.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

/**
 * The menu sheet: the song list, set lists 1 to 3 and the practice log as pages of a ViewPager.
 * All pages are kept alive, so their adapters can be notified while another page is shown.
 */
public class MenuFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; closeFragment checks it for null, so a call after
     * detach does nothing.
     */
    private MainActivity mActivity;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * The list pages are created once with the fragment and handed to the pager as items, so the
     * getters and notifyAdapters reach the same instances the pager was given.
     */
    private final SongListFragment mSongListFragment = new SongListFragment();
    private final SetList1Fragment mSetList1Fragment = new SetList1Fragment();
    private final SetList2Fragment mSetList2Fragment = new SetList2Fragment();
    private final SetList3Fragment mSetList3Fragment = new SetList3Fragment();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        // Gives the activity a reference to this fragment as soon as it is attached.
        mActivity.setMenuFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Page order is tab order: titles[i] labels pages[i], so both arrays must keep the same
        // length and order. The log page is created anew each time the view is built.
        final Fragment[] pages = {mSongListFragment, mSetList1Fragment, mSetList2Fragment, mSetList3Fragment, new LogFragment()};
        final int[] titles = {R.string.SongListTitle, R.string.SetList1, R.string.SetList2, R.string.SetList3, R.string.Log};
        mViewPager = view.findViewById(R.id.viewPager);
        mTabLayout = view.findViewById(R.id.tabLayout);
        // A limit of pages.length - 1 (4 for five pages) keeps every page created, which
        // notifyAdapters relies on because it calls into all four list pages whatever tab is
        // shown.
        mViewPager.setOffscreenPageLimit(pages.length - 1);
        // The child fragment manager ties the pages' lifecycle to this fragment; with
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed and the others
        // stay started.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Builds one tab per page and takes each tab's text from getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        // The pages have light headers, so the status bar icons are drawn dark.
        mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        mActivity.applyBottomInset(view);
    }

    public SongListFragment getSongListFragment() {
        return mSongListFragment;
    }

    public SetList1Fragment getSetList1Fragment() {
        return mSetList1Fragment;
    }

    public SetList2Fragment getSetList2Fragment() {
        return mSetList2Fragment;
    }

    public SetList3Fragment getSetList3Fragment() {
        return mSetList3Fragment;
    }

    /**
     * Pages and tabs only: the add-new-song sheet is a child of the same layout and keeps its own
     * setting.
     */
    public void setImportantForAccessibility(boolean enabled) {
        // AUTO restores normal accessibility; NO_HIDE_DESCENDANTS hides the pager and the tabs,
        // and everything inside them, from accessibility services. Both views are only set after
        // onViewCreated.
        int mode = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        mViewPager.setImportantForAccessibility(mode);
        mTabLayout.setImportantForAccessibility(mode);
    }

    /**
     * Refreshes the song list and both lists of every set-list page after the shared list data
     * changes. Each page's adapters must already exist, which the offscreen limit keeps true once
     * the pages have been created.
     */
    void notifyAdapters() {
        mSongListFragment.getSongListAdapter().notifyDataSetChanged();
        for (SetListFragment setListFragment : new SetListFragment[]{mSetList1Fragment, mSetList2Fragment, mSetList3Fragment}) {
            setListFragment.getSongListAdapter().notifyDataSetChanged();
            setListFragment.getSetListAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Saves the songs and the three set lists under the keys MainActivity loads at start.
     */
    static void saveLists(Context context) {
        // All four lists go into one editor, so apply() stores them together and writes them to
        // disk in the background.
        Gson gson = new Gson();
        context.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit()
                .putString("programlists", gson.toJson(GlobalManager.sProgramLists))
                .putString("setlists1", gson.toJson(GlobalManager.sSetLists1))
                .putString("setlists2", gson.toJson(GlobalManager.sSetLists2))
                .putString("setlists3", gson.toJson(GlobalManager.sSetLists3)).apply();
    }

    public void closeFragment() {
        if (mActivity == null) {
            return;
        }
        // commitAllowingStateLoss lets the sheet close even after the activity's state was saved.
        // The two calls after it put back the main screen's status bar look and accessibility,
        // which onViewCreated and the opening had changed.
        mActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .remove(this).commitAllowingStateLoss();
        mActivity.applyMainStatusBarAppearance();
        mActivity.setImportantForAccessibility(true);
    }
}
