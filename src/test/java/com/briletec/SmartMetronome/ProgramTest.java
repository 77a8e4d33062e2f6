/*
 * Drives the program editor, its import and export, and repeat practice on a live MainActivity
 * under Robolectric. Rows are filled by tapping the keys of the input sheets, saved through title
 * dialogs, and played by handing the start intent to a ForegroundService. AudioCapture then gives
 * the frames between clicks for checking. GlobalManager's static program and play state is shared
 * by the tests, so setUp resets it before the activity is created. Helpers reach popup menus
 * through their own windows and reduce rows to strings so whole programs can be compared.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The program editor, its import and export, and repeat practice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)     // the exported QR image is decoded from its pixels
public class ProgramTest {
    private MainActivity activity;
    private AudioCapture capture;
    /**
     * Set only when a test starts the service, so tearDown destroys it only when it exists.
     */
    private ServiceController<ForegroundService> service;

    @Before
    public void setUp() {
        // These fields are static and would otherwise carry one test's program, selection and play
        // mode into the next.
        GlobalManager.sPlaying = false;
        GlobalManager.sPlayMode = 0;
        GlobalManager.sBeatPattern = 3;
        GlobalManager.sProgramLists = new ArrayList<>();
        GlobalManager.sProgramSelected = -1;
        GlobalManager.sProgramStartNo = 1;
        GlobalManager.sProgramEndNo = -1;
        GlobalManager.sProgramCount = 0;
        GlobalManager.sProgramRepeat = false;
        // Created before the activity and closed in tearDown.
        capture = new AudioCapture();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        capture.close();
    }

    /**
     * Runs every task already queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the audio threads run in real time while the main looper takes their broadcasts. */
    private static void waitFor(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls in steps of 20 ms, so it gives up after about ms milliseconds. The final idle
        // delivers whatever the audio threads posted during the last sleep.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Hands the play command the app sent to the service. */
    private void startService() {
        // Robolectric records started services but doesn't run them, so the intent the activity
        // sent is taken here. It is delivered through create and then startCommand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        service = Robolectric.buildService(ForegroundService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private View cell(int row, int id) {
        RecyclerView rows = activity.findViewById(R.id.recyclerProgram);
        // Works only for rows the RecyclerView has laid out, since
        // findViewHolderForAdapterPosition gives null for the others.
        return rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    /** Focuses a field, which opens its sheet, and taps the sheet's keys. */
    private void enter(View field, int... keys) {
        field.requestFocus();
        idle();
        // The sheet opened by the focus is taken as the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int key : keys) sheet.findViewById(key).performClick();
        // A sheet the keys didn't close is dismissed, so it can't be the latest dialog for the
        // next field.
        if (sheet.isShowing()) sheet.dismiss();
        idle();
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the import or export popup menu. */
    private void menu(int anchor, int item) throws Exception {
        activity.findViewById(anchor).performClick();
        idle();
        // A popup menu is shown in a window of its own, outside the activity's views.
        // WindowManagerGlobal is reached by reflection, and its newest root, the popup, is
        // searched for its ListView.
        Class<?> windows = Class.forName("android.view.WindowManagerGlobal");
        Object global = windows.getMethod("getInstance").invoke(null);
        String[] names = (String[]) windows.getMethod("getViewRootNames").invoke(global);
        ListView list = find((View) windows.getMethod("getRootView", String.class).invoke(global, names[names.length - 1]), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks the entry whose menu item id matches; the view argument may be null for this
            // call.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) list.performItemClick(null, i, i);
        }
        idle();
    }

    /**
     * Depth-first search for the first view of the given type, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first rows as "practiceNo beat measure tempo tempoAfter", up to the first empty one. */
    private static List<String> rows(List<ProgramItem> items) {
        List<String> rows = new ArrayList<>();
        for (ProgramItem item : items) {
            if (item.getBeat().isEmpty()) break;
            rows.add(String.join(" ", item.getPracticeNo(), item.getBeat(), item.getMeasure(), item.getTempo(), item.getTempoAfter()));
        }
        return rows;
    }

    private List<String> editorRows() {
        return rows(activity.getProgramFragment().getProgramItems());
    }

    @Test
    public void rowsEditedThroughTheDialogsAreSavedAndPlayedWithCountInToTheEndRow() throws Exception {
        activity.setBpm(420);
        activity.setBeatPattern(1);
        activity.openProgramFragment(false);
        idle();
        // Key ids for each row: the beat button, the bar count, then the tempo digits. Row 0 is
        // 4/4, one bar at 420; row 1 is 3/4, two bars at 360; row 2 is 2/4, one bar at 60.
        int[][] rows = {
                {R.id.btn4_4, R.id.btn1InSelectNumber, R.id.btn4InSelectTempo, R.id.btn2InSelectTempo, R.id.btn0InSelectTempo},
                {R.id.btn3_4, R.id.btn2InSelectNumber, R.id.btn3InSelectTempo, R.id.btn6InSelectTempo, R.id.btn0InSelectTempo},
                {R.id.btn2_4, R.id.btn1InSelectNumber, R.id.btn6InSelectTempo, R.id.btn0InSelectTempo}};
        for (int row = 0; row < rows.length; row++) {
            enter(cell(row, R.id.editTextBeat), rows[row][0]);
            enter(cell(row, R.id.editTextMeasure), rows[row][1]);
            enter(cell(row, R.id.editTextTempo), Arrays.copyOfRange(rows[row], 2, rows[row].length));
        }
        // The practice No is typed straight into the field, which is focused first.
        EditText practiceNo = (EditText) cell(1, R.id.editTextPracticeNo);
        practiceNo.requestFocus();
        practiceNo.setText("B");
        enter(activity.findViewById(R.id.editTextCount), R.id.btnShortInSelectCount);
        enter(activity.findViewById(R.id.editTextEndNo), R.id.btn2InSelectNumber);
        assertEquals(List.of(" 4/4 1 420 ", "B 3/4 2 360 ", " 2/4 1 60 "), editorRows());
        assertEquals("Short", ((TextView) activity.findViewById(R.id.editTextCount)).getText().toString());

        // Save and set opens a dialog whose focused field takes the title. A second alert follows
        // the first confirmation, and its positive button is pressed as well.
        activity.findViewById(R.id.btnSaveAndSet).performClick();
        idle();
        ((EditText) latestAlert().getWindow().getDecorView().findFocus()).setText("Etude");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Etude", GlobalManager.sProgramLists.get(0).getTitle());
        assertEquals(List.of(" 4/4 1 420 ", "B 3/4 2 360 ", " 2/4 1 60 "), rows(GlobalManager.sProgramLists.get(0).getProgramItems()));

        // Short count-in: the first bar (6300 frames a beat) until 2.4 s have played, i.e. five
        // bars, then row 1's bar and row 2's two bars of 3/4 at 360; the end row stops the stream.
        capture.startNextTrack(24 * 6300 + 6 * 7350 + 1);
        List<String> shown = new ArrayList<>();
        TextView practice = activity.findViewById(R.id.textViewPracticeNoInMainActivity);
        TextView bunshi = activity.findViewById(R.id.textViewBunshi);
        startService();
        // The main screen shows the row playing and its meter, and program mode ends after the end row.
        waitFor(8000, () -> {
            String text = practice.getText() + " " + bunshi.getText();
            // Keeps each new pair of practice text and meter numerator shown while program mode
            // (play mode 2) is on.
            if (GlobalManager.sPlayMode == 2 && practice.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) shown.add(text);
            return GlobalManager.sPlayMode == 0;
        });
        short[] pcm = capture.await(0);
        assertEquals(24 * 6300 + 6 * 7350, pcm.length);
        // Thirty clicks give 29 gaps: 24 of 6300 frames, the last one running into row 1's first
        // beat, then 5 of 7350 (44100 * 60 / 360).
        List<Integer> expected = new ArrayList<>(Collections.nCopies(24, 6300));
        expected.addAll(Collections.nCopies(5, 7350));
        assertEquals(expected, AudioCapture.intervals(AudioCapture.onsets(pcm)));
        assertEquals(List.of("1 4", "B 3"), shown);
        assertEquals(0, GlobalManager.sPlayMode);
        // When play ends, the meter field holds 2, the numerator of the 2/4 end row.
        assertEquals("2", bunshi.getText().toString());
    }

    @Test
    public void savingANewProgramOnFinishDoesNotPlayIt() {
        activity.openProgramFragment(false);
        idle();
        ProgramFragment editor = activity.getProgramFragment();
        editor.setBeat("4/4");
        editor.setMeasure("2");
        editor.setTempo("100");
        activity.findViewById(R.id.btnFinishInProgramFragment).performClick();
        idle();
        // Finish offers a choice whose neutral button leads to the title dialog; the saved program
        // is not played, no service is started and the editor is closed.
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ((EditText) latestAlert().getWindow().getDecorView().findFocus()).setText("Later");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Later", GlobalManager.sProgramLists.get(0).getTitle());
        assertEquals(0, GlobalManager.sPlayMode);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(editor.isAdded());
    }

    @Test
    public void musicXmlImportsIntoTheRowsAndAFileWithoutMeasuresIsRefused() throws Exception {
        activity.openProgramFragment(false);
        idle();
        Uri mxl = Uri.parse("content://picked/tiny.mxl");
        Uri empty = Uri.parse("content://picked/empty.musicxml");
        shadowOf(activity.getContentResolver()).registerInputStream(mxl, new ByteArrayInputStream(MusicXMLImporterTest.mxl()));
        shadowOf(activity.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(MusicXMLImporterTest.resource("empty.musicxml")));
        // Each file is picked through the import menu, and the file picker's result is then
        // delivered with the file's URI as its data.
        for (Uri picked : new Uri[] {mxl, empty}) {
            menu(R.id.btnImport, R.id.action_import_musicxml);
            ShadowActivity shadow = shadowOf(activity);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
            idle();
        }
        // The file with no measures brings up the failure alert and leaves the rows from the first
        // import unchanged.
        assertEquals(activity.getString(R.string.MusicXMLImportFailed),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        assertEquals(List.of("1 4/4 2 120 ", "3 3/4 1 120 "), editorRows());
    }

    @Test
    public void programExportedAsShareLinkAndAsQrImageImportsBackEqual() throws Exception {
        ArrayList<ProgramItem> items = new ArrayList<>();
        // Two hundred rows of which only the first two are filled; rows() stops at the first blank
        // one.
        for (int i = 0; i < 200; i++) items.add(new ProgramItem());
        String[][] rows = {{"Intro", "6/8", "2", "90", "120"}, {"", "2/8+3/8", "4", "150", ""}};
        for (int i = 0; i < rows.length; i++) {
            items.get(i).setPracticeNo(rows[i][0]);
            items.get(i).setBeat(rows[i][1]);
            items.get(i).setMeasure(rows[i][2]);
            items.get(i).setTempo(rows[i][3]);
            items.get(i).setTempoAfter(rows[i][4]);
        }
        GlobalManager.sProgramLists.add(new Program("song", items, false));
        GlobalManager.sProgramSelected = 0;
        activity.openProgramFragment(false);
        idle();
        List<String> program = editorRows();
        assertEquals(2, program.size());

        menu(R.id.btnExport, R.id.action_export_share_link);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The link is the text of the send intent that the chooser wraps.
        String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Clearing the editor first means the equality below can only come from reading the link
        // back.
        activity.findViewById(R.id.textViewClearAll).performClick();
        assertEquals(List.of(), editorRows());
        // Opened from another app, the link reaches the editor through the main screen.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle();
        assertEquals(program, editorRows());

        menu(R.id.btnExport, R.id.action_export_qr);
        // The QR export writes a PNG to the external cache. It is decoded here from its pixels
        // with ZXing and must carry the same link text.
        BufferedImage qr = ImageIO.read(new File(activity.getExternalCacheDir(), "export/qrcode.png"));
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(link, scanned);
        activity.findViewById(R.id.textViewClearAll).performClick();
        // The camera permission is granted so that the import opens CustomScannerActivity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.btnImport, R.id.action_import_qr);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer reaches the activity as the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
        idle();
        assertEquals(program, editorRows());
    }

    @Test
    public void repeatPracticeStepsTheTempoFromStartToGoalWithABellEachStep() throws Exception {
        AtomicInteger bells = new AtomicInteger();
        // Robolectric asks this provider for media info whenever a player's data source is set, so
        // the counter counts bells. Each bell reports a length of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            bells.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        CompoundButton mainCountDown = activity.findViewById(R.id.switchCountDown);
        mainCountDown.setChecked(true);
        activity.findViewById(R.id.textViewBPM).performClick();
        idle();
        activity.findViewById(R.id.btnRepeat).performClick();
        idle();
        View repeat = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RepeatFragment).findFirst().get().requireView();
        // Start tempo 300, goal 420, one bar a step, count 2, set straight on the pickers.
        int[] values = {300, 420, 1, 2};
        int[] pickers = {R.id.pickerStartTempo, R.id.pickerGoalTempo, R.id.pickerRepeatMeasure, R.id.pickerRepeatCount};
        for (int i = 0; i < pickers.length; i++) ((NumberPicker) repeat.findViewById(pickers[i])).setValue(values[i]);
        ((CompoundButton) repeat.findViewById(R.id.switchCountDown)).setChecked(false);
        ((CompoundButton) repeat.findViewById(R.id.switchPlayBell)).setChecked(true);
        // Bells counted while the screens were opening are dropped, so only the ones played during
        // practice are counted.
        bells.set(0);
        repeat.findViewById(R.id.btnSetInRepeatFragment).performClick();
        idle();
        assertEquals(1, GlobalManager.sPlayMode);
        assertEquals(420, activity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getInt("goaltempo", 0));
        // Setting up repeat practice turned off the count-down switch on the main screen.
        assertFalse(mainCountDown.isChecked());

        // One bar of 4/4 a step: 300 bpm (8820 frames a beat), then the goal of 420 (6300)
        capture.startNextTrack(4 * 8820 + 8 * 6300 + 1);
        startService();
        List<Integer> intervals = AudioCapture.intervals(AudioCapture.onsets(capture.await(3000)));
        List<Integer> expected = new ArrayList<>(Collections.nCopies(4, 8820));
        expected.addAll(Collections.nCopies(7, 6300));
        assertEquals(expected, intervals.subList(0, 11));
        TextView tempo = activity.findViewById(R.id.textViewBPM);
        // Waits 1.5 s, checking nothing, so the bells and the tempo label can catch up.
        waitFor(1500, () -> false);
        assertEquals(2, bells.get());
        assertEquals("420", tempo.getText().toString());
    }
}
