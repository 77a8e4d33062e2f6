/*
 * Widens the touch area of two sibling tempo buttons by 16dp on every side through a TouchDelegate
 * set on their shared parent. On ACTION_DOWN, onTouchEvent picks the first enabled, shown,
 * non-transparent button whose enlarged rectangle holds the touch. It wraps that rectangle in a
 * standard TouchDelegate and forwards every event to it until ACTION_UP or ACTION_CANCEL.
 * isExpandedTouch tests the same geometry but reports only touches in the margin band.
 */
package com.briletec.SmartMetronome;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * tempoボタンの周囲に拡張したタッチ領域を与えるタッチデリゲート。
 *
 * ACTION_DOWN時に拡張領域内にある有効なtempoボタンを一つ決め、
 * ACTION_UP/ACTION_CANCELまでのイベントをそのボタンへ転送する。
 */
final class TempoTouchDelegate extends TouchDelegate {

    /** 拡張領域の幅 (dp)。 */
    private static final float TOUCH_MARGIN_DP = 16f;

    /**
     * The shared parent, used to find the prev and forward buttons by id.
     */
    private final View mParent;

    /**
     * Kept in install order, prevBtn first, so prevBtn wins where the enlarged areas overlap.
     */
    private final View[] mButtons;

    /** ACTION_DOWN時に決めたボタンへ転送するデリゲート */
    private TouchDelegate mActive;

    private TempoTouchDelegate(View parent, View... buttons) {
        // The base class receives an empty rectangle because onTouchEvent below does all the hit
        // testing.
        super(new Rect(), parent);
        mButtons = buttons;
        mParent = parent;
    }

    /** 親ビューにデリゲートを登録する */
    static void install(View prevBtn, View forwardBtn) {
        View parent = (View) prevBtn.getParent();
        // Hit rectangles are in parent coordinates, so both buttons must share the parent that
        // receives the delegate.
        if (forwardBtn.getParent() != parent) {
            throw new IllegalArgumentException("Tempo buttons must share a parent");
        }
        parent.setTouchDelegate(new TempoTouchDelegate(parent, prevBtn, forwardBtn));
    }

    /**
     * タッチがtempoボタンの矩形外かつ拡張領域内にあるか判定する。
     * 表示中のprev/forwardボタン上、またはtempoボタン自身の矩形上ならfalse。
     */
    boolean isExpandedTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Buttons that are missing, hidden or disabled are skipped.
        for (int id : new int[]{R.id.imgBtnPrev, R.id.imgBtnForward}) {
            View button = mParent.findViewById(id);
            if (button == null || !button.isShown() || !button.isEnabled()) {
                continue;
            }
            Rect hit = new Rect();
            button.getHitRect(hit);
            if (hit.contains(x, y)) {
                return false;
            }
        }
        for (View button : mButtons) {
            if (!button.isEnabled() || !button.isShown()
                    || button.getAlpha() <= 0.01f) {
                continue;
            }
            Rect hit = new Rect();
            button.getHitRect(hit);
            if (hit.contains(x, y)) {
                // レイアウト矩形上のタッチはボタン自身が処理する
                return false;
            }
            // A negative inset enlarges the rectangle: at density 2.75 the margin is round(44) =
            // 44 px on each side.
            int margin = -Math.round(TOUCH_MARGIN_DP
                    * button.getResources().getDisplayMetrics().density);
            hit.inset(margin, margin);
            if (hit.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture drops any earlier target before the search.
            mActive = null;
            for (View button : mButtons) {
                if (!button.isEnabled() || !button.isShown()
                        || button.getAlpha() <= 0.01f) {
                    continue;
                }
                Rect hit = new Rect();
                button.getHitRect(hit);
                int margin = -Math.round(TOUCH_MARGIN_DP
                        * button.getResources().getDisplayMetrics().density);
                hit.inset(margin, margin);
                if (hit.contains((int) event.getX(), (int) event.getY())) {
                    // The enlarged rectangle becomes the standard delegate's bounds, so later
                    // moves are judged against that area.
                    mActive = new TouchDelegate(hit, button);
                    break;
                }
            }
        }
        // Events of a gesture whose ACTION_DOWN found no button are not handled.
        if (mActive == null) {
            return false;
        }
        // A copy is passed because TouchDelegate may move the event's coordinates; it is recycled
        // in finally even if forwarding throws.
        MotionEvent local = MotionEvent.obtain(event);
        boolean handled;
        try {
            handled = mActive.onTouchEvent(local);
        } finally {
            local.recycle();
        }
        // The target is kept only until the gesture ends.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mActive = null;
        }
        return handled;
    }
}
