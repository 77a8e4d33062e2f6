/*
 * Rewrites time strings in a notification's title and content into words the speech engine can
 * read, using plural resources so each unit agrees with its number. Both texts are scanned
 * together; any text that isn't a time passes through unchanged.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text for the timer's voice alert: every "H:MM:SS" is read out as hours, minutes and seconds.
 */
public final class TimerSpeechText {
    /**
     * Hours take any number of digits; minutes and seconds take one or two.
     */
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})");

    private TimerSpeechText() {}

    // the app's language for the speech engine
    public static Locale appLocale(Context context) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        // Falls back to Locale.US when the configuration gives no locale.
        return locale != null ? locale : Locale.US;
    }

    public static String speechText(Context context, String title, String content) {
        Resources res = context.getResources();
        // Joining with a space lets one scan cover both texts.
        Matcher m = TIME.matcher(title + " " + content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder words = new StringBuilder();
            int[] parts = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
            int[] plurals = { R.plurals.TimerSpeechHour, R.plurals.TimerSpeechMinute, R.plurals.TimerSpeechSecond };
            for (int i = 0; i < 3; i++) {
                // Zero parts are left out: "0:05:00" is read only as five minutes.
                if (parts[i] == 0) continue;
                if (words.length() > 0) words.append(' ');
                words.append(res.getQuantityString(plurals[i], parts[i], parts[i]));
            }
            // An all-zero time is read as zero seconds, so the time is never replaced by nothing.
            if (words.length() == 0) words.append(res.getQuantityString(R.plurals.TimerSpeechSecond, 0, 0));
            // quoteReplacement keeps any $ or \ in the words from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(words.toString()));
        }
        m.appendTail(sb);
        // trim drops the joining space when the title or content is empty.
        return sb.toString().trim();
    }
}
