/*
 * Drives the sleep timer and settings dialogs the way a user would, through the menu button's
 * popup. It checks what Utils stores under the timer and settings keys, the countdown text and the
 * player state as the main looper's clock advances. Each test puts a launched HomeActivity in home
 * first, because the helpers read it. In the saved timer array the second entry holds the minutes
 * and the fourth the auto-stop box, as the asserted arrays show.
 */
package com.mellabex.rainsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.Utils;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;

/** The sleep timer dialog, its countdown and the settings dialog, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.GaplessMediaPlayer.class, Device.SeekableExtractor.class})
public class TimerAndSettingsTest {

    private HomeActivity home;

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The popup is never drawn, so its item listener is called directly. The 100 ms of looper time
    // lets the dialog fragment commit before it is found by tag; a wrong tag gives null and
    // getView throws.
    private View menu(int item, String tag) {
        home.findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        run(100);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private View timerDialog() {
        return menu(R.id.action_timer, "TIMER_dialog");
    }

    private static String text(View dialog) {
        return ((TextView) dialog.findViewById(R.id.textStopAfter)).getText().toString();
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        run(100);
    }

    private String timerText() {
        return ((TextView) home.findViewById(R.id.timerRunTxt)).getText().toString();
    }

    @Test
    public void timerDialogStepsAndOkStartsTheCountdown() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        View dialog = timerDialog();
        // Hour texts carry two spaces after the colon and minute-only texts one, so these
        // equalities fix the exact format.
        assertEquals("Stop after:  2 hours 45 mins", text(dialog));
        SeekBar steps = dialog.findViewById(R.id.timeSeekBar);
        // Seekbar progress maps to steps: 0 disables the timer, 6 is 45 min, 8 is 1 h 15 min and
        // 11 is 2 h.
        steps.setProgress(6);
        assertEquals("Stop after: 45 mins", text(dialog));
        steps.setProgress(11);
        assertEquals("Stop after:  2 hours", text(dialog));
        steps.setProgress(0);
        assertEquals("Stop after: timer is disabled", text(dialog));
        steps.setProgress(8);
        assertEquals("Stop after:  1 hour 15 mins", text(dialog));
        ((CheckBox) dialog.findViewById(R.id.checkAutoStop)).setChecked(true);
        click(dialog, R.id.okBtn);

        // 75 is the chosen 1 h 15 min in minutes, and the final 1 is the checked auto-stop box.
        assertArrayEquals(new int[]{1, 75, 1, 1}, Utils.loadIntArray("timer"));
        assertTrue(MyApplication.getInstance().ticker.isRunning);
        run(1000);
        // One second after OK, 01:15:00 has ticked once to 01:14:59.
        assertEquals("01:14:59", timerText());
    }

    @Test
    public void modeButtonSwitchesToThePickerAndSnapsBackToTheNearestStep() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        View dialog = timerDialog();
        click(dialog, R.id.modeBtn);
        assertEquals("Simple", ((Button) dialog.findViewById(R.id.modeBtn)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.timePicker).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.timeSeekBar).getVisibility());
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(0);
        picker.setCurrentMinute(25);
        assertEquals("Stop after: 25 mins", text(dialog));

        click(dialog, R.id.modeBtn);
        assertEquals("Advanced", ((Button) dialog.findViewById(R.id.modeBtn)).getText().toString());
        // Switching back puts the picked 25 min on step 4, which is 20 min, and OK saves that
        // stepped value.
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).getProgress());
        assertEquals("Stop after: 20 mins", text(dialog));
        click(dialog, R.id.okBtn);
        assertArrayEquals(new int[]{1, 20, 1, 0}, Utils.loadIntArray("timer"));
    }

    @Test
    public void cancelKeepsNothingAndOkAtZeroOnlyStopsTheCountdown() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        assertTrue(MyApplication.getInstance().ticker.isRunning);
        View dialog = timerDialog();
        ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(3);
        click(dialog, R.id.cancelBtn);
        // Cancel writes nothing, so the timer key was never stored and loadIntArray yields null.
        assertNull(Utils.loadIntArray("timer"));

        dialog = timerDialog();
        // The dialog reopens at its default, so the cancelled progress 3 was not kept.
        assertEquals("Stop after:  2 hours 45 mins", text(dialog));
        ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(0);
        click(dialog, R.id.okBtn);
        // OK at progress 0 stops the ticker and shows Off, yet still saves an array with 0
        // minutes.
        assertFalse(MyApplication.getInstance().ticker.isRunning);
        assertEquals("Off", timerText());
        assertEquals(0, Utils.loadIntArray("timer")[1]);
    }

    @Test
    public void okWhilePausedSavesWithoutCountingAndPlayStartsTheSavedTime() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        home.findViewById(R.id.playBtn).performClick();
        View dialog = timerDialog();
        ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(1);
        click(dialog, R.id.okBtn);
        // Saving while paused must not start the ticker; the saved time starts counting only when
        // play is pressed again.
        assertFalse(MyApplication.getInstance().ticker.isRunning);

        home.findViewById(R.id.playBtn).performClick();
        run(1000);
        // Progress 1 is 5 min, so one second after play the text reads 00:04:59; the prefix leaves
        // a tick of slack.
        assertTrue(timerText(), timerText().startsWith("00:04:5"));
    }

    @Test
    public void countdownFadesOutStopsAndWithAutoStopFinishesTheIdleApp() throws Exception {
        Device.start();
        Utils.saveIntArray(new int[]{1, 5, 1, 1}, "timer");
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        // At 284 s into the 300 s countdown, 16 s remain and the rain player's left volume is
        // still 0.8, so the fade has not begun.
        run(284000);
        assertTrue(home.isPlaying());
        assertEquals(0.8f, shadowOf(Device.player("rain_soft")).getLeftVolume(), 0.001f);
        float last = 1f;
        // Samples the volume every 100 ms for at most 30 s until playback stops. last keeps the
        // reading before the final step, and a value under 0.15 shows a fade rather than a sudden
        // cut.
        for (int i = 0; i < 300 && home.isPlaying(); i++) {
            last = shadowOf(Device.player("rain_soft")).getLeftVolume();
            run(100);
        }
        assertTrue("faded out to " + last, last < 0.15f);
        assertFalse(home.isPlaying());
        assertEquals("Off", timerText());
        assertTrue(home.isFinishing());
    }

    @Test
    public void autoStopLeavesTheAppOpenAfterARecentTouch() throws Exception {
        Device.start();
        Utils.saveIntArray(new int[]{1, 5, 1, 1}, "timer");
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        run(290000);
        // A touch 10 s before the end counts as recent: the countdown still stops playback, but
        // the activity stays open.
        home.onUserInteraction();
        run(10000);
        assertFalse(home.isPlaying());
        assertFalse(home.isFinishing());
    }

    @Test
    public void settingsDialogSavesAndAppliesItsBoxes() throws Exception {
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        AtomicInteger decoded = new AtomicInteger();
        // The listener adds up bytes written to any AudioTrack, so a non-zero count shows the
        // decoder player produced sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> decoded.addAndGet(data.length));
        View dialog = menu(R.id.action_setting, "SETTINGS_dialog");
        assertFalse(((CheckBox) dialog.findViewById(R.id.ds_checkAudioPlayer)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.ds_checkAudioPlayer)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.ds_checkDisplayBack)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.ds_checkDisplayTimer)).setChecked(true);
        click(dialog, R.id.ds_okBtn);

        assertArrayEquals(new int[]{1, 1, 1}, Utils.loadIntArray("settings"));
        assertTrue(MyApplication.getInstance().useAudioPlayer);
        // Real sleeps alongside looper steps give work outside the main looper time to write
        // audio, for at most 300 rounds of 10 ms.
        for (int i = 0; i < 300 && decoded.get() == 0; i++) {
            Thread.sleep(10);
            run(10);
        }
        assertTrue("the decoder player plays", decoded.get() > 0);
        assertTrue(home.isPlaying());
        // With the decoder player in use the shadowed media players hold nothing, so the list
        // prints empty.
        assertEquals("[]", Device.playing().toString());

        home.findViewById(R.id.videoBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.videoPlaceholder).getVisibility());
        home.findViewById(R.id.centerBar).performClick();
        run(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.timerRunTxt).getVisibility());

        dialog = menu(R.id.action_setting, "SETTINGS_dialog");
        assertTrue(((CheckBox) dialog.findViewById(R.id.ds_checkAudioPlayer)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.ds_checkDisplayTimer)).setChecked(false);
        click(dialog, R.id.ds_okBtn);
        // Unchecking only the display-timer box hides the countdown text as soon as OK is pressed.
        assertEquals(View.GONE, home.findViewById(R.id.timerRunTxt).getVisibility());
    }
}
