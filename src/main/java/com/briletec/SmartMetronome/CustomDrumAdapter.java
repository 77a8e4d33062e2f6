/*
 * Shows one row per step of the custom pattern chosen by GlobalManager.sBeatPattern, with eight
 * toggle buttons that each map to one bit of that step's int in DrumPattern.patterns.
 * onBindViewHolder reads the pattern from the shared GlobalManager.sDrumPatterns list and sets
 * each button's selected state from its bit. It also attaches a click listener to each button that
 * flips the bit, writes the pattern back to the list, restarts playback through MainActivity while
 * GlobalManager.sPlaying is set, and saves the pattern as Gson JSON in SharedPreferences.
 * getItemCount derives the row count from the same pattern, so both methods need sBeatPattern to
 * point at a valid entry. setImportantForAccessibility rebinds every row to show it to, or hide it
 * from, accessibility services.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Locale;

public class CustomDrumAdapter extends RecyclerView.Adapter<CustomDrumAdapter.ViewHolder> {
    /**
     * Held as MainActivity rather than Context so the click handlers can call startMetronome and
     * startForegroundService, and can read strings and preferences from it.
     */
    private final MainActivity mActivity;
    /**
     * When false, bound rows and their buttons are hidden from accessibility services; it starts
     * true so rows are reachable by default.
     */
    private boolean mImportantForAccessibility = true;

    /**
     * The context must be a MainActivity; any other Context makes this cast throw
     * ClassCastException at construction.
     */
    CustomDrumAdapter(Context context) {
        mActivity = (MainActivity) context;
    }

    /**
     * Inflates one row; attachToRoot is false because RecyclerView adds the returned view to the
     * parent itself.
     */
    @Override
    public CustomDrumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_customdrum, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Runs each time a row is shown or rebound after notifyDataSetChanged, so every button state
     * and listener is rebuilt from the pattern on each bind, replacing any listener left on a
     * recycled holder.
     */
    @Override
    public void onBindViewHolder(CustomDrumAdapter.ViewHolder holder, int position) {
        // Pattern ids are offset by 100 from their list index, so sBeatPattern 111 reads index 11.
        // Every listener below captures this same object, so edits go into it directly.
        DrumPattern mDrumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
        // Rows are numbered from zero and formatted with the device locale, so the digits follow
        // the user's language settings.
        holder.mTextViewCustomDrumNo.setText(String.format(Locale.getDefault(), "%d", holder.getBindingAdapterPosition()));
        // NO_HIDE_DESCENDANTS hides both the row and every button inside it from accessibility
        // services, not only the row container.
        holder.itemView.setImportantForAccessibility(mImportantForAccessibility
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Each step's int is a bitmask with button n on bit n-1, so button 1 tests value 1. For
        // example, a step holding 5 (binary 101) shows buttons 1 and 3 as selected.
        holder.mImgViewCustomDrum1.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 0.0)) != 0);
        // The position is read again at click time through getBindingAdapterPosition, so the bit
        // changed belongs to the row the holder shows when tapped.
        holder.mImgViewCustomDrum1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button is toggled first, and its new selected state then decides whether the
                // bit is set or cleared, which keeps the button and the bit in step.
                holder.mImgViewCustomDrum1.setSelected(!holder.mImgViewCustomDrum1.isSelected());
                if (holder.mImgViewCustomDrum1.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 0.0);
                } else {
                    // AND with the complement clears only this bit: a step of 3 becomes 2 when
                    // button 1 is turned off.
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 0.0);
                }
                // Stores the edited pattern back at the same offset index in the shared list.
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                // While playback runs, the metronome and foreground service are started again so
                // that they pick up the edited pattern.
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                // Serializes the whole pattern to JSON and saves it with apply(), which commits
                // the change to memory at once and writes to disk asynchronously without blocking
                // the click handler.
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                // Pattern 111 is saved under the drum key, while every other pattern id shares the
                // percussion key.
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 2 uses bit 1 (value 2); its listener repeats the toggle, restart and save steps
        // of button 1.
        holder.mImgViewCustomDrum2.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 1.0)) != 0);
        holder.mImgViewCustomDrum2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum2.setSelected(!holder.mImgViewCustomDrum2.isSelected());
                if (holder.mImgViewCustomDrum2.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 1.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 1.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 3 uses bit 2 (value 4); a step of 6 shows buttons 2 and 3 selected.
        holder.mImgViewCustomDrum3.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 2.0)) != 0);
        holder.mImgViewCustomDrum3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum3.setSelected(!holder.mImgViewCustomDrum3.isSelected());
                if (holder.mImgViewCustomDrum3.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 2.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 2.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 4 uses bit 3 (value 8).
        holder.mImgViewCustomDrum4.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 3.0)) != 0);
        holder.mImgViewCustomDrum4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum4.setSelected(!holder.mImgViewCustomDrum4.isSelected());
                if (holder.mImgViewCustomDrum4.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 3.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 3.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 5 uses bit 4 (value 16).
        holder.mImgViewCustomDrum5.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 4.0)) != 0);
        holder.mImgViewCustomDrum5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum5.setSelected(!holder.mImgViewCustomDrum5.isSelected());
                if (holder.mImgViewCustomDrum5.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 4.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 4.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 6 uses bit 5 (value 32).
        holder.mImgViewCustomDrum6.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 5.0)) != 0);
        holder.mImgViewCustomDrum6.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum6.setSelected(!holder.mImgViewCustomDrum6.isSelected());
                if (holder.mImgViewCustomDrum6.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 5.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 5.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 7 uses bit 6 (value 64).
        holder.mImgViewCustomDrum7.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 6.0)) != 0);
        holder.mImgViewCustomDrum7.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum7.setSelected(!holder.mImgViewCustomDrum7.isSelected());
                if (holder.mImgViewCustomDrum7.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 6.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 6.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Button 8 uses bit 7 (value 128), the highest bit these rows touch; a step holding 255
        // shows all eight buttons selected.
        holder.mImgViewCustomDrum8.setSelected((mDrumPattern.patterns[holder.getBindingAdapterPosition()] & (int) Math.pow(2.0, 7.0)) != 0);
        holder.mImgViewCustomDrum8.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                holder.mImgViewCustomDrum8.setSelected(!holder.mImgViewCustomDrum8.isSelected());
                if (holder.mImgViewCustomDrum8.isSelected()) {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] |= (int) Math.pow(2.0, 7.0);
                } else {
                    mDrumPattern.patterns[holder.getBindingAdapterPosition()] &= ~(int) Math.pow(2.0, 7.0);
                }
                GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100 , mDrumPattern);
                if (GlobalManager.sPlaying) {
                    mActivity.startMetronome();
                    mActivity.startForegroundService();
                }
                SharedPreferences sp = mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String objJson = gson.toJson(mDrumPattern);
                SharedPreferences.Editor e = sp.edit();
                e.putString(GlobalManager.sBeatPattern == 111 ? "customdrumpattern" : "custompercussionpattern", objJson).apply();
            }
        });

        // Spoken labels for buttons 2 to 8 depend on the pattern: id 111 gets drum-kit names and
        // any other id gets percussion names. Button 1 receives no description here.
        if (GlobalManager.sBeatPattern == 111) {
            holder.mImgViewCustomDrum2.setContentDescription(mActivity.getString(R.string.BassDrum));
            holder.mImgViewCustomDrum3.setContentDescription(mActivity.getString(R.string.ClosedHihat));
            holder.mImgViewCustomDrum4.setContentDescription(mActivity.getString(R.string.OpenHihat));
            holder.mImgViewCustomDrum5.setContentDescription(mActivity.getString(R.string.SnareDrum));
            holder.mImgViewCustomDrum6.setContentDescription(mActivity.getString(R.string.HighTom));
            holder.mImgViewCustomDrum7.setContentDescription(mActivity.getString(R.string.LowTom));
            holder.mImgViewCustomDrum8.setContentDescription(mActivity.getString(R.string.RideCymbal));
        } else {
            holder.mImgViewCustomDrum2.setContentDescription(mActivity.getString(R.string.AgogoBell));
            holder.mImgViewCustomDrum3.setContentDescription(mActivity.getString(R.string.GuiroShort));
            holder.mImgViewCustomDrum4.setContentDescription(mActivity.getString(R.string.GuiroLong));
            holder.mImgViewCustomDrum5.setContentDescription(mActivity.getString(R.string.CongaClose));
            holder.mImgViewCustomDrum6.setContentDescription(mActivity.getString(R.string.CongaOpen));
            holder.mImgViewCustomDrum7.setContentDescription(mActivity.getString(R.string.Maracas));
            holder.mImgViewCustomDrum8.setContentDescription(mActivity.getString(R.string.Claves));
        }
    }

    /**
     * Row count is bars times measures times subdivision, cast to int. For example, 2 bars of 4
     * measures at subdivision 4 gives 32 rows, one per patterns entry. The patterns array must
     * hold at least that many entries for binding to stay in range.
     */
    @Override
    public int getItemCount() {
        DrumPattern mDrumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
        return (int) (mDrumPattern.numberOfBars * mDrumPattern.measures * mDrumPattern.subdivision);
    }

    /**
     * Caches a row's views once per inflated layout, so binding does not repeat findViewById
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout customDrumItem;
        final TextView mTextViewCustomDrumNo;
        final Button mImgViewCustomDrum1;
        final Button mImgViewCustomDrum2;
        final Button mImgViewCustomDrum3;
        final Button mImgViewCustomDrum4;
        final Button mImgViewCustomDrum5;
        final Button mImgViewCustomDrum6;
        final Button mImgViewCustomDrum7;
        final Button mImgViewCustomDrum8;

        /**
         * Looks up the number label and the eight toggle buttons by their ids in item_customdrum;
         * the bit each button controls is fixed by its number.
         */
        ViewHolder(View itemView) {
            super(itemView);
            customDrumItem = itemView.findViewById(R.id.programItem);
            mTextViewCustomDrumNo = itemView.findViewById(R.id.textViewCustomDrumNo);
            mImgViewCustomDrum1 = itemView.findViewById(R.id.imgViewCustomDrum1);
            mImgViewCustomDrum2 = itemView.findViewById(R.id.imgViewCustomDrum2);
            mImgViewCustomDrum3 = itemView.findViewById(R.id.imgViewCustomDrum3);
            mImgViewCustomDrum4 = itemView.findViewById(R.id.imgViewCustomDrum4);
            mImgViewCustomDrum5 = itemView.findViewById(R.id.imgViewCustomDrum5);
            mImgViewCustomDrum6 = itemView.findViewById(R.id.imgViewCustomDrum6);
            mImgViewCustomDrum7 = itemView.findViewById(R.id.imgViewCustomDrum7);
            mImgViewCustomDrum8 = itemView.findViewById(R.id.imgViewCustomDrum8);
        }
    }

    /**
     * Takes a boxed Boolean that is unboxed into the field, so passing null throws
     * NullPointerException.
     */
    public void setImportantForAccessibility(Boolean importantForAccessibility) {
        mImportantForAccessibility = importantForAccessibility;
        // Rebinds every row so the new accessibility setting applies to rows already on screen,
        // not only to rows bound later.
        this.notifyDataSetChanged();
    }
}
