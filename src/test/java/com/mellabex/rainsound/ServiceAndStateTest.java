/*
 * Checks the playback notification, phone call handling, persisted layer state, the launch
 * trampoline and the no-ad path against a HomeActivity that Device starts with a shadowed media
 * player. Time moves only when a test calls run, which advances the paused main looper, so delayed
 * tasks and the countdown fire at exact points. Call states are set through the TelephonyManager
 * shadow, and restarts use a second Device launch.
 */
package com.mellabex.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellabex.rainsound.ui.activity.FakeActivity;
import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.AdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The playback notification, phone calls, the saved state, the trampoline and the ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GaplessMediaPlayer.class)
public class ServiceAndStateTest {

    /**
     * Advances the main looper's fake clock by millis and runs every task that falls due within
     * it, so postDelayed work runs at a known moment.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the resource id the button's current drawable was built from, so a toggle's state is
     * checked by its icon.
     */
    private static int icon(HomeActivity home, int id) {
        return shadowOf(((ImageButton) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playingPostsTheNotificationOnItsChannel() throws Exception {
        HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 0 with no tag; if none was posted this is null
        // and the next line throws.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("com.mellabex.rainsound.DOWNLOAD_CHANNEL", notification.getChannelId());
        assertEquals("Rain Sound", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain is playing", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void beforeOreoTheForegroundNotificationsStopActionPausesTheHomeScreen() throws Exception {
        // SDK_INT is a static field, so it is saved, forced to 25 (below Oreo's 26) to take the
        // pre-Oreo path, and restored in finally even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
            Notification notification = shadowOf(Device.service).getLastForegroundNotification();
            assertEquals(1338, shadowOf(Device.service).getLastForegroundNotificationId());
            assertEquals("Rain is playing", notification.extras.getString(Notification.EXTRA_TEXT));
            Notification.Action stop = notification.actions[0];
            assertEquals("STOP", stop.title.toString());

            // The Intent wrapped by the STOP PendingIntent is handed straight to onStartCommand,
            // standing in for the system delivering the tapped action.
            Intent sent = shadowOf(stop.actionIntent).getSavedIntent();
            Device.service.onStartCommand(sent, 0, 1);
            run(100);
            assertFalse(home.isPlaying());
            assertTrue(shadowOf(Device.service).isForegroundStopped());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aCallPausesAndItsEndResumesWithTheCountdownsTimeLeft() throws Exception {
        HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // Twenty seconds of play come off the 2 h 45 min default before the call, leaving about
        // 02:44:40.
        run(20000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        run(100);
        assertFalse(home.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // If this 60 s call counted, the text would read near 02:43:40 and fall outside the
        // checked window.
        run(60000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(1500);
        assertTrue(home.isPlaying());
        String left = ((TextView) home.findViewById(R.id.timerRunTxt)).getText().toString();
        // Zero-padded HH:MM:SS text orders correctly as a string, so a range check allows for the
        // 1.5 s after the call.
        assertTrue(left, left.compareTo("02:44:20") > 0 && left.compareTo("02:44:50") < 0);
    }

    @Test
    public void aCallDoesNotResumeWhatTheUserPaused() throws Exception {
        HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // Clicking play while sound runs is a user pause, which a ringing-then-idle call must
        // leave alone.
        home.findViewById(R.id.playBtn).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(1000);
        assertFalse(home.isPlaying());
    }

    @Test
    public void layersVisualsVideoVolumesAndPanelSurviveARestart() throws Exception {
        ActivityController<HomeActivity> first = Device.launch(Duration.ofSeconds(1));
        HomeActivity home = first.get();
        // Each press steps a layer button to its next state: rain goes from the default rain_on1
        // to rain_on2 and thunder from thunder_on2 to thunder_on3, and the icons expected after
        // the restart follow these presses.
        home.findViewById(R.id.rainBtn).performClick();
        home.findViewById(R.id.thunderBtn).performClick();
        home.findViewById(R.id.lightingBtn).performClick();
        home.findViewById(R.id.flashBtn).performClick();
        home.findViewById(R.id.flashBtn).performClick();
        home.findViewById(R.id.videoBtn).performClick();
        ((SeekBar) home.findViewById(R.id.rainVolumeBar)).setProgress(30);
        ((SeekBar) home.findViewById(R.id.thunderVolumeBar)).setProgress(40);
        home.findViewById(R.id.topBarMoreBtn).performClick();
        run(1000);
        // Tearing the first activity down fully means the second launch sees only what the app
        // persisted, not the old instance's fields.
        first.pause().stop().destroy();

        home = Device.<HomeActivity>launch(Duration.ofSeconds(3)).get();
        assertEquals(R.drawable.rain_on2, icon(home, R.id.rainBtn));
        assertEquals(R.drawable.thunder_on3, icon(home, R.id.thunderBtn));
        assertEquals(R.drawable.lighting_on1, icon(home, R.id.lightingBtn));
        assertEquals(R.drawable.visual_off, icon(home, R.id.flashBtn));
        assertEquals(R.drawable.video_off, icon(home, R.id.videoBtn));
        assertEquals(30, ((SeekBar) home.findViewById(R.id.rainVolumeBar)).getProgress());
        assertEquals(40, ((SeekBar) home.findViewById(R.id.thunderVolumeBar)).getProgress());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivolumebar).getVisibility());
        assertTrue(Device.playing().toString(), Device.playing().contains("rain_medium"));
    }

    @Test
    public void aBrokenStateFileLeavesTheDefaults() throws Exception {
        // Device.start gives the application context before any activity exists, so a corrupt
        // settings file is in place when the launch reads it.
        Context app = Device.start();
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("data", 0), "settings"))) {
            out.write("not a saved state".getBytes());
        }
        HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        // These are the defaults: a settings file that fails to parse must fall back to them
        // rather than break the launch.
        assertEquals(R.drawable.rain_on1, icon(home, R.id.rainBtn));
        assertEquals(R.drawable.thunder_on2, icon(home, R.id.thunderBtn));
        assertEquals(R.drawable.visual_on, icon(home, R.id.flashBtn));
        assertEquals(80, ((SeekBar) home.findViewById(R.id.rainVolumeBar)).getProgress());
    }

    @Test
    public void trampolineFinishesAtOnce() {
        // setup runs create, start and resume; isFinishing is true only if finish was called
        // during them.
        assertTrue(Robolectric.buildActivity(FakeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void withNoAdTheInterstitialCallsBackAtOnceAndTheBannerHides() throws Exception {
        Context app = Device.start();
        AtomicBoolean completed = new AtomicBoolean();
        // With no ad loaded the callback must run before showInterstitial returns, since the flag
        // is read with no looper step in between.
        AdManager.getInstance().showInterstitial(() -> completed.set(true));
        assertTrue(completed.get());

        RelativeLayout banner = new RelativeLayout(app);
        AdManager.getInstance().loadNativeBanner(app, banner);
        // runToEndOfTasks drains every queued main-looper task, delayed ones included, so the
        // failed banner load has finished.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
