/*
 * Launches the app through Device with the gapless MediaPlayer shadow and drives the home screen
 * with clicks, paused-looper time steps and swipes, then checks the players Device records,
 * toasts, button icons and view visibility. Layer timing is judged from the start and completion
 * times the shadow stamps on each player, with each gap measured from one sound's end to the next
 * one's start. Every test opens a fresh launch, so recorded players, the sleep timer and the bound
 * AudioService are rebuilt by Device.start.
 */
package com.mellabex.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.SharedPrefs;
import com.mellabex.rainsound.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's controls, through the launched app and the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GaplessMediaPlayer.class)
public class HomeScreenTest {

    private HomeActivity home;

    private HomeActivity open() throws Exception {
        // Device.launch clears recorded players and rebinds the service before building the
        // launcher activity, then idles the main looper for one second.
        home = Device.<HomeActivity>launch(Duration.ofSeconds(1)).get();
        return home;
    }

    private static void run(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Each click is followed by 100 ms of looper time so posted UI updates and toasts exist
        // before the assertions.
        run(100);
    }

    private static String toast() {
        // The toast carries its own view, so its text is read from the toastTxt TextView inside
        // it.
        return ShadowToast.getLatestToast().getView().<TextView>findViewById(R.id.toastTxt).getText().toString();
    }

    private int icon(int id) {
        // Gives the drawable resource id the button's image was created from, so icons compare
        // directly with R.drawable ids.
        return shadowOf(((ImageButton) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean playing(String prefix) {
        // Matching by prefix lets any sound of a layer count.
        return Device.playing().stream().anyMatch(name -> name.startsWith(prefix));
    }

    /** Runs the given time, then gives the start and end times (ms) of each sound of the layer. */
    private static List<long[]> strikes(String prefix, long millis, Set<String> names) {
        // With millis 0 this only collects what has already played, which the tests use as a count
        // taken before a change.
        run(millis);
        List<long[]> strikes = new ArrayList<>();
        for (MediaPlayer p : Device.players) {
            Device.GaplessMediaPlayer shadow = Shadow.extract(p);
            String name = Device.name(p);
            // startedAt stays 0 for a player that never started, so such players are skipped;
            // completedAt is still 0 for one that has not finished.
            if (name.startsWith(prefix) && shadow.startedAt > 0) {
                names.add(name);
                // The gap checks treat this list, built in the order players were created, as the
                // order of strikes.
                strikes.add(new long[]{shadow.startedAt, shadow.completedAt});
            }
        }
        return strikes;
    }

    /**
     * Robolectric runs a view animation at once and moves its clock on by the animation's length;
     * with the flashes off, only the 350 ms slide of the bars can delay a sound's timing.
     */
    private void quietVisuals() {
        // From the default On Screen, two clicks step through On Camera to Off, as the cycle test
        // further down shows.
        click(R.id.flashBtn);
        click(R.id.flashBtn);
    }

    @Test
    public void startPlaysLightRainLoopThunderVideoAndHidesBanner() throws Exception {
        open();
        // Three seconds give the first thunder time to start after launch.
        run(3000);

        assertTrue(home.isPlaying());
        assertTrue(Device.playing().contains("rain_soft"));
        assertTrue(Device.playing().toString(), playing("thunder"));
        run(7000);
        // Ten seconds in, the thunder has finished and only rain is still started; with the
        // gapless shadow the next rain player starts inside the completion callback, so no moment
        // passes without a rain player.
        assertEquals("rain loops without a gap", "[rain_soft]", Device.playing().toString());
        VideoView video = home.findViewById(R.id.videoView);
        // The URI names the raw video by its numeric resource id.
        assertEquals("android.resource://com.mellabex.rainsound/2131558420", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // The banner is hidden while sound is playing.
        assertEquals(View.GONE, home.findViewById(R.id.native_banner).getVisibility());
        assertEquals(R.drawable.pause, icon(R.id.playBtn));
    }

    @Test
    public void playButtonPausesAndResumesChannelsVideoAndIcon() throws Exception {
        open();
        click(R.id.playBtn);
        assertFalse(home.isPlaying());
        // After the pause no recorded player is left in the STARTED state.
        assertEquals("[]", Device.playing().toString());
        assertFalse(((VideoView) home.findViewById(R.id.videoView)).isPlaying());
        assertEquals(R.drawable.play, icon(R.id.playBtn));

        click(R.id.playBtn);
        assertTrue(home.isPlaying());
        assertTrue(Device.playing().contains("rain_soft"));
        assertTrue(((VideoView) home.findViewById(R.id.videoView)).isPlaying());
        assertEquals(R.drawable.pause, icon(R.id.playBtn));
    }

    @Test
    public void rainButtonCyclesIntensitiesAndPlaysOnlyTheChosenLevel() throws Exception {
        open();
        // Each click moves one step along the cycle from the Soft default, and the fourth click
        // returns to Soft.
        String[] labels = {"Medium", "Heavy", "Dynamic", "Soft"};
        String[] sounds = {"rain_medium", "rain_heavy", "rain_dynamic", "rain_soft"};
        for (int i = 0; i < 4; i++) {
            click(R.id.rainBtn);
            assertEquals("Rain intensity: " + labels[i], toast());
            List<String> rain = new ArrayList<>();
            for (String name : Device.playing()) {
                if (name.startsWith("rain")) rain.add(name);
            }
            assertEquals("[" + sounds[i] + "]", rain.toString());
            // The icon number is (i + 1) % 4 + 1: i = 0 (Medium) gives rain_on2, i = 2 (Dynamic)
            // gives rain_on4, and i = 3 (Soft) wraps to rain_on1.
            assertEquals(Utils.getResourceId("rain_on" + ((i + 1) % 4 + 1), "drawable"), icon(R.id.rainBtn));
        }
    }

    @Test
    public void rainButtonWhilePausedStartsPlayback() throws Exception {
        open();
        click(R.id.playBtn);
        // A rain click while paused both changes the level and restarts playback.
        click(R.id.rainBtn);
        assertTrue(home.isPlaying());
        assertTrue(Device.playing().contains("rain_medium"));
    }

    @Test
    public void thunderRateSetsTheRepeatDelaysAndPicksSoundsAtRandom() throws Exception {
        open();
        quietVisuals();
        // Six seconds at the default rate make sure earlier strikes exist, so they can be counted
        // as before.
        run(6000);
        int before = strikes("thunder", 0, new HashSet<>()).size();
        click(R.id.thunderBtn);
        assertEquals("Thunder intensity: Often", toast());
        Set<String> names = new HashSet<>();
        List<long[]> strikes = strikes("thunder", 120000, names);
        // Over 120 s at the Often rate, at least six more strikes must happen.
        assertTrue(strikes.size() >= before + 6);
        // Starting at before + 1 means the first gap measured lies between two strikes made at the
        // new rate; because the gap is taken from the previous completion to this start, a sound's
        // own length does not count toward the delay.
        for (int i = before + 1; i < strikes.size(); i++) {
            long gap = strikes.get(i)[0] - strikes.get(i - 1)[1];
            assertTrue("gap " + gap, gap >= 9600 && gap <= 15400);
        }
        // More than one distinct thunder file heard shows the sound is chosen anew for each
        // strike.
        assertTrue(names.toString(), names.size() > 1);
    }

    @Test
    public void thunderOffStopsAfterTheInterstitialOnceTheLastAdIsOld() throws Exception {
        open();
        run(3500);
        // Two clicks from the default reach Off.
        click(R.id.thunderBtn);
        click(R.id.thunderBtn);
        assertEquals("Thunders: Off", toast());
        assertFalse(playing("thunder"));
        long adTime = SharedPrefs.getLastAdsSoundTime(home);
        // Switching off stamped the last ad time within the past minute.
        assertTrue(System.currentTimeMillis() - adTime < 60000);
        int heard = strikes("thunder", 0, new HashSet<>()).size();
        // The count of started thunder players is the same before and after 40 s, so no new strike
        // began while off.
        assertEquals("no thunder while off", heard, strikes("thunder", 40000, new HashSet<>()).size());

        // From Off, these four clicks go round the whole cycle back to Off again.
        click(R.id.thunderBtn);
        run(100);
        click(R.id.thunderBtn);
        click(R.id.thunderBtn);
        click(R.id.thunderBtn);
        assertEquals("Thunders: Off", toast());
        // The unchanged time shows the ad time was not stamped a second time while the previous
        // one was still recent.
        assertEquals("a recent ad is not shown again", adTime, SharedPrefs.getLastAdsSoundTime(home));
        assertFalse(playing("thunder"));
    }

    @Test
    public void lightningRateStartsAndStopsItsLayer() throws Exception {
        open();
        quietVisuals();
        // Lightning starts off, unlike rain and thunder.
        assertEquals(R.drawable.lighting_off, icon(R.id.lightingBtn));
        click(R.id.lightingBtn);
        assertEquals("Lightning intensity: Rare", toast());
        assertEquals(R.drawable.lighting_on1, icon(R.id.lightingBtn));
        Set<String> names = new HashSet<>();
        // 110 s must hold at least two strikes at the Rare rate.
        List<long[]> strikes = strikes("lightning", 110000, names);
        assertTrue(strikes.size() >= 2);
        for (int i = 1; i < strikes.size(); i++) {
            long gap = strikes.get(i)[0] - strikes.get(i - 1)[1];
            // Each gap runs from one strike's completion to the next strike's start, as in the
            // thunder test.
            assertTrue("gap " + gap, gap >= 39600 && gap <= 50400);
        }
        // Three more clicks from Rare reach Off.
        click(R.id.lightingBtn);
        click(R.id.lightingBtn);
        click(R.id.lightingBtn);
        assertEquals("Lightnings: Off", toast());
        assertFalse(playing("lightning"));
    }

    @Test
    public void thunderEventsFlashTheScreenOverlays() throws Exception {
        open();
        // Robolectric runs the 1 s fade-in at once, so the flash is seen through its colours.
        List<Integer> colors = new ArrayList<>();
        // The overlay's background is swapped for a ColorDrawable subclass that logs every
        // setColor call, so each colour the flash passes through is kept in order.
        home.findViewById(R.id.flashBack1).setBackground(new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public void setColor(int color) {
                colors.add(color);
                super.setColor(color);
            }
        });
        run(6000);
        assertTrue("the first strike after start flashes", colors.contains(Color.WHITE));
        // The last colour is transparent, so the overlay faded back out after the strike.
        assertEquals(Color.TRANSPARENT, (int) colors.get(colors.size() - 1));
    }

    @Test
    public void onCameraThunderEventsBlinkTheTorch() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The camera and flash features and the camera permission are granted before launch, so
        // the On Camera mode can open the camera without a rationale dialog.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        open();
        click(R.id.flashBtn);
        Set<String> modes = new HashSet<>();
        // Steps 1 ms at a time over 4 s and sleeps 100 µs of real time each step so work on other
        // threads can catch up; the camera field is read by reflection and is null while no camera
        // is open.
        for (int t = 0; t < 4000; t++) {
            run(1);
            Thread.sleep(0, 100000);
            android.hardware.Camera camera = ReflectionHelpers.getField(home, "camera");
            if (camera != null) {
                modes.add(camera.getParameters().getFlashMode());
            }
        }
        // Both torch and off must be seen, meaning the torch blinked on and back off.
        assertTrue(modes.toString(), modes.contains("torch") && modes.contains("off"));
    }

    @Test
    public void visualsCycleAndOnCameraAsksForThePermission() throws Exception {
        open();
        click(R.id.flashBtn);
        assertEquals("Lightning visualization: On Camera", toast());
        assertEquals(R.drawable.visual_led, icon(R.id.flashBtn));
        // Without the permission, choosing On Camera first shows a rationale dialog whose positive
        // button asks for it.
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals("android.permission.CAMERA", shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        click(R.id.flashBtn);
        assertEquals("Lightning visualization: Off", toast());
        click(R.id.flashBtn);
        assertEquals("Lightning visualization: On Screen", toast());
    }

    @Test
    public void videoButtonTogglesTheVideoAndThePlaceholderFollowsTheSetting() throws Exception {
        Device.start();
        // Device.start runs first so the application exists when the settings are saved; the
        // launch repeats Device.start, which resets players and the service but leaves the saved
        // array in place.
        Utils.saveIntArray(new int[]{0, 1, 0}, "settings");
        open();
        VideoView video = home.findViewById(R.id.videoView);
        click(R.id.videoBtn);
        assertEquals("Video Off", toast());
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, home.findViewById(R.id.videoPlaceholder).getVisibility());
        assertEquals(R.drawable.video_off, icon(R.id.videoBtn));

        click(R.id.videoBtn);
        assertEquals("Video On", toast());
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, home.findViewById(R.id.videoPlaceholder).getVisibility());
    }

    @Test
    public void volumeBarsSetEachLayersRateAndThePanelOpensAndCloses() throws Exception {
        open();
        SeekBar rain = home.findViewById(R.id.rainVolumeBar);
        // The rain bar starts at 80.
        assertEquals(80, rain.getProgress());
        rain.setProgress(45);
        assertEquals("45%", ((TextView) home.findViewById(R.id.rainVolumeText)).getText().toString());
        // Progress 45 becomes a 0.45 left volume on the playing rain player.
        assertEquals(0.45f, shadowOf(Device.player("rain_soft")).getLeftVolume(), 0.001f);
        ((SeekBar) home.findViewById(R.id.thunderVolumeBar)).setProgress(5);
        // Percent text below ten keeps a leading zero.
        assertEquals("05%", ((TextView) home.findViewById(R.id.thunderVolumeText)).getText().toString());
        MediaPlayer thunder = null;
        // Waits up to 5 s in 100 ms steps for a thunder player to start, since Device.player only
        // returns started players.
        for (int t = 0; t < 50 && thunder == null; t++) {
            run(100);
            for (String name : Device.playing()) {
                if (name.startsWith("thunder")) thunder = Device.player(name);
            }
        }
        assertEquals(0.05f, shadowOf(thunder).getLeftVolume(), 0.001f);

        View panel = home.findViewById(R.id.ivolumebar);
        assertEquals(View.GONE, panel.getVisibility());
        click(R.id.topBarMoreBtn);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.itopbar);
        assertEquals(View.GONE, panel.getVisibility());
        // A downward drag from y 10 to y 200 on the more button opens the panel, and the reverse
        // drag closes it.
        swipe(home.findViewById(R.id.topBarMoreBtn), 10, 200);
        assertEquals(View.VISIBLE, panel.getVisibility());
        swipe(home.findViewById(R.id.topBarMoreBtn), 200, 10);
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void swipe(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // Down, a move 50 ms later and an up at 60 ms form one complete vertical drag at a fixed
        // x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void upAndDownStepTheMusicVolume() throws Exception {
        open();
        AudioManager audio = (AudioManager) home.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Starting from 5, one up step gives 6 and two down steps give 4, so each press changes
        // the stream volume by one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.upBtn);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.downBtn);
        click(R.id.downBtn);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void centreTapHidesAndShowsTheBarsAndPlayingHidesThemAfterTenSeconds() throws Exception {
        open();
        click(R.id.centerBar);
        // The second of looper time lets the hide finish before visibility is checked.
        run(1000);
        assertEquals(View.GONE, home.findViewById(R.id.ibottombar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.itopbar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menuBtn).getVisibility());
        click(R.id.centerBar);
        run(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ibottombar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.itopbar).getVisibility());

        // onUserInteraction restarts the idle countdown: 9 s after it the bars still show and 2 s
        // later they are gone, which brackets the ten-second hide.
        home.onUserInteraction();
        run(9000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ibottombar).getVisibility());
        run(2000);
        assertEquals(View.GONE, home.findViewById(R.id.ibottombar).getVisibility());
    }

    @Test
    public void controlsStayWhileTheTimerDialogShows() throws Exception {
        open();
        Utils.showMenuDialog(home, "TIMER");
        // Twelve seconds is past the ten-second hide, yet the bars must stay while the dialog is
        // showing.
        run(12000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ibottombar).getVisibility());
    }

    @Test
    public void premiumOpensTheStoreOrElseItsWebPage() throws Exception {
        open();
        click(R.id.premiumBtn);
        assertEquals("market://details?id=com.mellabex.rainsound",
                shadowOf(home).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves an intent, so
        // with a browser registered only for the web URL the second click ends up on that page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.mellabex.rainsound"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(R.id.premiumBtn);
        assertEquals(web.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void landscapeAsksForPortrait() throws Exception {
        open();
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        home.onConfigurationChanged(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
    }

    @Test
    public void playAndLayerButtonsWaitForTheServiceAfterItDisconnects() throws Exception {
        open();
        // Simulates losing the bound AudioService through the connection Device registered for
        // bindService.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(null);
        click(R.id.playBtn);
        click(R.id.rainBtn);
        click(R.id.thunderBtn);
        // With the service gone, none of the three buttons starts playback.
        assertFalse(home.isPlaying());
        assertEquals("[]", Device.playing().toString());
        // The rain button still steps its icon to rain_on2, the Medium icon in the cycle test,
        // although no player starts.
        assertEquals(R.drawable.rain_on2, icon(R.id.rainBtn));
    }
}
