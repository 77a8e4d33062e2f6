/*
 * Robolectric tests of the menu screens: the song list, three set lists, the add-new-song dialog,
 * the tempo-set screen and the program editor. Each test seeds GlobalManager with Program objects
 * and with set lists that hold indices into sProgramLists. It then opens MainActivity, clicks
 * views, and idles the main looper so posted work runs. Finally it checks global state, row text
 * or saved preferences. The index assertions follow a song list that shows new songs first, with
 * set-list indices shifted to keep pointing at the same songs.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Statics outlive a single test, so every list and selection is reset here.
        GlobalManager.sProgramLists = new ArrayList<>();
        GlobalManager.sSetLists1 = new ArrayList<>();
        GlobalManager.sSetLists2 = new ArrayList<>();
        GlobalManager.sSetLists3 = new ArrayList<>();
        GlobalManager.sProgramSelected = -1;
        GlobalManager.sPlayMode = 0;
        GlobalManager.sPlaying = false;
        GlobalManager.sSetlistSelected = 0;
    }

    /**
     * Builds 200 rows with only the first filled in; fixed-tempo songs get an empty measure,
     * programmed ones "4".
     */
    private static Program song(String title, boolean fixedMode, String beat, String tempo) {
        ArrayList<ProgramItem> items = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            items.add(new ProgramItem());
        }
        items.get(0).setBeat(beat);
        items.get(0).setMeasure(fixedMode ? "" : "4");
        items.get(0).setTempo(tempo);
        return new Program(title, items, fixedMode);
    }

    private void openMenu() {
        // setup() drives the activity through create, start and resume before the menu button is
        // clicked.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.findViewById(R.id.imgBtnMenu).performClick();
        idle();
    }

    private static void idle() {
        // Runs queued main-thread work, such as fragment transactions and adapter updates, so
        // assertions see the result of a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    /**
     * childId 0 clicks the row itself. The row must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private void clickRow(int recyclerId, int position, int childId) {
        RecyclerView recyclerView = mActivity.findViewById(recyclerId);
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        (childId == 0 ? row : row.findViewById(childId)).performClick();
        idle();
    }

    private String rowText(int recyclerId, int position) {
        RecyclerView recyclerView = mActivity.findViewById(recyclerId);
        return ((TextView) recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewSongList)).getText().toString();
    }

    /**
     * button picks the kind of song: fixed tempo or program.
     */
    private void addNewSong(String name, int button) {
        click(R.id.imgBtnPlusInSongList);
        ((EditText) mActivity.findViewById(R.id.editTextSongName)).setText(name);
        click(button);
    }

    @Test
    public void fixedTempoSongIsListedAndPlays() {
        GlobalManager.sProgramLists.add(song("Etude", false, "4/4", "100"));
        GlobalManager.sSetLists1.add(0);
        openMenu();
        // Etude sits at index 0 and set list 1 holds [0] before the add.
        addNewSong("Waltz", R.id.btnFixedTempoInAddNewSong);

        assertEquals("Waltz", rowText(R.id.recyclerSongList, 0));
        // Waltz is listed first and Etude moves to index 1, so set list 1 goes from [0] to [1].
        assertEquals(Arrays.asList(1), GlobalManager.sSetLists1);
        ((EditText) mActivity.findViewById(R.id.editTextBeatInTempoSet)).setText("3/4");
        ((EditText) mActivity.findViewById(R.id.editTextTempoInTempoSet)).setText("90");
        // Saving and playing is expected to select song 0 in play mode 2 and start playback.
        click(R.id.btnSaveAndPlayInTempoSet);

        Program waltz = GlobalManager.sProgramLists.get(0);
        assertTrue(waltz.isFixedMode());
        assertEquals("90", waltz.getProgramItems().get(0).getTempo());
        assertEquals(2, GlobalManager.sPlayMode);
        assertEquals(0, GlobalManager.sProgramSelected);
        assertTrue(GlobalManager.sPlaying);
    }

    @Test
    public void programSongIsListedAndLeftEmptyIsTakenOut() {
        GlobalManager.sProgramLists.add(song("Etude", false, "4/4", "100"));
        GlobalManager.sSetLists2.add(0);
        openMenu();
        addNewSong("Scales", R.id.btnProgramInAddNewSong);

        assertTrue(mActivity.getProgramFragment().isVisible());
        assertEquals("Scales", rowText(R.id.recyclerSongList, 0));
        assertEquals(Arrays.asList(1), GlobalManager.sSetLists2);

        // Finishing with no rows entered removes Scales, so Etude returns to index 0 and set list
        // 2 goes back from [1] to [0].
        click(R.id.btnFinishInProgramFragment);
        assertEquals(1, GlobalManager.sProgramLists.size());
        assertEquals(Arrays.asList(0), GlobalManager.sSetLists2);
    }

    /** The button's text against its own fill, drawn over the page. */
    private static void assertReadable(View button) {
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(((ColorDrawable) ((View) button.getParent().getParent().getParent()).getBackground()).getColor());
        button.getBackground().setBounds(0, 0, button.getWidth(), button.getHeight());
        button.getBackground().draw(new Canvas(bitmap));
        int fill = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(ColorUtils.calculateContrast(((Button) button).getCurrentTextColor(), fill) >= 3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setListAddAndSongDeleteKeepIndices() {
        GlobalManager.sProgramLists.addAll(Arrays.asList(song("A", true, "4/4", "80"), song("B", true, "4/4", "90"), song("C", true, "4/4", "100")));
        GlobalManager.sSetLists2.addAll(Arrays.asList(0, 1));
        openMenu();
        // Row 2 of set list 1's song picker is C, so set list 1 becomes [2].
        clickRow(R.id.recyclerSongListInSetList1, 2, 0);
        assertEquals(Arrays.asList(2), GlobalManager.sSetLists1);
        RecyclerView songs = mActivity.findViewById(R.id.recyclerSongList);
        assertReadable(songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete));
        RecyclerView setList2 = mActivity.findViewById(R.id.recyclerSetList2);
        assertReadable(setList2.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete));

        // Deleting song A at index 0 shifts B and C down by one.
        clickRow(R.id.recyclerSongList, 0, R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // [2] becomes [1] as C moves down. In set list 2, the entry for A is dropped and B's 1
        // becomes 0.
        assertEquals(Arrays.asList(1), GlobalManager.sSetLists1);
        assertEquals(Arrays.asList(0), GlobalManager.sSetLists2);
        RecyclerView setList1 = mActivity.findViewById(R.id.recyclerSetList1);
        assertEquals("C", ((TextView) setList1.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewSetList)).getText().toString());
        // The set list is saved as text in the list's toString form.
        assertEquals("[1]", mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).getString("setlists1", ""));
    }

    @Test
    public void setListEntryPlaysFromThere() {
        GlobalManager.sProgramLists.addAll(Arrays.asList(song("A", true, "4/4", "80"), song("B", true, "3/4", "90")));
        // Set list 3 is [1, 0]: B, then A.
        GlobalManager.sSetLists3.addAll(Arrays.asList(1, 0));
        openMenu();
        // Position 1 points at song index 0.
        clickRow(R.id.recyclerSetList3, 1, 0);

        // Playback is expected to use set list 3, at entry 1, with song A selected in play mode 2,
        // and the menu is expected to close.
        assertEquals(3, GlobalManager.sSetlistSelected);
        assertEquals(1, GlobalManager.sSetlistCurSong);
        assertEquals(0, GlobalManager.sProgramSelected);
        assertEquals(2, GlobalManager.sPlayMode);
        assertTrue(!mActivity.getMenuFragment().isAdded());
    }

    @Test
    public void songOpensInItsEditor() {
        GlobalManager.sProgramLists.addAll(Arrays.asList(song("Waltz", true, "3/4", "90"), song("Etude", false, "4/4", "100")));
        openMenu();
        // Waltz is fixed tempo and opens the tempo-set screen; Etude, clicked next, opens the
        // program editor.
        clickRow(R.id.recyclerSongList, 0, 0);
        assertEquals("90", ((EditText) mActivity.findViewById(R.id.editTextTempoInTempoSet)).getText().toString());
        click(R.id.btnCloseInTempoSet);

        clickRow(R.id.recyclerSongList, 1, 0);
        assertEquals(1, GlobalManager.sProgramSelected);
        assertEquals("100", mActivity.getProgramFragment().getProgramItems().get(0).getTempo());
    }

    @Test
    public void programListLoadsACopyIntoTheEditorThatEndSavesToIt() {
        GlobalManager.sProgramLists.addAll(Arrays.asList(song("Waltz", true, "3/4", "90"), song("Etude", false, "5/4", "100")));
        GlobalManager.sProgramSelected = 0;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // false is passed as the shown call has it; sProgramSelected is 0, the fixed-tempo Waltz,
        // when the editor opens.
        mActivity.openProgramFragment(false);
        idle();
        click(R.id.btnFolder);
        RecyclerView recyclerView = mActivity.findViewById(R.id.recyclerProgramList);
        // Two songs exist but the list holds one row, and that row is the 5/4 Etude.
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        ProgramItem row = mActivity.getProgramFragment().getProgramItems().get(0);
        assertEquals("5/4", row.getBeat());
        // The editor works on a copy of the row, not on the object held in sProgramLists.
        assertNotSame(GlobalManager.sProgramLists.get(1).getProgramItems().get(0), row);
        assertEquals(1, GlobalManager.sProgramSelected);
        click(R.id.btnFinishInProgramFragment);
        // Finishing after loading Etude leaves Waltz at index 0 as it was, still fixed tempo with
        // 3/4.
        assertEquals("3/4", GlobalManager.sProgramLists.get(0).getProgramItems().get(0).getBeat());
        assertTrue(GlobalManager.sProgramLists.get(0).isFixedMode());
    }
}
