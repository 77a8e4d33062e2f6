/*
 * Styles inflated screens in code from a ThemePalette. panel() and button() build rounded, stroked
 * and ripple backgrounds, and controls() recursively recolors text, tints checkable widgets and
 * swaps small text to sans-serif. The screen methods apply these to fixed view ids, then override
 * single views. program() and keyboard() always use STANDARD, while keypad, beat and timer read
 * the saved pattern through ThemePalette.auxiliary. Within each method later calls overwrite
 * earlier ones, so step order decides the final look, and every id looked up must exist in the
 * passed layout because results are used without null checks.
 */
package com.briletec.SmartMetronome;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

final class ThemeStyler {
    private ThemeStyler() {}

    /**
     * Returns a check-mark drawable stroked in the given color and scaled to its bounds; the path
     * is rebuilt on every draw, so it follows bounds changes without extra state.
     */
    static Drawable selectionCheck(int color) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int alpha = 255;
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                Path p = new Path();
                // Points are fractions of the bounds: for 100×100 bounds at the origin the line
                // runs (27,52) to (43,68) to (73,34).
                p.moveTo(b.left + b.width() * .27f, b.top + b.height() * .52f);
                p.lineTo(b.left + b.width() * .43f, b.top + b.height() * .68f);
                p.lineTo(b.left + b.width() * .73f, b.top + b.height() * .34f);
                paint.setColor(color);
                // Alpha is applied after setColor because setColor also replaces the paint's alpha
                // with the color's own.
                paint.setAlpha(alpha);
                paint.setStyle(Paint.Style.STROKE);
                // Stroke is 5.5% of the width but never under 2 px; 100 px bounds give 5.5 px, 24
                // px bounds give 2 px.
                paint.setStrokeWidth(Math.max(2f, b.width() * .055f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(p, paint);
            }
            @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Raised panels use the surface color with a 14 dp radius, flat ones the background color with
     * 10 dp; the border stroke is 1 px at any density. Callers often replace the color afterwards
     * and keep the shape.
     */
    static GradientDrawable panel(View view, ThemePalette palette, boolean raised) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(raised ? palette.surface : palette.background);
        d.setCornerRadius((raised ? 14 : 10) * view.getResources().getDisplayMetrics().density);
        d.setStroke(1, palette.border);
        return d;
    }

    /**
     * Primary buttons get an accent fill with white text, others the surface color with palette
     * text; any disabled button shows muted text.
     */
    static void button(Button button, ThemePalette palette, boolean primary) {
        GradientDrawable surface = panel(button, palette, false);
        surface.setColor(primary ? ThemePalette.ACCENT : palette.surface);
        // Clearing the tint list keeps a theme background tint from recoloring the ripple drawable
        // set below.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.selected), surface, null));
        // State lists match the first entry that fits, so the empty catch-all set must stay last,
        // behind the not-enabled entry.
        button.setTextColor(new ColorStateList(
            new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
            new int[] { palette.muted, primary ? Color.WHITE : palette.text }));
        button.setAllCaps(false);
    }


    /**
     * Walks a view tree. Checkables get an accent button tint, and switches get an accent thumb
     * when checked and a muted one otherwise. Any TextView, including buttons and switches, gets
     * palette text and hint colors.
     */
    static void controls(View view, ThemePalette palette) {
        if (view instanceof CompoundButton) {
            CompoundButtonCompat.setButtonTintList((CompoundButton) view,
                ColorStateList.valueOf(ThemePalette.ACCENT));
            if (view instanceof SwitchCompat)
                ((SwitchCompat) view).setThumbTintList(new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                    new int[] { ThemePalette.ACCENT, palette.muted }));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(palette.text);
            text.setHintTextColor(palette.muted);
            // Converts the pixel size back to sp; 63 px at a scaled density of 3 is 21 sp and is
            // restyled, while 150 px (50 sp) keeps its typeface.
            float px = text.getTextSize();
            float scaledSp = px / text.getResources().getDisplayMetrics().scaledDensity;
            if (scaledSp < 40) {
                // Only the bold flag carries over to the new sans-serif typeface; other style
                // flags such as italic are dropped.
                boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
                text.setTypeface(Typeface.create("sans-serif", bold
                    ? Typeface.BOLD : Typeface.NORMAL));
            }
        }
        // Recursion stops at non-groups and at EditText, NumberPicker and RecyclerView, whose
        // children are left as they are.
        if (view instanceof EditText || !(view instanceof ViewGroup)
            || view instanceof NumberPicker || view instanceof RecyclerView) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) controls(group.getChildAt(i), palette);
    }

    /**
     * Styles the program editor with STANDARD regardless of the saved pattern: accent header
     * labels with white text, themed buttons with only Save-and-set primary, white input fields
     * and fixed text sizes.
     */
    static void program(View view) {
        ThemePalette palette = ThemePalette.STANDARD;
        for (int id : new int[] { R.id.textViewPracticeNo, R.id.textViewBeat,
            R.id.textViewMeasure, R.id.textViewTempo, R.id.textViewAfter,
            R.id.textViewCount, R.id.textViewStartNo, R.id.textViewEndNo }) {
            TextView label = view.findViewById(id);
            label.setBackgroundColor(ThemePalette.ACCENT);
            label.setTextColor(Color.WHITE);
        }
        for (int id : new int[] { R.id.btnAddLine, R.id.btnDeleteLine,
            R.id.btnMinusTempo, R.id.btnPlusTempo, R.id.btnSaveAs,
            R.id.btnFinishInProgramFragment, R.id.btnSaveAndSet })
            button(view.findViewById(id), palette, id == R.id.btnSaveAndSet);
        for (int id : new int[] { R.id.btnAddLine, R.id.btnDeleteLine, R.id.btnMinusTempo, R.id.btnPlusTempo })
        {
            Button button = view.findViewById(id);
            // Auto-sizing is switched off first so the fixed size set next is kept instead of
            // being recomputed; the same pairing is repeated for every fixed size in this class.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                button, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            ViewCompat.setElevation(button, 3 * view.getResources().getDisplayMetrics().density);
        }
        for (int id : new int[] { R.id.editTextCount, R.id.editTextStartNo, R.id.editTextEndNo })
            view.findViewById(id).setBackgroundColor(Color.WHITE);
        for (int id : new int[] { R.id.btnSaveAs, R.id.btnFinishInProgramFragment,
            R.id.btnSaveAndSet }) {
            Button button = view.findViewById(id);
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                button, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            ViewCompat.setElevation(button, 3 * view.getResources().getDisplayMetrics().density);
        }
        TextView clear = view.findViewById(R.id.textViewClearAll);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            clear, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        for (int id : new int[] { R.id.textImport, R.id.textExport }) {
            TextView label = view.findViewById(id);
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                label, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        }
        View list = view.findViewById(R.id.recyclerProgram);
        list.setBackgroundColor(palette.surface);
        ViewCompat.setElevation(list, 4 * view.getResources().getDisplayMetrics().density);
        for (int id : new int[] { R.id.btnImport, R.id.btnExport }) {
            View button = view.findViewById(id);
            GradientDrawable fill = panel(button, palette, false);
            fill.setColor(ThemePalette.ACCENT);
            button.setBackground(fill);
            // controls() sets palette text on the labels inside; whiteLabels() must run after it
            // to turn them white on the accent fill.
            controls(button, palette);
            whiteLabels(button);
        }
    }

    /**
     * Sets every TextView in the subtree to white, descending into all groups with no stop list.
     */
    private static void whiteLabels(View view) {
        if (view instanceof TextView) ((TextView) view).setTextColor(Color.WHITE);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) whiteLabels(group.getChildAt(i));
        }
    }

    /**
     * styleKeyboard() gives a rounded, stroked panel first; it is then replaced by a flat square
     * shell in the keyboard color, which bottomSheet() reuses for its window and filler strips.
     */
    static void keyboard(View view) {
        styleKeyboard(view, ThemePalette.STANDARD);
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(Color.parseColor("#D4D1CD"));
        shell.setCornerRadius(0);
        view.setBackground(shell);
    }

    /**
     * Styles a keyboard bottom sheet and paints the area under the system navigation bar in the
     * keyboard color, both in the dialog window and in the hosting activity.
     */
    static void bottomSheet(BottomSheetDialog dialog, View root) {
        keyboard(root);
        Window window = dialog.getWindow();
        int keyboardColor = Color.parseColor("#D4D1CD");
        if (window != null) {
            window.setNavigationBarColor(keyboardColor);
            // From API 29 the system contrast scrim over the bar is turned off; from API 26 the
            // light navigation-bar flag asks for dark bar icons on the light keyboard color.
            if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);
            if (Build.VERSION.SDK_INT >= 26) window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null && window != null) {
            sheet.setBackgroundColor(keyboardColor);
            // With decor fitting turned off the dialog draws behind the navigation bar, so the bar
            // strip and the sheet extension below fill that area.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            ViewGroup decor = (ViewGroup) window.getDecorView();
            // Strip behind the navigation bar, sized from the insets
            View bar = new View(root.getContext());
            bar.setBackgroundColor(keyboardColor);
            // Added at 1 px high; the insets listener replaces its params with full width, the
            // navigation-bar inset as height and bottom gravity, and brings it above the sheet.
            decor.addView(bar, new ViewGroup.LayoutParams(-1, 1));
            ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
                int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                bar.setLayoutParams(new FrameLayout.LayoutParams(-1, bottom, Gravity.BOTTOM));
                bar.bringToFront();
                // Posted so the sheet has a measured height. Example: a 600 px sheet with a 48 px
                // inset becomes 648 px tall and is shifted down 48 px, so its content stays put
                // while its bottom runs under the bar. The zero-translation check makes this
                // happen once, since later inset passes see 48.
                if (bottom > 0) sheet.post(() -> {
                    ViewGroup.LayoutParams params = sheet.getLayoutParams();
                    int keyboardHeight = sheet.getHeight();
                    if (keyboardHeight > bottom && sheet.getTranslationY() == 0) {
                        params.height = keyboardHeight + bottom;
                        sheet.setLayoutParams(params);
                        sheet.setTranslationY(bottom);
                    }
                });
                return insets;
            });
            // Forces an inset dispatch now so the listener runs without waiting for the next
            // layout change.
            ViewCompat.requestApplyInsets(decor);
        }
        // The strip in the activity window takes the inset height measured at this moment and does
        // not follow later inset changes. When root detaches, the strip is removed and the
        // listener unregisters itself.
        Activity activity = findActivity(root.getContext());
        if (activity != null) {
            ViewGroup activityDecor = (ViewGroup) activity.getWindow().getDecorView();
            View safeBar = new View(root.getContext());
            safeBar.setBackgroundColor(keyboardColor);
            WindowInsetsCompat activityInsets = ViewCompat.getRootWindowInsets(activityDecor);
            int safeHeight = activityInsets == null ? 0
                : activityInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            activityDecor.addView(safeBar, new FrameLayout.LayoutParams(
                -1, safeHeight, Gravity.BOTTOM));
            safeBar.bringToFront();
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) {
                    activityDecor.removeView(safeBar);
                    root.removeOnAttachStateChangeListener(this);
                }
            });
        }
        // Runs keyboard() again on the next message-loop pass and after 120 ms; each pass
        // overwrites any key styling applied in between.
        root.post(() -> keyboard(root));
        root.postDelayed(() -> keyboard(root), 120);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null when the chain reaches
     * a non-wrapper context first.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Styles the numeric keypad from the saved pattern's palette: keys as in the keyboard, then a
     * shell whose color is the palette background with 5.5% black mixed in.
     */
    static void keypad(View view) {
        ThemePalette palette = ThemePalette.auxiliary(view.getContext());
        styleKeyboard(view, palette);
        GradientDrawable shell = panel(view, palette, false);
        shell.setColor(ColorUtils.blendARGB(palette.background, android.graphics.Color.BLACK, 0.055f));
        view.setBackground(shell);
        // Runs after styleKeys, so the clear key's C label and 24 sp size replace whatever size
        // styleKeys chose from its earlier label.
        Button clear = view.findViewById(R.id.btnClear);
        clear.setText("C");
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            clear, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        for (int id : new int[] { R.id.btnTap, R.id.btnRepeat, R.id.btnProgram, R.id.btnSet }) {
            Button command = view.findViewById(id);
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                command, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            command.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        }
    }

    /**
     * Order matters: panel background first, then controls() for text colors and fonts, then
     * styleKeys(), which overwrites button backgrounds and sizes.
     */
    private static void styleKeyboard(View view, ThemePalette palette) {
        view.setBackground(panel(view, palette, false));
        controls(view, palette);
        styleKeys(view, palette);
    }

    /**
     * Recursively restyles each Button with a nonempty label; empty-label buttons keep what
     * controls() gave them. Primary buttons are those labeled OK, plus, or the keypad Set string.
     */
    private static void styleKeys(View view, ThemePalette palette) {
        if (view instanceof Button) {
            Button key = (Button) view;
            String label = key.getText().toString();
            if (label.isEmpty()) return;
            button(key, palette, label.equals("OK") || label.equals("+")
                || label.equals(key.getContext().getString(R.string.SetOnKeypad)));
            // Digit and dot keys swap the rounded rectangle from button() for a stroked oval but
            // keep its text colors.
            if (isRoundKey(key.getId())) {
                GradientDrawable round = new GradientDrawable();
                round.setShape(GradientDrawable.OVAL);
                round.setColor(palette.surface);
                round.setStroke(1, palette.border);
                key.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.selected), round, null));
            }
            if (isBeatEighthKey(key.getId())) {
                GradientDrawable beat = panel(key, palette, false);
                beat.setColor(Color.parseColor("#FAEDE4"));
                // Stroke is the density rounded, with a 1 px floor; density 2.625 gives 3 px, and
                // 0.4 gives 1 px.
                beat.setStroke(Math.max(1, Math.round(key.getResources()
                    .getDisplayMetrics().density)), ThemePalette.ACCENT);
                key.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.selected),
                    beat, null));
            }
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                key, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // Later checks win: round keys 24 sp, beat fractions 16 sp, the Clear label and the
            // tap key 12 sp, everything else 14 sp.
            float size = isRoundKey(key.getId()) ? 24f : 14f;
            if (isBeatFractionKey(key.getId())) size = 16f;
            if (label.equals(key.getContext().getString(R.string.Clear))) size = 12f;
            if (key.getId() == R.id.btnTapInSelectTempo) size = 12f;
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            // The small-text fraction, Clear and tap keys lose their horizontal padding but keep
            // their vertical padding.
            if (isBeatFractionKey(key.getId())
                || label.equals(key.getContext().getString(R.string.Clear))
                || key.getId() == R.id.btnTapInSelectTempo)
                key.setPadding(0, key.getPaddingTop(), 0, key.getPaddingBottom());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleKeys(group.getChildAt(i), palette);
        }
    }

    private static boolean isRoundKey(int id) {
        return id == R.id.btn0 || id == R.id.btn1 || id == R.id.btn2
            || id == R.id.btn3 || id == R.id.btn4 || id == R.id.btn5
            || id == R.id.btn6 || id == R.id.btn7 || id == R.id.btn8
            || id == R.id.btn9 || id == R.id.btnDot;
    }

    private static boolean isBeatFractionKey(int id) {
        return id == R.id.btn1_4 || id == R.id.btn2_4 || id == R.id.btn3_4
            || id == R.id.btn4_4 || id == R.id.btn5_4 || id == R.id.btn6_4
            || id == R.id.btn7_4 || id == R.id.btn9_4 || id == R.id.btn2_8
            || id == R.id.btn3_8 || id == R.id.btn6_8 || id == R.id.btn9_8
            || id == R.id.btn12_8;
    }

    /**
     * Every id here is also a beat-fraction key, so these keys get both the 16 sp size and the
     * fixed fill with an accent border.
     */
    private static boolean isBeatEighthKey(int id) {
        return id == R.id.btn2_8 || id == R.id.btn3_8 || id == R.id.btn6_8
            || id == R.id.btn9_8 || id == R.id.btn12_8;
    }

    /**
     * Styles the beat picker from the saved palette: raised section cards with no elevation
     * shadow, note icons tinted with the palette text color, and a primary OK button.
     */
    static void beat(View view) {
        ThemePalette palette = ThemePalette.auxiliary(view.getContext());
        view.setBackground(panel(view, palette, false));
        for (int id : new int[] { R.id.viewBeatBack, R.id.viewDivideBack, R.id.viewDrumBack }) {
            View section = view.findViewById(id);
            section.setBackground(panel(section, palette, true));
            ViewCompat.setElevation(section, 0);
        }
        for (int id : new int[] { R.id.imgBtnNote4, R.id.imgBtnNote8, R.id.imgBtnNote3,
            R.id.imgBtnNote16, R.id.imgBtnNote45, R.id.imgBtnNote3_1, R.id.imgBtnNote16_1,
            R.id.imgBtnNote5_1, R.id.imgBtnNote5_2, R.id.imgBtnNote7_1, R.id.imgBtnNote7_2,
            R.id.imgBtnNote7_3 })
            ((ImageView) view.findViewById(id)).setColorFilter(palette.text);
        button(view.findViewById(R.id.btnOk), palette, true);
    }

    /**
     * Styles the timer settings from the saved palette; controls() runs first so later per-view
     * backgrounds and colors win over it.
     */
    static void timer(View view) {
        ThemePalette palette = ThemePalette.auxiliary(view.getContext());
        view.setBackground(panel(view, palette, false));
        controls(view, palette);
        for (int id : new int[] { R.id.linearTimerSetSelector,
            R.id.linearMenuAlertInTimerSetting, R.id.linearFinishAlertInTimerSetting,
            R.id.linearStartWithInTimerSetting, R.id.linearRepeatInTimerSetting }) {
            View selector = view.findViewById(id);
            selector.setBackground(panel(selector, palette, true));
        }
        View table = view.findViewById(R.id.viewTimerTableBackground);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(palette.surface);
        panel.setCornerRadius(2 * view.getResources().getDisplayMetrics().density);
        panel.setStroke(Math.max(1, Math.round(view.getResources().getDisplayMetrics().density)), palette.border);
        table.setBackground(panel);
        button(view.findViewById(R.id.btnStartTimer), palette, true);
        button(view.findViewById(R.id.btnStopTimer), palette, false);
        // These replace the background from button() with an oval and its text state list with one
        // plain color; button() still leaves all-caps off and the background tint cleared.
        for (int id : new int[] { R.id.btnStartTimer, R.id.btnStopTimer }) {
            Button timerButton = view.findViewById(id);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(palette.surface);
            circle.setStroke(1, palette.border);
            timerButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(palette.selected), circle, null));
            timerButton.setTextColor(palette.text);
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                timerButton, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            timerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        ((ImageView) view.findViewById(R.id.imgTimerSetSelector)).setColorFilter(palette.text);
        View timerAdd = view.findViewById(R.id.imgBtnPlusInTimerSetting);
        GradientDrawable addBackground = new GradientDrawable();
        addBackground.setShape(GradientDrawable.OVAL);
        addBackground.setColor(palette.surface);
        addBackground.setStroke(1, palette.border);
        timerAdd.setBackground(addBackground);
        ((ImageView) timerAdd).setColorFilter(palette.text);
        ViewCompat.setElevation(timerAdd, 4 * view.getResources().getDisplayMetrics().density);
        // The total row uses STANDARD colors even when the palette is dark.
        view.findViewById(R.id.viewTimerTotalBackground).setBackgroundColor(ThemePalette.STANDARD.secondary);
        ((TextView) view.findViewById(R.id.textViewTotalTitle)).setTextColor(ThemePalette.STANDARD.text);
        ((TextView) view.findViewById(R.id.textViewTotalTime)).setTextColor(ThemePalette.STANDARD.text);
    }
}
