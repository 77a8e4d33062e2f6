/*
 * Shows practice time for a chosen span (today, yesterday, week, month, year) as a chart, a total
 * and a per-song list, with arrows stepping back through earlier weeks or months. onViewCreated
 * binds views and handlers, then calls selectPeriod(TODAY), which resets the offset and calls
 * reload; reload flushes the activity's in-progress log, queries PracticeLog for buckets and song
 * totals and refreshes chart, list, labels and arrow states. mPeriod and mOffset are the state
 * every handler changes before reloading. The host MainActivity is held only between onAttach and
 * onDetach, and reload and closeFragment do nothing without it.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LogFragment extends Fragment {

    /**
     * Set only when the host is a MainActivity and cleared on detach; each use checks it for null
     * first.
     */
    private MainActivity mActivity;

    private View mHeader;
    private TextView mTitle;
    private TextView mTabToday, mTabYesterday, mTabWeek, mTabMonth, mTabYear;
    private TextView mPeriodLabel, mTotalLabel, mEmptyLabel;
    private ImageButton mPreviousButton, mForwardButton;
    private PracticeLogChartView mChart;
    private RecyclerView mRecycler;
    private PracticeLogAdapter mAdapter;

    private PracticeLog.Period mPeriod = PracticeLog.Period.TODAY;
    /**
     * Changed only by the arrow handlers within 0 to PracticeLog.maxOffset(mPeriod), and reset by
     * selectPeriod.
     */
    private int mOffset = 0; // 0=今期間、1以上=過去へ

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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabToday = view.findViewById(R.id.textViewLogPeriodToday);
        mTabYesterday = view.findViewById(R.id.textViewLogPeriodYesterday);
        mTabWeek = view.findViewById(R.id.textViewLogPeriodWeek);
        mTabMonth = view.findViewById(R.id.textViewLogPeriodMonth);
        mTabYear = view.findViewById(R.id.textViewLogPeriodYear);
        mPeriodLabel = view.findViewById(R.id.textViewLogPeriodLabel);
        mTotalLabel = view.findViewById(R.id.textViewLogTotal);
        mEmptyLabel = view.findViewById(R.id.textViewLogEmpty);
        mPreviousButton = view.findViewById(R.id.imgBtnLogPrevious);
        mForwardButton = view.findViewById(R.id.imgBtnLogForward);
        mChart = view.findViewById(R.id.chartPracticeLog);
        mRecycler = view.findViewById(R.id.recyclerPracticeLog);
        mHeader = view.findViewById(R.id.viewHeaderInLog);
        mTitle = view.findViewById(R.id.textViewLogTitle);

        // タイトルを SafeArea Top + 8dp の位置に設定
        if (mActivity != null) {
            // 8dp in pixels, e.g. 24 px at density 3, added to the activity's top safe inset.
            int titleMargin = (int) (8.0f * mActivity.getDensity());
            // The cast requires the title's parent to be a ConstraintLayout; any other parent
            // throws ClassCastException here.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTitle.getLayoutParams();
            layoutParams.topMargin = mActivity.getSafeInsetTop() + titleMargin;
            mTitle.setLayoutParams(layoutParams);
        }

        View closeButton = view.findViewById(R.id.imgBtnCloseInLog);
        closeButton.setOnClickListener(view1 -> closeFragment());

        View infoButton = view.findViewById(R.id.imgBtnInfoInLog);
        infoButton.setOnClickListener(view1 -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.AboutPracticeLog)
                .setMessage(R.string.AboutPracticeLogDetail)
                .setPositiveButton(android.R.string.ok, null)
                .show());

        updateColor();

        // The adapter must exist before selectPeriod below, whose reload fills it.
        mAdapter = new PracticeLogAdapter();
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mTabToday.setOnClickListener(view1 -> selectPeriod(PracticeLog.Period.TODAY));
        mTabYesterday.setOnClickListener(view1 -> selectPeriod(PracticeLog.Period.YESTERDAY));
        mTabWeek.setOnClickListener(view1 -> selectPeriod(PracticeLog.Period.WEEK));
        mTabMonth.setOnClickListener(view1 -> selectPeriod(PracticeLog.Period.MONTH));
        mTabYear.setOnClickListener(view1 -> selectPeriod(PracticeLog.Period.YEAR));

        mPreviousButton.setOnClickListener(view1 -> {
            // Stepping back stops at the oldest offset PracticeLog allows; reload runs either way
            // and recomputes the button states.
            if (mOffset < PracticeLog.maxOffset(mPeriod)) {
                mOffset++;
            }
            reload();
        });
        mForwardButton.setOnClickListener(view1 -> {
            // Stepping forward stops at the current span, offset 0.
            if (mOffset > 0) {
                mOffset--;
            }
            reload();
        });

        // Sets the initial tab look and runs the first load.
        selectPeriod(PracticeLog.Period.TODAY);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload(); // 加算された実績をグラフへ反映
        updateColor();
    }

    private void closeFragment() {
        // Nothing happens once detached, because the menu fragment is reached through the
        // activity.
        if (mActivity == null) {
            return;
        }
        mActivity.getMenuFragment().closeFragment();
    }

    private void updateColor() {
        if (mHeader != null) {
            mHeader.setBackgroundColor(ThemePalette.STANDARD.background);
        }
    }

    private void selectPeriod(PracticeLog.Period period) {
        mPeriod = period;
        mOffset = 0; // 期間を切り替えたら今期間へ戻す
        updateTabAppearance();
        reload();
    }

    private void updateTabAppearance() {
        final int inactiveText = Color.parseColor("#1C1C1C");
        mTabToday.setTextColor(mPeriod == PracticeLog.Period.TODAY ? ThemePalette.ACCENT : inactiveText);
        mTabYesterday.setTextColor(mPeriod == PracticeLog.Period.YESTERDAY ? ThemePalette.ACCENT : inactiveText);
        mTabWeek.setTextColor(mPeriod == PracticeLog.Period.WEEK ? ThemePalette.ACCENT : inactiveText);
        mTabMonth.setTextColor(mPeriod == PracticeLog.Period.MONTH ? ThemePalette.ACCENT : inactiveText);
        mTabYear.setTextColor(mPeriod == PracticeLog.Period.YEAR ? ThemePalette.ACCENT : inactiveText);
        // Both arrays must keep the same order, since index i pairs a tab with its period.
        TextView[] tabs = {mTabToday, mTabYesterday, mTabWeek, mTabMonth, mTabYear};
        PracticeLog.Period[] periods = {PracticeLog.Period.TODAY, PracticeLog.Period.YESTERDAY, PracticeLog.Period.WEEK, PracticeLog.Period.MONTH, PracticeLog.Period.YEAR};
        // The loop sets the final look, overriding the text colours above: the selected tab gets
        // white text on an accent pill, the others a transparent background and the inactive
        // colour.
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = (periods[i] == mPeriod);
            GradientDrawable background = new GradientDrawable();
            // 10dp corner radius in pixels, e.g. 20 px at density 2.
            background.setCornerRadius(10.0f * getResources().getDisplayMetrics().density);
            background.setColor(selected ? ThemePalette.ACCENT : Color.TRANSPARENT);
            tabs[i].setBackground(background);
            tabs[i].setTextColor(selected ? Color.WHITE : inactiveText);
        }
    }

    private void reload() {
        if (mActivity == null) {
            return;
        }

        // まず進行中の記録を flush し、表示集計に漏れがないようにする
        mActivity.flushPracticeLog();

        // Both queries use the same period and offset, so chart, total and list describe the same
        // span.
        ArrayList<PracticeLog.Bucket> buckets = PracticeLog.buckets(mPeriod, mOffset);
        ArrayList<PracticeLog.SongTotal> totals = PracticeLog.songTotals(mPeriod, mOffset);

        // The second argument is true only for YEAR.
        mChart.setBuckets(buckets, mPeriod == PracticeLog.Period.YEAR);
        mAdapter.setTotals(totals);

        // The total is the sum of bucket seconds, not of the song totals.
        int totalSeconds = 0;
        for (PracticeLog.Bucket bucket : buckets) {
            totalSeconds += bucket.seconds;
        }
        mTotalLabel.setText(getString(R.string.LogTotal, formatDuration(totalSeconds)));
        mPeriodLabel.setText(periodLabel(buckets));

        // 過去送り矢印は 週/月 のみ表示
        boolean arrows = (mPeriod == PracticeLog.Period.WEEK) || (mPeriod == PracticeLog.Period.MONTH);
        // INVISIBLE keeps the arrows' layout space, and invisible arrows take no clicks, so the
        // offset stays 0 outside week and month.
        mPreviousButton.setVisibility(arrows ? View.VISIBLE : View.INVISIBLE);
        mForwardButton.setVisibility(arrows ? View.VISIBLE : View.INVISIBLE);
        // Arrow states are recomputed on every reload; alpha 0.3 dims the disabled one.
        boolean canForward = (mOffset > 0);
        boolean canPrevious = (mOffset < PracticeLog.maxOffset(mPeriod));
        mForwardButton.setEnabled(canForward);
        mForwardButton.setAlpha(canForward ? 1.0f : 0.3f);
        mPreviousButton.setEnabled(canPrevious);
        mPreviousButton.setAlpha(canPrevious ? 1.0f : 0.3f);

        // Only the song totals decide between the empty message and the list.
        boolean isEmpty = totals.isEmpty();
        mEmptyLabel.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private String periodLabel(ArrayList<PracticeLog.Bucket> buckets) {
        // No buckets gives an empty label.
        if (buckets.isEmpty()) {
            return "";
        }
        Calendar first = buckets.get(0).date;
        Calendar last = buckets.get(buckets.size() - 1).date;
        // Day tabs show one date with its weekday, WEEK the first to last bucket day, MONTH the
        // year and month of the first bucket, and YEAR or any other period a year/month range;
        // Locale.getDefault() sets the weekday language.
        switch (mPeriod) {
            case TODAY:
            case YESTERDAY:
                return new SimpleDateFormat("M/d (E)", Locale.getDefault()).format(first.getTime());
            case WEEK: {
                SimpleDateFormat format = new SimpleDateFormat("M/d", Locale.getDefault());
                return format.format(first.getTime()) + " - " + format.format(last.getTime());
            }
            case MONTH:
                return new SimpleDateFormat("yyyy/M", Locale.getDefault()).format(first.getTime());
            case YEAR:
            default: {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/M", Locale.getDefault());
                return format.format(first.getTime()) + " - " + format.format(last.getTime());
            }
        }
    }

    /**
     * Hours are not wrapped at 24: 3725 s gives "1:02:05" and 90000 s gives "25:00:00".
     */
    static String formatDuration(int totalSeconds) {
        int hour = totalSeconds / 3600;
        int minute = (totalSeconds / 60) % 60;
        int second = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%d:%02d:%02d", hour, minute, second);
    }
}
