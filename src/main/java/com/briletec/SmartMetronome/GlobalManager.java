/*
 * Holds the app's mutable state in public static fields. Each field starts at a built-in default
 * that load() overwrites from saved preferences. The static initializer builds the thirteen
 * built-in drum patterns, the last two being the custom slots. load() swaps in saved custom
 * patterns but keeps this build's sound resources. Colour themes and season start dates are built
 * when the class loads, using the color and date helpers. Screens and the audio side read and
 * write these fields directly.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * State shared by the screens, the service and the audio engine. load() reads back what is kept
 * in the "SaveData" preferences.
 */
public class GlobalManager {
    /**
     * When true, MainActivity.loadBanner shows no banner.
     */
    public static final boolean SCREENSHOT_MODE = false;

    // metronome
    public static float sBpm = 120f;
    public static int sVol = 100;                   // percent
    public static int sBeatPattern = 3;             // 0-11 meters (1/4 ... 12/8), 100-110 grooves, 111/112 custom
    public static int sDividePattern = 0;
    public static boolean sAddAccent = true;
    public static int sSoundPattern = 0;
    public static boolean sPendulumEnd = false;
    public static boolean sBackground = true;
    public static int sPlayMode = 0;                // 0 normal, 1 repeat, 2 program
    public static boolean sPlaying = false;
    public static int sScreenState = 0;             // 1 = app in the background

    // repeat mode
    public static boolean sCountDown = false;
    public static boolean sPlayBell = true;         // bell on each tempo step
    public static int sStartTempo = 80;
    public static int sGoalTempo = 120;
    public static int sRepeatMeasure = 4;
    public static int sRepeatCount = 5;
    /**
     * The repeat-mode step reached so far; MainActivity.startMetronome resets it to 0 on each
     * start.
     */
    public static int sCurRepeat = 0;

    // program mode
    public static ArrayList<Program> sProgramLists = new ArrayList<>();
    /**
     * Index into sProgramLists of the song being edited or played; MainActivity checks for -1
     * before indexing.
     */
    public static int sProgramSelected = -1;
    /**
     * 1-based row where program playback starts; MainActivity subtracts 1 to index the rows.
     */
    public static int sProgramStartNo = 1;
    public static int sProgramEndNo = -1;           // -1 = to the end
    public static int sProgramCount = 0;            // count-in: none, short, middle, long
    public static boolean sProgramRepeat = false;
    public static float sProgramSpeedRate = 1f;
    /**
     * Running beat position in the program; MainActivity.startMetronome resets it to 0.
     */
    public static int sCurProgram = 0;
    /**
     * Each set list is an ordered list of indices into sProgramLists; AddNewSongFragment shifts
     * every entry by one when it inserts a song at index 0.
     */
    public static ArrayList<Integer> sSetLists1 = new ArrayList<>();
    public static ArrayList<Integer> sSetLists2 = new ArrayList<>();
    public static ArrayList<Integer> sSetLists3 = new ArrayList<>();
    /**
     * 0 means no set list; 1-3 pick sSetLists1-3, the mapping MainActivity.setListPlaying uses.
     */
    public static int sSetlistSelected = 0;
    /**
     * Position within the selected set list, not a song index; MainActivity.stepSetList converts
     * it.
     */
    public static int sSetlistCurSong = 0;

    // timer
    public static int sTimerSelected = 0;
    public static int sTimerCurMenu = 0;
    public static int sTimerCurSecond = 0;
    public static boolean sTimerPlaying = false;
    public static boolean sTimerPausing = false;
    public static boolean sTimerRepeat = false;
    public static boolean sTimerStartWithMetronome = false;
    public static boolean sWaitingTimerStart = false;

    // colours: 0-13 themes, 14 follows the season
    public static int sColorPattern = 0;
    /**
     * Indices match sColorPattern 0-14; MainActivity.currentColorPattern reads this list only for
     * values other than 14.
     */
    public static ArrayList<ColorPattern> sColorPatterns = new ArrayList<>(Arrays.asList(
            color(0xFFF0F0F0, true), color(0xFF3D3D3D, false), color(0xFFF04661, true),
            color(0xFFA4BBD3, true), color(0xFFFE9DC8, true), color(0xFF0076BC, false),
            color(0xFF66AAAA, true), color(0xFF88B04B, true), color(0xFFF69632, true),
            color(0xFF8475B6, true), color(0xFF986F51, false), color(0xFFF9DF72, true),
            color(0xFF2DCCB3, true), color(0xFFA4A7A6, true), color(0xFFF0F0F0, true)));
    // winter, spring, summer, autumn
    public static ArrayList<SeasonColorPattern> sSeasonColorPatterns = new ArrayList<>(Arrays.asList(
            new SeasonColorPattern(color(0xFFDDE6F0, true)), new SeasonColorPattern(color(0xFFF6C9D6, true)),
            new SeasonColorPattern(color(0xFF1F5F8B, false)), new SeasonColorPattern(color(0xFF8C4A2F, false))));
    // ascending: the last one already started wins, index 0 before the first
    public static ArrayList<SeasonDateData> sSeasonDateDatas = new ArrayList<>(Arrays.asList(
            new SeasonDateData(date(Calendar.MARCH), 1), new SeasonDateData(date(Calendar.JUNE), 2),
            new SeasonDateData(date(Calendar.SEPTEMBER), 3), new SeasonDateData(date(Calendar.DECEMBER), 0)));

    // drum patterns 100-112 at index sBeatPattern - 100
    public static ArrayList<DrumPattern> sDrumPatterns = new ArrayList<>();

    static {
        // bits: click, bass drum, closed/open hi-hat, snare, high/low tom, ride
        final int C = 1, BD = 2, HH = 4, OH = 8, SN = 16, RD = 128;
        // bits: click, agogo, guiro short/long, conga mute/open, maracas, claves
        final int AG = 2, CM = 16, CO = 32, MA = 64, CL = 128;
        // Both kits list eight sounds, one for each bit 0-7, in the order of the bit names above.
        int[] drums = {R.raw.click2, R.raw.bd, R.raw.clhh, R.raw.ophh, R.raw.snr, R.raw.hitom, R.raw.lowtom, R.raw.ride};
        int[] percussion = {R.raw.click2, R.raw.agogo, R.raw.guiro, R.raw.guiro_low, R.raw.conga_mute, R.raw.conga, R.raw.maracus, R.raw.claves};
        // Pattern 100: one step per beat in a four-beat bar, bass drum and snare alternating, with
        // the hi-hat on every step.
        sDrumPatterns.add(new DrumPattern(drums, 1, 4, 1, BD | HH, SN | HH, BD | HH, SN | HH));
        sDrumPatterns.add(new DrumPattern(drums, 2, 4, 1, BD, HH, SN, HH, BD, HH, SN, HH));
        sDrumPatterns.add(new DrumPattern(drums, 2, 4, 1, BD | HH, HH, SN | HH, HH, BD | HH, HH, SN | HH, HH));
        sDrumPatterns.add(new DrumPattern(drums, 2, 4, 1, BD | HH, HH, SN | HH, BD | HH, BD | HH, HH, SN | HH, OH));
        sDrumPatterns.add(new DrumPattern(drums, 4, 4, 1, BD | HH, HH, HH, HH, SN | HH, HH, HH, HH,
                BD | HH, HH, BD | HH, HH, SN | HH, HH, HH, HH));
        sDrumPatterns.add(new DrumPattern(drums, 4, 4, 1, BD | HH, HH, HH, BD | HH, SN | HH, HH, BD | HH, HH,
                HH, HH, BD | HH, HH, SN | HH, HH, OH, HH));
        // Subdivision 3 gives triplet steps, so a four-beat bar takes 12 step values.
        sDrumPatterns.add(new DrumPattern(drums, 3, 4, 1, BD | RD, 0, 0, HH | RD, 0, RD, BD | RD, 0, 0, HH | RD, 0, RD));
        sDrumPatterns.add(new DrumPattern(drums, 1, 3, 1, BD | HH, SN | HH, SN | HH));
        sDrumPatterns.add(new DrumPattern(drums, 3, 4, 1, BD | HH, 0, HH, SN | HH, 0, HH, BD | HH, 0, HH, SN | HH, 0, HH));
        // Two bars of 8 steps each, so 16 step values follow.
        sDrumPatterns.add(new DrumPattern(drums, 2, 4, 2, BD | HH | SN, HH, HH, BD | HH | SN, BD | HH, HH, SN | HH, BD | HH,
                BD | HH, HH, SN | HH, BD | HH, BD | HH, SN | HH, HH, BD | HH));
        sDrumPatterns.add(new DrumPattern(percussion, 2, 4, 2, AG | MA | CL, MA, CM | MA, MA | CL, AG | MA, MA, MA | CL, CO | MA,
                AG | MA, MA, CM | MA | CL, MA, AG | MA | CL, MA, CO | MA, CO | MA));
        // The two custom slots start with 128 steps. A 4/4 bar at subdivision 4 spans 16 steps, so
        // the clicks on steps 0, 4, 8 and 12 fall on the four beats.
        int[] beats = new int[128];
        beats[0] = beats[4] = beats[8] = beats[12] = C;
        sDrumPatterns.add(new DrumPattern(drums, 4, 4, 1, beats));
        // clone gives the percussion slot its own array, so editing one custom pattern's steps
        // leaves the other's alone.
        sDrumPatterns.add(new DrumPattern(percussion, 4, 4, 1, beats.clone()));
    }

    /**
     * The pendulum, flash and needle all take the text colour: near-black for dark-text themes,
     * white otherwise.
     */
    private static ColorPattern color(int background, boolean darkText) {
        int text = darkText ? 0xFF1C1C1C : 0xFFFFFFFF;
        return new ColorPattern(background, darkText, text, text, text);
    }

    /**
     * Returns the first of the given month at 00:00:00 in the current year, so all season start
     * dates lie in the current year; a day before March matches none of them and keeps season
     * index 0.
     */
    private static Date date(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), month, 1, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * Reads the saved settings, programs, set lists and custom drum patterns. MainActivity.onCreate calls it.
     */
    public static void load(Context context) {
        // Each read falls back to the field's current value, so a key that was never saved keeps
        // the built-in default.
        SharedPreferences pref = context.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
        sBpm = pref.getFloat("bpm", sBpm);
        sVol = pref.getInt("vol", sVol);
        sBeatPattern = pref.getInt("beatpattern", sBeatPattern);
        sDividePattern = pref.getInt("dividepattern", sDividePattern);
        sAddAccent = pref.getBoolean("addaccent", sAddAccent);
        sSoundPattern = pref.getInt("soundpattern", sSoundPattern);
        sColorPattern = pref.getInt("colorpattern", sColorPattern);
        sPendulumEnd = pref.getBoolean("pendulumend", sPendulumEnd);
        sBackground = pref.getBoolean("background", sBackground);
        sCountDown = pref.getBoolean("countdown", sCountDown);
        sPlayBell = pref.getBoolean("playbell", sPlayBell);
        sStartTempo = pref.getInt("starttempo", sStartTempo);
        sGoalTempo = pref.getInt("goaltempo", sGoalTempo);
        sRepeatMeasure = pref.getInt("repeatmeasure", sRepeatMeasure);
        sRepeatCount = pref.getInt("repeatcount", sRepeatCount);
        sProgramCount = pref.getInt("programcount", sProgramCount);
        sProgramStartNo = pref.getInt("programstartno", sProgramStartNo);
        sProgramEndNo = pref.getInt("programendno", sProgramEndNo);
        sProgramRepeat = pref.getBoolean("programrepeat", sProgramRepeat);
        sTimerRepeat = pref.getBoolean("timerrepeat", sTimerRepeat);
        sTimerStartWithMetronome = pref.getBoolean("timerstartwithmetronome", sTimerStartWithMetronome);
        // Gson needs the TypeToken to know the list's element type; a plain ArrayList class would
        // not bring the elements back as Program objects.
        sProgramLists = fromJson(pref, "programlists", new TypeToken<ArrayList<Program>>(){}.getType(), sProgramLists);
        Type setList = new TypeToken<ArrayList<Integer>>(){}.getType();
        sSetLists1 = fromJson(pref, "setlists1", setList, sSetLists1);
        sSetLists2 = fromJson(pref, "setlists2", setList, sSetLists2);
        sSetLists3 = fromJson(pref, "setlists3", setList, sSetLists3);
        String[] keys = {"customdrumpattern", "custompercussionpattern"};
        // Key 0 fills slot 11 (pattern 111, drums) and key 1 fills slot 12 (pattern 112,
        // percussion); a key that was never saved leaves the built-in slot in place.
        for (int i = 0; i < keys.length; i++) {
            DrumPattern custom = fromJson(pref, keys[i], DrumPattern.class, null);
            if (custom == null) continue;
            // Resource ids may differ between builds, so the kit comes from this build.
            custom.instResources = sDrumPatterns.get(11 + i).instResources;
            sDrumPatterns.set(11 + i, custom);
        }
    }

    private static <T> T fromJson(SharedPreferences pref, String key, Type type, T defaultValue) {
        String json = pref.getString(key, null);
        // A missing key returns defaultValue unchanged; a stored string is parsed into a new
        // object on every call.
        return json == null ? defaultValue : new Gson().fromJson(json, type);
    }
}
