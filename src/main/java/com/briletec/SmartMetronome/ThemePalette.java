/*
 * Defines a light and a dark color set, each with background, surface, secondary, text, muted and
 * border colors, plus a selected tint mixed from the shared accent. auxiliary() turns a saved
 * color pattern into a palette. It looks the pattern up in GlobalManager and swaps pattern 14 for
 * its seasonal pattern. It then returns the shared DARK instance when usesDarkTools agrees, or
 * else a new light palette carrying the pattern's own background.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import java.util.Date;

final class ThemePalette {
    static final int ACCENT = Color.rgb(217, 122, 50);

    final boolean dark;
    final int background;
    final int surface;
    final int secondary;
    final int text;
    final int muted;
    final int border;
    final int selected;

    /**
     * Static fields initialize in textual order and ACCENT is not a compile-time constant, so
     * these must stay below it or the selected tint would blend with 0.
     */
    static final ThemePalette STANDARD = new ThemePalette(false);
    static final ThemePalette DARK = new ThemePalette(true);

    private ThemePalette(boolean dark) {
        this(dark, Color.parseColor(dark ? "#292B2D" : "#F2EFEB"));
    }

    private ThemePalette(boolean dark, int background) {
        this.dark = dark;
        this.background = background;
        surface = Color.parseColor(dark ? "#404346" : "#FEFDFC");
        secondary = Color.parseColor(dark ? "#4A4D50" : "#E9E6E1");
        text = Color.parseColor(dark ? "#F4F3F1" : "#1D2126");
        muted = Color.parseColor(dark ? "#B9BCBF" : "#697079");
        border = Color.parseColor(dark ? "#2EFFFFFF" : "#D4D0CA");
        selected = ColorUtils.blendARGB(surface, ACCENT, dark ? .24f : .12f);
    }

    /**
     * Pattern 1 is always dark; pattern 14 is dark only when its background luminance is under
     * 0.22 on the 0 to 1 scale calculateLuminance returns.
     */
    static boolean usesDarkTools(int colorPattern, int backgroundColor) {
        return colorPattern == 1
            || (colorPattern == 14 && ColorUtils.calculateLuminance(backgroundColor) < .22);
    }

    static ThemePalette auxiliary() {
        return auxiliary(GlobalManager.sColorPattern);
    }

    static ThemePalette auxiliary(Context context) {
        return auxiliary(context.getSharedPreferences("SaveData", Context.MODE_PRIVATE)
            .getInt("colorpattern", 0));
    }

    private static ThemePalette auxiliary(int colorPattern) {
        ColorPattern pattern = GlobalManager.sColorPatterns.get(colorPattern);
        // Pattern 14 follows the season: the latest season whose start date has passed wins
        if (colorPattern == 14) {
            Date now = new Date();
            int seasonPattern = 0;
            for (SeasonDateData data : GlobalManager.sSeasonDateDatas)
                if (now.compareTo(data.dateFrom) >= 0) seasonPattern = data.seasonColorPattern;
            pattern = GlobalManager.sSeasonColorPatterns.get(seasonPattern).colorPattern;
        }
        if (usesDarkTools(colorPattern, pattern.backgroundColor)) return DARK;
        return new ThemePalette(false, pattern.backgroundColor);
    }
}
