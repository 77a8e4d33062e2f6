/*
 * Drives the settings screen of MainActivity under Robolectric and checks that each choice reaches
 * the code that reads it. The sound choice reaches the audio stream of ForegroundService, the
 * colour reaches the main background and the saved preferences, and the switches reach
 * GlobalManager statics and PracticeLog. Each test starts from a freshly built activity with the
 * settings opened, then reads results back through the "SaveData" preferences, the view tree or
 * static fields. GlobalManager state is static and outlives an activity, so setUp resets the
 * fields the tests change, and the @After hook clears the RewardedAd fill flag.
 */
package com.briletec.SmartMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingFragmentTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * The static GlobalManager fields are set before the activity is built, so every test starts
     * from colour and sound pattern 0 whatever an earlier test left. Clicking the settings button
     * then opens the sheet each test works on.
     */
    @Before
    public void openSettings() {
        GlobalManager.sColorPattern = 0;
        GlobalManager.sSoundPattern = 0;
        GlobalManager.sPendulumEnd = false;
        GlobalManager.sBackground = true;
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        click(R.id.imgBtnSetting);
    }

    /**
     * The RewardedAd fill flag is static; turning it off keeps an ad loaded by one test out of the
     * next.
     */
    @After
    public void resetStandIns() {
        RewardedAd.setTestFill(false);
    }

    @Test
    public void soundChoicePreviewsItAndTheStreamPlaysIt() throws IOException {
        List<MediaPlayer> previews = new ArrayList<>();
        // The create listener records every MediaPlayer made, so a count of exactly one means the
        // choice played a single preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(player));
        click(R.id.btnSoundWood);
        assertEquals(1, previews.size());
        // Wood is expected to be stored as pattern 2 under "soundpattern".
        assertEquals(2, prefs().getInt("soundpattern", 0));

        List<byte[]> written = new ArrayList<>();
        // The list is guarded by its own monitor here and in the polling loop, since writes and
        // reads may come from different threads. Each buffer is cloned so the recorded bytes stay
        // as they were at the moment of writing.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) {
                written.add(data.clone());
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // The service is created and given one start command at 120 bpm, which is what sets it
        // writing audio.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(mActivity, ForegroundService.class).putExtra("bpm", 120f)).create().startCommand(0, 1);
        // The expected bytes are the PCM data of both wood files, without their WAV headers.
        List<byte[]> wood = Arrays.asList(wavData(R.raw.wood1), wavData(R.raw.wood2));
        boolean heard = false;
        // Advances simulated time 20 ms at a time, for at most 100 steps (2 s), and stops at the
        // first recorded write whose bytes equal a whole wood sample. A write holding only part of
        // a sample, or extra bytes around it, does not count.
        for (int i = 0; i < 100 && !heard; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            synchronized (written) {
                for (byte[] data : written) heard |= wood.stream().anyMatch(w -> Arrays.equals(w, data));
            }
        }
        // The service is destroyed and the listener removed before asserting, so a failed assert
        // leaves neither running into later tests.
        service.destroy();
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertTrue(heard);
    }

    @Test
    public void colourChoiceRecoloursTheMainScreenAndSurvivesARestart() {
        // The third colour button selects colour pattern index 2.
        click(R.id.btnColor3);
        int red = GlobalManager.sColorPatterns.get(2).backgroundColor;
        assertEquals(red, background());
        // A null fragment view shows that the settings sheet closed after the choice.
        assertNull(mActivity.getSettingFragment().getView());

        // The old activity goes through pause, stop and destroy, and the static colour index is
        // reset to 0. The colour seen after the rebuild can therefore only come from the saved
        // preferences.
        mController.pause().stop().destroy();
        GlobalManager.sColorPattern = 0;
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        assertEquals(red, background());
    }

    @Test
    public void seasonColourIsRefusedWithoutAnAdAndGrantedByTheReward() {
        // The fifteenth colour (index 14) opens a dialog under the tag "span_setting_dialog"
        // instead of applying at once.
        click(R.id.btnColor15);
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("span_setting_dialog");
        dialog.getDialog().findViewById(R.id.btnSetInSeasonColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ad loaded, pressing set shows an AlertDialog and leaves the colour index at 0.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(0, GlobalManager.sColorPattern);

        // Once the fill flag is on, loadRewardedAd makes an ad available. The same button then
        // applies index 14, saves it, closes the dialog and shows the colour name on the main
        // screen.
        RewardedAd.setTestFill(true);
        mActivity.getSettingFragment().loadRewardedAd();
        dialog.getDialog().findViewById(R.id.btnSetInSeasonColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, prefs().getInt("colorpattern", 0));
        assertFalse(dialog.isAdded());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewColorName).getVisibility());
    }

    @Test
    public void removeAdsLeavesAdsOnWhileUnpaid() {
        // Confirms both the purchase and the restore dialogs. With no purchase completed,
        // "hideads" stays false, the button stays enabled and the ad container still holds one
        // view.
        click(R.id.btnHideAds);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.btnRestoreHideAds);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("hideads", false));
        assertTrue(mActivity.getSettingFragment().getBtnHideAds().isEnabled());
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.ad_view_container)).getChildCount());
    }

    @Test
    public void timingLogAndBackgroundSwitchesReachTheirReaders() {
        TabLayout tabs = mActivity.findViewById(R.id.tabLayoutInSetting);
        tabs.selectTab(tabs.getTabAt(1));
        ((SwitchCompat) mActivity.findViewById(R.id.switchPracticeLog)).setChecked(false);
        ((SwitchCompat) mActivity.findViewById(R.id.switchBackground)).setChecked(false);
        assertTrue(GlobalManager.sPendulumEnd);
        assertFalse(PracticeLog.isEnabled(mActivity));
        assertFalse(GlobalManager.sBackground);
        // Reloading GlobalManager from storage after the switches changed shows the values were
        // saved, not only held in the static fields.
        GlobalManager.load(mActivity);
        assertTrue(GlobalManager.sPendulumEnd);
        assertFalse(GlobalManager.sBackground);
    }

    @Test
    public void footShowsTheVersionAndCreditsOpenOverTheSettings() {
        assertEquals("Ver. 1.0", ((TextView) mActivity.findViewById(R.id.textViewVersion)).getText().toString());
        // While the credits cover the settings, the info button beneath is marked not important
        // for accessibility. Closing them removes the fragment, clears getCreditFragment and sets
        // the mark back to AUTO.
        click(R.id.btnInfoInSetting);
        CreditFragment credit = mActivity.getSettingFragment().getCreditFragment();
        assertTrue(credit.isAdded());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, mActivity.findViewById(R.id.btnInfoInSetting).getImportantForAccessibility());
        click(R.id.btnCloseInCredit);
        assertFalse(credit.isAdded());
        assertNull(mActivity.getSettingFragment().getCreditFragment());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, mActivity.findViewById(R.id.btnInfoInSetting).getImportantForAccessibility());
    }

    /**
     * Clicks a view, then advances the main looper 500 ms of simulated time so that work the click
     * posts, delayed or not, runs before the next step.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads the main layout's background colour. The cast to ColorDrawable makes any other kind of
     * background fail the test with a ClassCastException.
     */
    private int background() {
        return ((ColorDrawable) mActivity.findViewById(R.id.relativeMain).getBackground()).getColor();
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE);
    }

    /**
     * Returns the sample bytes of a WAV resource: everything after the header of its "data" chunk,
     * up to the end of the file.
     */
    private byte[] wavData(int rawId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = mActivity.getResources().openRawResource(rawId)) {
            in.transferTo(out);
        }
        byte[] wav = out.toByteArray();
        // Walks the RIFF chunks from offset 12, past the "RIFF", size and "WAVE" fields. Each
        // chunk has a 4-byte id and a little-endian size, of which the two low bytes are read, and
        // the next chunk starts 8 + size bytes on. For a plain file with a 16-byte "fmt " chunk, i
        // goes from 12 to 36, finds "data" there and returns the bytes from 44 to the end.
        for (int i = 12; ; i += 8 + (wav[i + 4] & 0xFF | (wav[i + 5] & 0xFF) << 8)) {
            if (wav[i] == 'd' && wav[i + 1] == 'a' && wav[i + 2] == 't' && wav[i + 3] == 'a') {
                return Arrays.copyOfRange(wav, i + 8, wav.length);
            }
        }
    }
}
