/*
 * Turns a left swipe on a RecyclerView row into a partial slide that uncovers buttons painted on
 * the canvas behind the row. The subclass supplies each row's buttons. onChildDraw lays them out
 * and records their rectangles, and a gesture detector fed from the list's touch events hit-tests
 * taps against those rectangles. mSwipedPos links the two steps: it is set when a swipe completes
 * and cleared by recover(). recover() runs on a button tap, on a touch outside the open row, or
 * when another row is swiped open.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row to the left uncovers the buttons that instantiateUnderlayButton adds; a tap on one
 * calls its listener with the row's position. It attaches itself to the RecyclerView.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerView mRecyclerView;
    /**
     * 80 dp in pixels, for example 160 px at density 2; every button gets this width when the row
     * is fully swiped.
     */
    private final int mButtonWidth;
    /**
     * Buttons from the most recent swipe draw; only these carry rectangles, so taps are tested
     * against them.
     */
    private List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * Adapter position of the row left open, or -1 when no row is open.
     */
    private int mSwipedPos = -1;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // Drag flags are 0, so this callback never moves rows; it only swipes to the left.
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mButtonWidth = (int)(80 * context.getResources().getDisplayMetrics().density);
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : mButtons) {
                    // mRect stays null until the button has been drawn once, so a tap can't hit a
                    // button that was never shown.
                    if (button.mRect != null && button.mRect.contains(e.getX(), e.getY())) {
                        // The position is copied first because recover() resets mSwipedPos to -1
                        // before the listener runs.
                        int pos = mSwipedPos;
                        recover();
                        button.mListener.onClick(pos);
                        break;
                    }
                }
                return true;
            }
        });
        // The listener always returns false, so the RecyclerView still scrolls and dispatches
        // touches as usual; it only watches them.
        recyclerView.setOnTouchListener((v, e) -> {
            // Null when no row is open or the open row has no view holder at the moment, for
            // example after it scrolls away; touches then pass through unobserved.
            RecyclerView.ViewHolder holder = mSwipedPos < 0 ? null : recyclerView.findViewHolderForAdapterPosition(mSwipedPos);
            if (holder == null) return false;
            // Touches inside the open row's vertical span go to the tap detector; a fresh press
            // anywhere else closes the row.
            if (e.getY() >= holder.itemView.getTop() && e.getY() <= holder.itemView.getBottom()) gestureDetector.onTouchEvent(e);
            else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) recover();
            return false;
        });
        // Attaching here means constructing the helper is all a caller needs to do.
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Buttons are drawn from the right edge inward, so the first one added sits at the far right.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A row for which the subclass adds no buttons reports no swipe directions and can't be
        // swiped.
        return buttonsOf(viewHolder).isEmpty() ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getBindingAdapterPosition();
        // Swiping a different row closes the one already open; a repeat swipe of the same row
        // keeps it open.
        if (mSwipedPos != pos) recover();
        mSwipedPos = pos;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // The threshold is half the total button width as a fraction of the row width. For
        // example, 2 buttons of 160 px on a 1080 px row give 0.5*2*160/1080 ≈ 0.148. Math.max
        // guards against a width of 0 before layout.
        return 0.5f * buttonsOf(viewHolder).size() * mButtonWidth / Math.max(1, viewHolder.itemView.getWidth());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = buttonsOf(viewHolder);
            View item = viewHolder.itemView;
            // The real drag is scaled so that a drag across the full row width moves the row by
            // exactly the buttons' total width. For example, dX -540 on a 1080 px row with 2
            // buttons of 160 px gives -160.
            translationX = dX * buttons.size() * mButtonWidth / Math.max(1, item.getWidth());
            float right = item.getRight();
            // The uncovered strip is shared evenly among the buttons; in the example above each
            // one is 80 px wide.
            float width = -translationX / Math.max(1, buttons.size());
            for (UnderlayButton button : buttons) {
                button.draw(c, new RectF(right - width, item.getTop(), right, item.getBottom()));
                right -= width;
            }
            // Keeps this particular list, because buttonsOf builds new button objects on every
            // call and only these ones have rectangles.
            mButtons = buttons;
        }
        // Right drags and non-swipe states pass dX through unchanged; left swipes pass the scaled
        // value, so the row never slides past its buttons.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private List<UnderlayButton> buttonsOf(RecyclerView.ViewHolder viewHolder) {
        List<UnderlayButton> buttons = new ArrayList<>();
        // The subclass fills a fresh list on each call, so button state never carries over between
        // draws.
        instantiateUnderlayButton(viewHolder, buttons);
        return buttons;
    }

    // puts the swiped row back in place
    private void recover() {
        // The open position is read before mSwipedPos is cleared, because the reset must happen
        // even when the holder is gone.
        RecyclerView.ViewHolder holder = mSwipedPos < 0 ? null : mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
        mSwipedPos = -1;
        if (holder == null) return;
        // Removes the translation ItemTouchHelper left on the swiped row's view.
        getDefaultUIUtil().clearView(holder.itemView);
        // Asks the adapter to rebind the row at the holder's current position.
        if (mRecyclerView.getAdapter() != null) mRecyclerView.getAdapter().notifyItemChanged(holder.getBindingAdapterPosition());
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final String mText;
        private final int mColor;
        private final UnderlayButtonClickListener mListener;
        private RectF mRect;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener listener) {
            mText = text;
            mColor = color;
            mListener = listener;
        }

        // the button's colour with its text (the only caller passes no image)
        void draw(Canvas c, RectF rect) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mColor);
            c.drawRect(rect, paint);
            // Records the drawn area so that onSingleTapConfirmed can hit-test against it.
            mRect = rect;
            paint.setColor(Color.WHITE);
            // The label height is a quarter of the row height.
            paint.setTextSize(rect.height() / 4);
            paint.setTextAlign(Paint.Align.CENTER);
            // Shifting the baseline by -(descent + ascent)/2 centres the glyphs vertically on the
            // rectangle's middle.
            c.drawText(mText, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
