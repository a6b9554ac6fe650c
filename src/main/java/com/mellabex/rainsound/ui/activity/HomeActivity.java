/*
 * Main screen of a rain-sound player. It builds an AudioPlayList of rain, thunder and lightning
 * effects from the app's first session group, binds to AudioService, and controls playback,
 * per-effect volume and effect frequency through that service. Buttons cycle the nested enums
 * RainIntensity, ThunderFq, LightingFq and ThunderV, push each change to the service, and let
 * updateControls redraw icons and switch the visual effects. Playback events from the service are
 * posted onto the UI handler as PlaybackStateRunnable objects, which start ThunderRunnable flash
 * sequences on screen overlays or on the camera torch. A 10-second ControlsCountdownTimer hides
 * the bars during playback, a sleep timer shared through MyApplication stops playback, and
 * settings plus the play list are serialized to a private file in onPause and read back in
 * onCreate.
 */
package com.mellabex.rainsound.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.audio.AudioPlayList;
import com.mellabex.rainsound.audio.AudioService;
import com.mellabex.rainsound.callback.IPlaybackListener;
import com.mellabex.rainsound.callback.PhoneCallListener;
import com.mellabex.rainsound.callback.SwipeListener;
import com.mellabex.rainsound.timer.HomeCountDownTimer;
import com.mellabex.rainsound.ui.dialog.DialogStopTimer;
import com.mellabex.rainsound.utils.AdManager;
import com.mellabex.rainsound.utils.SharedPrefs;
import com.mellabex.rainsound.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HomeActivity extends AppCompatActivity {

    /**
     * Effect ids 5 here and thunderEffectId 4 are matched against each parsed "effect_id" in
     * onCreate to find the lightning and thunder entries of the play list.
     */
    int lightningEffectId = 5;
    /**
     * Resource id of the lightning play item, set in onCreate; PlaybackStateRunnable compares
     * incoming event item ids against it and against thunderItemId.
     */
    int lightningItemId = 0;
    private ImageButton playButton;
    private ImageButton videoButton;
    private ImageButton premiumButton;
    private ImageButton upButton;
    private ImageButton downButton;
    private ImageButton rainButton;
    private ImageButton thunderButton;
    private ImageButton flashButton;
    private ImageButton lightingButton;
    private ImageButton topBarMoreButton;
    private ImageButton menuButton;
    protected MyApplication app;
    private ImageButton timerRunButton;
    private RelativeLayout nativeBannerLayout;

    private FrameLayout videoPlaceholder;
    private TextView firstFlashView;
    private TextView secondFlashView;
    private TextView timerRunText;
    private View centerBar;
    private View bottomBar;
    private View volumeBar;
    private View topBar;
    private View menuLine;
    private View menuContainer;
    private ImageView appIcon;
    private SeekBar lightningVolumeBar;
    private TextView lightningVolumeText;
    private SeekBar rainVolumeBar;
    private TextView rainVolumeText;
    private SeekBar thunderVolumeBar;
    private TextView thunderVolumeText;
    private TextView toastText;
    private View toastView;
    private Toast toast;
    /**
     * Int array loaded by loadSettings. Index 1 set to 1 enables the video placeholder and index 2
     * set to 1 keeps the timer views shown while the overlay is hidden. Both readers catch any
     * exception, so a null or too-short array falls back to their defaults.
     */
    private int[] settingsValues;

    private ServiceConnection serviceConnection = new AudioServiceConnection();
    int thunderEffectId = 4;
    int thunderItemId = 0;
    /**
     * Seeded from the saved "PLAYSTATE" in onCreate; when the service connects, resumePlayback
     * runs only if this is true, so a fresh launch starts playing.
     */
    boolean autoPlay = true;
    /**
     * While true, PlaybackStateRunnable ignores service events; suppressCallbacks sets it and
     * enableCallbacks clears it.
     */
    boolean callbacksDisabled = false;
    LightingFq[] lightingFqValues = LightingFq.values();
    /**
     * Current lightning frequency; onCreate replaces it with the saved value when loadState read
     * one.
     */
    private LightingFq lightingFq = LightingFq.NONE;
    private IPlaybackListener playbackListener = new PlaybackHandler();
    private AudioService audioService;
    private Camera camera = null;
    private boolean hasFlash = false;
    private boolean serviceBound = false;
    PhoneCallListener phoneStateListener = null;
    /**
     * Set when lightning is switched on so the first start event after that does not trigger a
     * flash; PlaybackStateRunnable consumes it once. thunderJustEnabled works the same way for
     * thunder.
     */
    private boolean lightningJustEnabled = false;
    private boolean thunderJustEnabled = false;
    private BroadcastReceiver actionReceiver = new ActionReceiver();

    private VideoView videoView = null;
    private AlertDialog exitDialog;
    private AudioManager audioManager;
    public AudioPlayList playList = null;
    private SurfaceView previewSurface = null;
    /**
     * Play list read by loadState; onCreate uses it only to copy each item's saved volume rate
     * onto the freshly built items.
     */
    private AudioPlayList savedPlayList = null;
    private Intent serviceIntent = new Intent();
    /**
     * True only between a call that paused active playback and the end of that call, so playback
     * resumes only when the call itself paused it.
     */
    boolean pausedByCall = false;

    /**
     * Main-thread handler that carries delayed playback events and every step of a flash sequence;
     * suppressCallbacks clears all of its pending posts at once.
     */
    private Handler handler = new Handler();
    RainIntensity[] rainIntensityValues = RainIntensity.values();
    int rainIntensityCount = rainIntensityValues.length;
    private RainIntensity rainIntensity = RainIntensity.LIGHT;
    /**
     * These saved* fields stay null unless loadState managed to read them, and null makes onCreate
     * keep the field defaults.
     */
    private LightingFq savedLightingFq = null;
    private RainIntensity savedRainIntensity = null;
    private ThunderFq savedThunderFq = null;
    private ThunderV savedThunderVisual = null;
    ThunderFq[] thunderFqValues = ThunderFq.values();
    int thunderFqCount = thunderFqValues.length;
    /**
     * Used as the modulus when the lightning button cycles lightingFqValues.
     */
    int lightingFqCount = thunderFqValues.length;
    private ThunderFq thunderFq = ThunderFq.FEW;
    private ThunderV thunderVisual = ThunderV.FLASH;
    ThunderV[] thunderVisualValues = ThunderV.values();
    int thunderVisualCount = thunderVisualValues.length;
    /**
     * Created in onCreate with 10 s and 1 s ticks; when it finishes, the bars are hidden unless
     * the timer dialog is showing.
     */
    private ControlsCountdownTimer hideTimer;
    /**
     * System UI flags captured at the end of bindViews; restoreSystemUi writes them back when the
     * controls are shown.
     */
    private int savedUiVisibility;
    boolean videoOn = true;
    /**
     * True for 2 s after a back press on the plain exit path; a second press inside that window
     * moves the task to the back.
     */
    boolean exitPending = false;
    /**
     * Updated on each user interaction; it stays 0 until the first one, so
     * finishIfBackgroundTooLong treats an untouched screen as idle far longer than 30 s.
     */
    protected long lastInteractionTime;
    /**
     * Timer object shared through MyApplication.ticker; this activity resets, stops and reads it
     * but does not create it.
     */
    private HomeCountDownTimer sleepTimer;
    /**
     * Set by finishIfBackgroundTooLong; onDestroy kills the process after super.onDestroy when it
     * is true.
     */
    private boolean shouldKillProcess;

    /**
     * Swipe handler attached to the top bar, the volume bar and the more button. A top-to-bottom
     * swipe shows the volume bar when the bottom bar is visible and hides it otherwise; a
     * bottom-to-top swipe does the opposite.
     */
    private SwipeListener touchToggleListener = new SwipeListener(this) {

        @Override
        public void onTopToBottomSwipe() {
            setVolumeBarVisible(bottomBar.getVisibility() == View.VISIBLE);
        }

        @Override
        public void onBottomToTopSwipe() {
            setVolumeBarVisible(bottomBar.getVisibility() != View.VISIBLE);
        }
    };


    /**
     * Called when hideTimer finishes. If the "TIMER_dialog" fragment is showing, the controls stay
     * up so the dialog keeps its context; otherwise the bars slide out and the system UI is
     * hidden.
     */
    private void syncControlsWithTimer() {
        DialogStopTimer timerDialog =
                (DialogStopTimer) getSupportFragmentManager().findFragmentByTag("TIMER_dialog");

        if (timerDialog != null && timerDialog.isVisible()) {
            setControlsVisible(true);
        } else {
            setControlsVisible(false);
        }
    }


    /**
     * Only restarts while audio is playing, so the bars never auto-hide while paused; cancel
     * before start makes each call begin a full 10 s countdown.
     */
    private void restartHideTimer() {
        if (hideTimer != null && isPlaying()) {
            hideTimer.cancel();
            hideTimer.start();
        }
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }


    private Boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the menu button, app icon and separator line together with the menu
     * background. When hiding, the timer text and button follow the settings flag instead of
     * always disappearing.
     */
    private void setOverlayVisible(boolean visible) {

        if (visible) {
            menuLine.setVisibility(View.VISIBLE);
            menuContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            menuButton.setVisibility(View.VISIBLE);
            appIcon.setVisibility(View.VISIBLE);

            timerRunText.setVisibility(View.VISIBLE);
            timerRunButton.setVisibility(View.VISIBLE);
        } else {
            menuLine.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            appIcon.setVisibility(View.GONE);

            timerRunText.setVisibility(this.getTimerVisibility());
            timerRunButton.setVisibility(this.getTimerVisibility());
            // Colour 0 is fully transparent, so the menu area no longer covers the video while the
            // overlay is hidden.
            menuContainer.setBackgroundColor(0);
        }
    }


    /**
     * Returns VISIBLE only when settings index 2 equals 1; a null array or missing index lands in
     * the catch and yields GONE.
     */
    private int getTimerVisibility() {
        try {
            return this.settingsValues[2] == 1 ? View.VISIBLE : View.GONE;
        } catch (Exception localException) {
            return View.GONE;
        }
    }


    public void refreshTimerVisibility() {
        // The value 8 is View.GONE, so timer visibility is reapplied only while the overlay is
        // hidden; when the overlay is shown the timer views stay visible anyway.
        if (this.menuButton.getVisibility() == 8) {
            this.timerRunText.setVisibility(getTimerVisibility());
            this.timerRunButton.setVisibility(getTimerVisibility());
        }
    }

    public void updateVideoPlaceholder() {
        // The placeholder appears only when video is enabled in settings and the user has toggled
        // video off. For example, settings index 1 = 1 with videoOn false shows it, and any other
        // combination hides it.
        if (isVideoEnabledSetting(false) && !videoOn)
            videoPlaceholder.setVisibility(View.VISIBLE);
        else
            videoPlaceholder.setVisibility(View.GONE);
    }

    /**
     * The default is returned when settingsValues is null or shorter than two entries, since the
     * array access then throws.
     */
    private boolean isVideoEnabledSetting(boolean defaultVal) {
        try {
            return this.settingsValues[1] == 1;
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Must run before any reader of settingsValues; onCreate calls it right after bindViews.
     */
    public void loadSettings() {
        this.settingsValues = Utils.loadIntArray("settings");
    }


    /**
     * Slides each bar only when its visibility differs from the target, so repeated calls do not
     * restart animations. Showing also restores the saved system UI flags, and hiding switches to
     * immersive full screen.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            if (bottomBar.getVisibility() != View.VISIBLE)
                slideView(bottomBar, true, false);
            if (topBar.getVisibility() != View.VISIBLE)
                slideView(topBar, true, true);


                // The overlay is shown at once here, while hiding it waits until slideView's end
                // callback so the menu items vanish with the bar.
                setOverlayVisible(true);
        } else {
            if (bottomBar.getVisibility() == View.VISIBLE)
                slideView(bottomBar, false, false);
            if (topBar.getVisibility() == View.VISIBLE)
                slideView(topBar, false, true);

        }

        if (visible) {
            restoreSystemUi();
        } else {
            hideSystemUi();
        }
    }

    /**
     * Per-window brightness from 0 to 1; the value affects only this activity's window.
     */
    private void setScreenBrightness(float screenBrightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParameters = window.getAttributes();
        layoutParameters.screenBrightness = screenBrightness;
        window.setAttributes(layoutParameters);
    }

    private void resetScreenBrightness() {
        // Forces full brightness (1.0) for the on-screen flash; resetFlashOverlays later writes
        // -1, which leaves brightness to the system setting again.
        setScreenBrightness(1.0f);
    }

    /**
     * Undoes every trace of the on-screen flash: brightness override and both overlay colours.
     */
    private void resetFlashOverlays() {
        setScreenBrightness(-1.0f);
        firstFlashView.setBackgroundColor(Color.TRANSPARENT);
        secondFlashView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Clears overlays, drops every pending handler post so no queued flash fires later, blocks
     * further playback-event handling and frees the camera.
     */
    private void stopLightningEffects() {
        resetFlashOverlays();
        suppressCallbacks();
        releaseCamera();
    }

    /**
     * Places the custom toast relative to the centre bar's on-screen position before
     * Utils.showToast shows it.
     */
    private void showToast(String message) {
        int[] location = new int[]{0, 0};
        centerBar.getLocationOnScreen(location);
        toastText.setText(message);

        Utils.showToast(this.toast, this.toastView, location);
    }

    /**
     * Returns false when the device has no camera, true when it reports a flash feature, and
     * otherwise probes a real camera. The probe treats a null flash mode, a null or empty mode
     * list, or a list containing only "off" as no flash. Any exception also counts as no flash,
     * and every probe path releases the camera. If a camera is already open, the probe is skipped
     * and false is returned.
     */
    private boolean checkFlashSupport() {
        PackageManager pm = getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return false;

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }

        if (this.camera == null) {
            try {
                this.camera = Camera.open();

                Parameters params = this.camera.getParameters();
                if (params.getFlashMode() == null) {
                    releaseCamera();
                    return false;
                }

                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes == null || flashModes.isEmpty() || flashModes.size() == 1
                        && flashModes.get(0).equals(Parameters.FLASH_MODE_OFF)) {
                    releaseCamera();
                    return false;
                }
            } catch (Exception e) {
                releaseCamera();
                return false;
            }

            releaseCamera();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the layout's SurfaceView as the camera preview target; it is called from
     * CameraPreviewTask after the camera is opened.
     */
    private void attachCameraPreview() {
        if (this.previewSurface != null) {
            try {
                this.camera.setPreviewDisplay(this.previewSurface.getHolder());
            } catch (IOException e) {
                Log.e("MyApplication", "Falied to set preview.");
                e.printStackTrace();
            }
        }

    }

    /**
     * Opening the camera runs on an AsyncTask thread so the UI thread does not block; nothing
     * happens on devices found without flash in onCreate.
     */
    private void startCameraPreview() {
        if (this.hasFlash)
            new CameraPreviewTask().execute(new Void[0]);

    }

    /**
     * stopPreview comes before release, and the field is nulled only when both succeed, so a later
     * call can retry.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            try {
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            } catch (Exception e) {
                Log.e("MyApplication", "Falied to close camera.");
                e.printStackTrace();
            }

        }

    }

    /**
     * Torch mode keeps the flash lit until turnTorchOff sets mode "off"; both calls do nothing
     * when the camera is not open.
     */
    private void turnTorchOn() {
        try {
            if (this.camera != null) {
                Parameters p = this.camera.getParameters();
                p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(p);
            }
        } catch (Exception localException) {
            Log.e("MyApplication", "Falied to set camera parameters.");
            localException.printStackTrace();
        }
    }

    private void turnTorchOff() {
        try {
            if (this.camera != null) {
                Parameters localParameters = this.camera.getParameters();
                localParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                this.camera.setParameters(localParameters);
            }
        } catch (Exception localException) {
            Log.e("MyApplication", "Falied to set camera parameters.");
            localException.printStackTrace();
        }
    }

    /**
     * Animates a bar in or out over 350 ms and sets the final visibility only at the end. For a
     * top bar 120 px high, showing moves it from -120 to 0 and hiding moves it from 0 to -120. For
     * a bottom bar, showing moves it from +120 to 0 and hiding moves it from 0 to +120. A null
     * view is ignored.
     */
    private void slideView(final View view, final boolean show, boolean isUpDirection) {
        if (view != null) {

            int animationY = show ? -view.getHeight() : view.getHeight();
            TranslateAnimation slide;

            if (isUpDirection) {
                if (show) {
                    slide = new TranslateAnimation(0, 0, animationY, 0);
                } else {
                    slide = new TranslateAnimation(0, 0, 0, -animationY);
                }
            } else {
                if (show) {
                    slide = new TranslateAnimation(0, 0, -animationY, 0);
                } else {
                    slide = new TranslateAnimation(0, 0, 0, animationY);
                }
            }

            // On hide, the view goes GONE after its children, and the overlay is hidden together
            // with the bar; on show, children are made visible again when the slide ends.
            slide.setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    if (show) {
                        view.setVisibility(View.VISIBLE);
                        setChildrenVisibility((ViewGroup) view, true);
                    } else {
                        setChildrenVisibility((ViewGroup) view, false);
                        view.setVisibility(View.GONE);
                        view.clearAnimation();
                        setOverlayVisible(false);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            slide.setDuration(350);
            slide.setInterpolator(new AccelerateInterpolator(1.0f));
            view.startAnimation(slide);
        }
    }

    /**
     * Children tagged IGNORE_VIEW_TAG = true are skipped, which is why the volume bar keeps its
     * own open or closed state when the top bar slides in or out. The cast in slideView requires
     * the animated view to be a ViewGroup.
     */
    private void setChildrenVisibility(ViewGroup view, boolean visible) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            Object ignoreTag = child.getTag(R.string.IGNORE_VIEW_TAG);

            if (ignoreTag == null || !ignoreTag.equals(Boolean.valueOf(true))) {
                if (visible) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }

    void bindAudioService() {
        // Flags 1 and 64 are Context.BIND_AUTO_CREATE and BIND_IMPORTANT, so binding creates the
        // service when needed. serviceBound is set whatever bindService returns.
        bindService(new Intent(this, AudioService.class), serviceConnection, 1 | 64);
        serviceBound = true;
    }

    /**
     * Guarded by serviceBound so a second call does not unbind twice.
     */
    void unbindAudioService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Any switch to landscape is answered by requesting portrait, so the screen layout stays
     * portrait only.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void onSaveInstanceState(Bundle outState) {

        // Stored here and read back in onCreate as autoPlay, so a recreated activity resumes only
        // if audio was playing.
        outState.putBoolean("PLAYSTATE", isPlaying());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Until the exit-rain preference is set, back shows a dialog: rate or later set the
        // preference and finish, while exit only sends the task to the back. After the preference
        // is set, back needs a double press.
        if (!SharedPrefs.isExitRain(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_exit_app, null);
            builder.setView(view);
            Button btnRate = (Button) view.findViewById(R.id.rl_rate);
            Button btnLater = (Button) view.findViewById(R.id.tv_later);
            Button btnExit = (Button) view.findViewById(R.id.tv_exit);
            exitDialog = builder.create();
            exitDialog.show();

            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefs.setExitRain(HomeActivity.this, true);
                    String appPackageName = getApplicationContext().getPackageName();
                    try {
                        // The market URI opens the store app; when no activity handles it, the
                        // catch falls back to a web URL for the same package.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    exitDialog.dismiss();
                    finish();
                }
            });
            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefs.setExitRain(HomeActivity.this, true);
                    // Opens the feedback screen before finishing this one, and the preference
                    // keeps the dialog from appearing again.
                    startActivity(new Intent(HomeActivity.this, FeedbackActivity.class));
                    finish();
                    exitDialog.dismiss();
                }
            });
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    moveTaskToBack(true);
                }
            });
        } else {
            // A second press within the 2 s window sends the task to the back, and the code below
            // then still shows the toast and restarts the window.
            if (exitPending) {
                moveTaskToBack(true);
            }

            exitPending = true;
            long delay = 2000;
            Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
            // Clears the pending flag 2000 ms later, so two presses more than 2 s apart each count
            // as a first press.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exitPending = false;
                }
            }, delay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        nativeBannerLayout = (RelativeLayout) findViewById(R.id.native_banner);
        // The native banner is loaded into its container before anything else is set up.
        AdManager.getInstance().loadNativeBanner(this, nativeBannerLayout);

        // A null bundle means a fresh start, so audio auto-plays; otherwise the saved play state
        // decides.
        this.autoPlay = savedInstanceState == null ? true : savedInstanceState.getBoolean("PLAYSTATE");
        this.app = MyApplication.getInstance();

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Utils.closeActionName);
        // Paired with unregisterReceiver in onDestroy; ActionReceiver pauses playback on the close
        // action.
        registerReceiver(actionReceiver, actionFilter);

        // Views must be bound before loadState, because loadState sets the volume bar's
        // visibility.
        this.bindViews();
        loadSettings();

        this.videoView.setOnPreparedListener(new PlayerPreparedListener());

        // The looping background video comes from a raw resource of this package by numeric id;
        // PlayerPreparedListener turns on looping once it is prepared.
        this.videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/2131558420"));
        // Probed once here; startCameraPreview checks the result before opening the camera for LED
        // flashes.
        this.hasFlash = checkFlashSupport();

        this.sleepTimer = this.app.ticker;
        // 10000 ms total with 1000 ms ticks: the controls hide 10 s after the last restart.
        this.hideTimer = new ControlsCountdownTimer(10000L, 1000L);

        // The first session group supplies one map per effect, holding keys such as "effect_id",
        // "effect_active" and "effect_rate".
        ArrayList<HashMap<String, String>> effectGroup = (ArrayList<HashMap<String, String>>) app.effectRepository.getSessionGroups().get(0);

        this.playList = new AudioPlayList();

        // Saved enum choices and the saved play list must be read before the loop below, which
        // uses rainIntensity, thunderFq and lightingFq to set looping and delays.
        loadState();

        if (this.savedRainIntensity == null) ;
        else
            this.rainIntensity = this.savedRainIntensity;


        if (this.savedThunderFq == null) ;
        else
            this.thunderFq = this.savedThunderFq;


        if (this.savedLightingFq == null) ;
        else
            this.lightingFq = this.savedLightingFq;


        if (this.savedThunderVisual == null) ;
        else
            this.thunderVisual = this.savedThunderVisual;


        // Builds one play item per effect map, merging the session-level settings in map with the
        // effect's own definition in effectMap.
        for (int i = 0; i < effectGroup.size(); i++) {

            HashMap map = effectGroup.get(i);
            HashMap<String, String> effectMap = app.effectRepository.findElementById((String) map.get("effect_id"));
            // Integer.parseInt throws on a missing or non-numeric id, which would abort onCreate.
            int effectId = Integer.parseInt((String) map.get("effect_id"));
            AudioPlayList.PlayItem playItem = this.playList.addItem(
                    effectId,
                    Utils.getResourceId((String) effectMap.get("effect_rid"), "raw"),
                    Utils.parseFlag((String) map.get("effect_active")));

            playItem.rate = Float.parseFloat((String) map.get("effect_rate"));
            playItem.groupId = Utils.getResourceId((String) map.get("effect_list_id"), "raw");
            playItem.name = app.effectRepository.readListName(this.app, playItem.groupId);

            // The tag mirrors the id the playlist assigned, so later lookups by tag or id agree.
            playItem.tag = playItem.id;
            playItem.title = ((String) effectMap.get("effect_name"));
            playItem.randomIds = Utils.getResourceIds((String) effectMap.get("effect_raid"), "raw");
            playItem.randomDelay = Utils.parseFlag((String) map.get("effect_raid_active"));
            playItem.delay = Utils.parsePositiveInt((String) map.get("effect_fq"));
            playItem.randomStart = Utils.parseFlag((String) map.get("effect_randomfq_active"));
            playItem.startDelay = Utils.parsePositiveInt((String) map.get("effect_startdelay"));
            playItem.delayed = Utils.parseFlag((String) map.get("effect_rate_dynamic"));
            // Only the rain item whose effect id equals the current intensity level loops; for
            // example, MEDIUM has level 2, so only effect 2 loops at start.
            playItem.looping = effectId == this.rainIntensity.getLevel();

            // get back current volume
            if (this.savedPlayList != null) {
                // Saved rates override the session default, so the volume sliders return to where
                // the user left them.
                AudioPlayList.PlayItem item = this.savedPlayList.getItem(playItem.id);
                if (item != null) {
                    playItem.rate = item.rate;
                }
            }

            // Thunder timing comes from the enum rather than the session data: delay takes the
            // random range and repeatCount takes the base delay. For example, FEW gives delay
            // 10000 and repeatCount 20000, and NONE also turns off looping.
            if (effectId == this.thunderEffectId) {

                playItem.delay = thunderFq.getRandomRange();
                playItem.repeatCount = thunderFq.getBaseDelay();
                playItem.looping = (thunderFq != ThunderFq.NONE);
                // Playback events carry this resource id, so PlaybackStateRunnable compares
                // against it rather than the effect id 4.
                this.thunderItemId = playItem.resourceId;
            }

            if (effectId == this.lightningEffectId) {
                playItem.delay = lightingFq.getRandomRange();
                playItem.repeatCount = lightingFq.getBaseDelay();
                playItem.looping = (lightingFq != LightingFq.NONE);
                this.lightningItemId = playItem.resourceId;
            }
        }

        this.audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        // Hardware volume keys then adjust the music stream that the service plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.phoneStateListener = new PhoneCallListener(this);
        // Registers the call-state listener; onDestroy unregisters it with LISTEN_NONE.
        setCallListening(this.phoneStateListener, true);

        // Bars start visible, so the first auto-hide comes from hideTimer once playback runs.
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        setOverlayVisible(true);

        // One Toast instance is reused by showToast and cancelled in onUserLeaveHint.
        this.toast = new Toast(this);
        bindAudioService();

        this.serviceIntent.setClass(this, AudioService.class);
        // startService in addition to binding keeps the service running on its own terms;
        // onDestroy calls stopService before unbinding.
        startService(this.serviceIntent);
        // Runs after the play list is built so the sliders read the restored rates.
        initVolumeBars();

        // Below API 19 the immersive flag is not available, so the listener brings the controls
        // back whenever the system clears full screen.
        if (Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Show the controls again once the status bar is no longer hidden
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        setControlsVisible(true);
                    }
                }
            });
        }

        // Applies the placeholder rule once videoOn from loadState and the settings are both
        // known.
        updateVideoPlaceholder();
    }


    /**
     * A rate of 0.35 becomes progress 35. A changed progress also reaches the listeners set in
     * bindViews, which update the service volume and the percentage text.
     */
    private void setSeekBarFromItem(SeekBar bar, int effectId) {
        AudioPlayList.PlayItem item = this.playList.getItem(effectId);

        if (item != null) {
            bar.setProgress((int) (item.rate * 100.0F));
        }
    }

    private void initVolumeBars() {
        // The rain slider follows whichever rain item matches the current intensity level.
        setSeekBarFromItem(this.rainVolumeBar, this.rainIntensity.getLevel());
        setSeekBarFromItem(this.thunderVolumeBar, this.thunderEffectId);
        setSeekBarFromItem(this.lightningVolumeBar, this.lightningEffectId);
    }

    /**
     * True when thunder or lightning is switched on; rain alone never triggers the visual effects.
     */
    private boolean hasActiveEffects() {
        return (this.thunderFq != ThunderFq.NONE) || (this.lightingFq != LightingFq.NONE);
    }

    private void bindViews() {
        this.videoView = ((VideoView) findViewById(R.id.videoView));
        this.videoPlaceholder = (FrameLayout) findViewById(R.id.videoPlaceholder);
        this.videoPlaceholder.setVisibility(View.GONE);

        this.timerRunText = ((TextView) findViewById(R.id.timerRunTxt));
        this.timerRunText.setText("Off");
        // The toast layout is inflated once here and shown later through the reused Toast.
        this.toastView = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        this.toastText = ((TextView) this.toastView.findViewById(R.id.toastTxt));
        this.previewSurface = ((SurfaceView) findViewById(R.id.Preview));

        this.topBar = findViewById(R.id.itopbar);
        this.topBar.setOnTouchListener(this.touchToggleListener);
        this.volumeBar = findViewById(R.id.ivolumebar);
        // The ignore tag keeps setChildrenVisibility from changing the volume bar when the top bar
        // slides.
        this.volumeBar.setTag(R.string.IGNORE_VIEW_TAG, Boolean.valueOf(true));
        this.volumeBar.setOnTouchListener(this.touchToggleListener);
        this.volumeBar.setVisibility(View.GONE);
        this.menuContainer = findViewById(R.id.imenu);
        this.menuLine = findViewById(R.id.menuLine);
        this.centerBar = findViewById(R.id.centerBar);
        this.bottomBar = findViewById(R.id.ibottombar);
        this.firstFlashView = ((TextView) findViewById(R.id.flashBack1));
        this.secondFlashView = ((TextView) findViewById(R.id.flashBack2));
        this.timerRunButton = ((ImageButton) findViewById(R.id.timerRunBtn));
        this.playButton = ((ImageButton) findViewById(R.id.playBtn));
        this.videoButton = ((ImageButton) findViewById(R.id.videoBtn));
        this.premiumButton = ((ImageButton) findViewById(R.id.premiumBtn));
        this.upButton = ((ImageButton) findViewById(R.id.upBtn));
        this.downButton = ((ImageButton) findViewById(R.id.downBtn));
        this.rainButton = ((ImageButton) findViewById(R.id.rainBtn));
        this.thunderButton = ((ImageButton) findViewById(R.id.thunderBtn));
        this.lightingButton = ((ImageButton) findViewById(R.id.lightingBtn));
        this.flashButton = ((ImageButton) findViewById(R.id.flashBtn));
        this.menuButton = ((ImageButton) findViewById(R.id.menuBtn));
        this.topBarMoreButton = ((ImageButton) findViewById(R.id.topBarMoreBtn));
        this.topBarMoreButton.setOnTouchListener(this.touchToggleListener);
        this.appIcon = ((ImageView) findViewById(R.id.appIcon));
        this.rainVolumeBar = ((SeekBar) findViewById(R.id.rainVolumeBar));
        this.rainVolumeBar.setMax(100);
        this.lightningVolumeBar = ((SeekBar) findViewById(R.id.lightningVolumeBar));
        this.lightningVolumeBar.setMax(100);
        this.thunderVolumeBar = ((SeekBar) findViewById(R.id.thunderVolumeBar));
        this.thunderVolumeBar.setMax(100);
        this.rainVolumeText = ((TextView) findViewById(R.id.rainVolumeText));
        this.lightningVolumeText = ((TextView) findViewById(R.id.lightningVolumeText));
        this.thunderVolumeText = ((TextView) findViewById(R.id.thunderVolumeText));
        this.rainVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 100 maps to a rate of 0.0 to 1.0, for example 40 becomes 0.4.
                float progressRate = progress / 100.0F;


                for (int i = 0; i < playList.size(); i++) {
                    AudioPlayList.PlayItem item = playList.getItemAt(i);
                    if ((item != null) && (Utils.containsEnumName(rainIntensity.label, HomeActivity.RainIntensity.class))) {
                        item.rate = progressRate;
                    }
                }
                applyEffectVolume(progressRate, rainIntensity.getLevel());


                // Two-digit percentage, so 7 is shown as "07%" and 100 as "100%".
                rainVolumeText.setText(String.format("%02d%%", new Object[]{Integer.valueOf(progress)}));
            }
        });
        this.lightningVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Lightning and thunder sliders set only their own item's rate and service volume.
                applyEffectVolume(progress / 100.0F, lightningEffectId);
                lightningVolumeText.setText(String.format("%02d%%", new Object[]{Integer.valueOf(progress)}));
            }
        });
        this.thunderVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyEffectVolume(progress / 100.0F, thunderEffectId);
                thunderVolumeText.setText(String.format("%02d%%", new Object[]{Integer.valueOf(progress)}));

            }
        });
        this.timerRunButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openTimerMenu();
            }
        });
        this.playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Pausing shows an interstitial whose callback is empty and pauses right away,
                // without waiting for the ad.
                if (HomeActivity.this.isPlaying()) {
                    AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                        @Override
                        public void onComplete() {
                        }
                    });
                    HomeActivity.this.pausePlayback();
                } else {


                    HomeActivity.this.startPlayback();
                }
            }
        });
        this.videoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Toggling on restarts the video only while audio plays. Toggling off shows ads at
                // most once per 40 s; the video is paused only after both chained ads complete,
                // and otherwise it is paused immediately.
                videoOn = !videoOn;


                if (videoOn) {
                    showToast("Video On");
                    if (isPlaying())
                        playVideo();
                } else {
                    if (System.currentTimeMillis() - SharedPrefs.getLastAdsSoundTime(HomeActivity.this) >= 40000) {
                        AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                            @Override
                            public void onComplete() {
                                SharedPrefs.setLastAdsSoundTime(HomeActivity.this, System.currentTimeMillis());

                                AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                                    @Override
                                    public void onComplete() {
                                        SharedPrefs.setLastAdsSoundTime(HomeActivity.this, System.currentTimeMillis());

                                        pauseVideo();
                                        showToast("Video Off");
                                    }
                                });
                            }
                        });
                    } else {
                        pauseVideo();
                        showToast("Video Off");
                    }


                }

                // These run right after the toggle, before any ad callback, so icons and
                // placeholder switch without waiting for the ad.
                updateVideoPlaceholder();
                updateControls();
            }
        });
        this.premiumButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String appPackageName = getApplicationContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        this.upButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                adjustVolume(true);
            }
        });
        this.downButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                adjustVolume(false);
            }
        });
        this.rainButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // selectItem moves the play list's current item to the active rain level; if that
                // level is missing, nothing changes apart from the icons.
                if (playList.selectItem(rainIntensity.getLevel())) {
                    AudioPlayList.PlayItem item = playList.getCurrentItem();

                    if (item != null) {
                        item.looping = false;
                        stopEffect(item);
                        // Advances cyclically by ordinal: LIGHT, MEDIUM, HEAVY, DYNAMIC and back
                        // to LIGHT, for example ordinal 3 + 1 = 4, and 4 % 4 = 0.
                        HomeActivity.this.rainIntensity = HomeActivity.this.rainIntensityValues[((HomeActivity.this.rainIntensity.ordinal() + 1) % HomeActivity.this.rainIntensityCount)];

                        // The old item has looping turned off and its channel stopped before the
                        // new level's item is marked looping.
                        playList.selectItem(rainIntensity.getLevel());
                        AudioPlayList.PlayItem nextItem = playList.getCurrentItem();
                        if (nextItem != null) {
                            nextItem.looping = true;
                            if (!isPlaying())
                                startPlayback();
                            // Starts the item through the service's playItem and also plays it
                            // once right away through play with looping false.
                            startEffect(nextItem);
                            startEffectNoLoop(nextItem);
                        }

                        showToast("Rain intensity: " + rainIntensity.getLabel());
                    }
                }
                updateControls();
            }
        });
        this.thunderButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (playList.selectItem(thunderEffectId)) {
                    AudioPlayList.PlayItem item = playList.getCurrentItem();

                    if (item != null) {
                        // Cycles NONE, RARE, FEW, OFTEN and back to NONE; the new enum value sets
                        // delay, repeatCount and looping, as in onCreate.
                        thunderFq = thunderFqValues[((thunderFq.ordinal() + 1) % thunderFqCount)];

                        item.repeatCount = thunderFq.getBaseDelay();
                        item.delay = thunderFq.getRandomRange();
                        item.looping = (thunderFq != ThunderFq.NONE);

                        if (item.looping) {
                            // Suppresses the flash for the first start event, which belongs to the
                            // sound just triggered by the button.
                            thunderJustEnabled = true;
                            if (!isPlaying())
                                startPlayback();
                            startEffect(item);
                            startEffectNoLoop(item);

                            // Sends the new delay and repeatCount to the service's copy of the
                            // item after it has started.
                            applyRandomFq(item);

                            showToast("Thunder intensity: " + thunderFq.getLabel());
                        } else {

                            // Switching off shows an interstitial at most once per 60 s; in that
                            // case the channel stops only when the ad completes, otherwise at
                            // once.
                            if(System.currentTimeMillis() - SharedPrefs.getLastAdsSoundTime(HomeActivity.this) >= 60000) {
                                AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                                    @Override
                                    public void onComplete() {
                                        SharedPrefs.setLastAdsSoundTime(HomeActivity.this, System.currentTimeMillis());
                                        stopEffect(item);
                                        showToast("Thunders: Off");
                                    }
                                });
                            }else{
                               stopEffect(item);
                                showToast("Thunders: Off");
                            }
                        }
                    }
                }
                updateControls();
            }
        });
        this.lightingButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (playList.selectItem(lightningEffectId)) {
                    AudioPlayList.PlayItem item = playList.getCurrentItem();

                    if (item != null) {
                        // Same cycle as thunder, with its own just-enabled flag and a 60 s ad gap
                        // on switching off.
                        lightingFq = lightingFqValues[((lightingFq.ordinal() + 1) % lightingFqCount)];


                        item.repeatCount = lightingFq.getBaseDelay();
                        item.delay = lightingFq.getRandomRange();
                        item.looping = (lightingFq != LightingFq.NONE);

                        if (item.looping) {
                            lightningJustEnabled = true;
                            if (!isPlaying())
                                startPlayback();
                            startEffect(item);
                            startEffectNoLoop(item);

                            applyRandomFq(item);

                            showToast("Lightning intensity: " + lightingFq.getLabel());
                        } else {
                            if(System.currentTimeMillis() - SharedPrefs.getLastAdsSoundTime(HomeActivity.this) >= 60000) {
                                AdManager.getInstance().showInterstitial(new AdManager.AdCallback() {
                                    @Override
                                    public void onComplete() {
                                        SharedPrefs.setLastAdsSoundTime(HomeActivity.this, System.currentTimeMillis());
                                        stopEffect(item);
                                        showToast("Lightnings: Off");
                                    }
                                });
                            }else{
                                stopEffect(item);
                                showToast("Lightnings: Off");
                            }
                        }
                    }
                }
                updateControls();
            }
        });
        this.flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles NONE, FLASH, LED; reaching LED asks for camera permission, and
                // updateControls then enables or stops the effects.
                thunderVisual = thunderVisualValues[((thunderVisual.ordinal() + 1) % thunderVisualCount)];
                if (thunderVisual == ThunderV.LED) {
                    requestCameraPermission();
                }
                showToast("Lightning visualization: " + thunderVisual.getLabel());
                updateControls();
            }
        });
        menuButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The settings popup is rebuilt on each tap and anchored to the menu
                        // button.
                        PopupMenu popup = new PopupMenu(HomeActivity.this, menuButton);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_setting, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.action_timer:
                                        // The dialog tag given here matches the fragment tag
                                        // "TIMER_dialog" that syncControlsWithTimer checks for, so
                                        // the bars stay up while it is open.
                                        Utils.showMenuDialog(HomeActivity.this, "TIMER");
                                        return true;
                                    case R.id.action_setting:
                                        Utils.showMenuDialog(HomeActivity.this, "SETTINGS");
                                        return true;
                                    case R.id.action_more:
                                        startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("http://play.google.com/store/apps/developer?id=Sample Apps")));
                                        return true;
                                    case R.id.action_feedback:
                                        // The feedback mail carries the app name in the subject
                                        // and app version, Android version and device model below
                                        // a separator in the body.
                                        final Intent emailIntent =
                                                new Intent(android.content.Intent.ACTION_SEND);
                                        emailIntent.setType("message/rfc822");
                                        emailIntent.putExtra(
                                                android.content.Intent.EXTRA_EMAIL,
                                                new String[]{"feedback@sample-apps.example"});
                                        emailIntent.putExtra(
                                                android.content.Intent.EXTRA_SUBJECT,
                                                "Feedback for " + Utils.getAppName());
                                        emailIntent.putExtra(
                                                android.content.Intent.EXTRA_TEXT,
                                                "\n\r\n\r\n\r\n\r------------\r\n"
                                                        + "Application version: "
                                                        + Utils.getAppVersionName()
                                                        + "\r\n"
                                                        + "Device Build: "
                                                        + Utils.getAndroidVersion()
                                                        + "\r\n"
                                                        + "Device Model: "
                                                        + Utils.getDeviceName());

                                        startActivity(
                                                Intent.createChooser(emailIntent, "Send Feedback:"));
                                        return true;
                                    case R.id.action_privacy:
                                        String url = "https://sites.google.com/view/policy-sample-apps/";
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                        return true;
                                    case R.id.action_share:
                                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + Utils.getAppName());
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hello, I found a really cool app, be sure to check it out on http://play.google.com/store/apps/details?id=" + Utils.getAppPackageName());
                                        startActivity(Intent.createChooser(shareIntent, "Share via:"));
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        popup.show();
                    }
                });
        this.topBarMoreButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Tapping the more button or the top bar toggles the volume bar directly,
                // independent of the bottom bar.
                setVolumeBarVisible(volumeBar.getVisibility() != View.VISIBLE);
            }
        });
        this.topBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setVolumeBarVisible(volumeBar.getVisibility() != View.VISIBLE);
            }
        });
        this.timerRunText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openTimerMenu();
            }
        });
        this.centerBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Tapping the centre area toggles both bars and switches between immersive and
                // saved system UI.
                if (isBottomBarVisible()) {
                    setControlsVisible(false);
                } else {
                    setControlsVisible(true);
                }
            }
        });
        // Captured after all views exist, as the baseline for restoreSystemUi.
        this.savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    }

    /**
     * Selection in the play list and then in the service must find the same effect id; if either
     * selection fails, the rate is not applied.
     */
    private void applyEffectVolume(float progressRate, int effectId) {
        if (this.playList.selectItem(effectId)) {

            AudioPlayList.PlayItem item = this.playList.getCurrentItem();
            if (item != null) {
                item.rate = progressRate;
                setServiceVolume(item.rate, effectId);
            }
        }
    }

    /**
     * The arrow icon follows the state: an up arrow while the volume bar is open, a down arrow
     * while it is closed.
     */
    private void setVolumeBarVisible(boolean visible) {

        if (visible) {
            volumeBar.setVisibility(View.VISIBLE);
            topBarMoreButton.setImageResource(android.R.drawable.arrow_up_float);
        } else {
            volumeBar.setVisibility(View.GONE);
            topBarMoreButton.setImageResource(android.R.drawable.arrow_down_float);
        }
    }

    /**
     * Moves the music stream one step up or down from its current level; FLAG_SHOW_UI shows the
     * system volume panel.
     */
    private void adjustVolume(boolean up) {

        int newVolume, streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (up)
            newVolume = streamVolume + 1;
        else
            newVolume = streamVolume - 1;

        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newVolume,
                AudioManager.FLAG_SHOW_UI
                        | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
        );
    }

    private void enableCallbacks() {
        this.callbacksDisabled = false;
    }

    private void suppressCallbacks() {
        this.callbacksDisabled = true;
        // A null token removes every pending post of this handler, including queued flashes and
        // delayed playback events.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void pauseVideo() {
        if (this.videoView.isPlaying())
            this.videoView.pause();

        // Seeks to 100 ms after pausing, which also positions a video that was not playing at that
        // frame.
        this.videoView.seekTo(100);
    }

    private void playVideo() {
        this.videoView.start();
    }

    private void stopVideoPlayback() {
        this.videoView.stopPlayback();
    }

    /**
     * pausePlayback and stopPlayback differ only in the service call; both pause video, redraw the
     * controls, cancel auto-hide and stop the sleep timer.
     */
    private void pausePlayback() {
        if (this.audioService != null)
            this.audioService.pausePlayback();

        pauseVideo();
        updateControls();
        cancelHideTimer();
        pauseSleepTimer();
    }

    public void stopPlayback() {
        if (this.audioService != null) {
            this.audioService.stopPlayback();
        }

        pauseVideo();
        updateControls();
        cancelHideTimer();
        pauseSleepTimer();
    }

    /**
     * Used on service connect. Unlike startPlayback it finishes through the service's startPlayback
     * with app.useAudioPlayer.
     */
    public void resumePlayback() {
        // resetVolumeAndApply sets the master volume back to 1.0 and then starts or stops each
        // item by its looping flag, before loadTimerSettings and startPlaybackWithEffects run.
        resetVolumeAndApply();

        if (videoOn)
            playVideo();

        loadTimerSettings();
        startPlaybackWithEffects();
    }

    /**
     * Used by the buttons and after calls; the service is resumed rather than started from
     * scratch.
     */
    private void startPlayback() {
        resetVolumeAndApply();

        if (videoOn)
            playVideo();

        loadTimerSettings();
        startPlaybackOnly();
    }

    /**
     * Without a connected service nothing starts, and neither the hide timer nor the controls are
     * refreshed.
     */
    private void startPlaybackOnly() {
        if (this.audioService != null) {
            this.audioService.resumePlayback();
            restartHideTimer();
            updateControls();
        }
    }


    private void startPlaybackWithEffects() {
        if (this.audioService != null) {
            this.audioService.startPlayback(this.app.useAudioPlayer);
            restartHideTimer();
            updateControls();
        }
    }

    /**
     * These wrappers do nothing while the service is not connected, so button handling cannot
     * throw before binding completes.
     */
    private void startEffect(AudioPlayList.PlayItem item) {
        if (this.audioService != null)
            this.audioService.playItem(item);
    }

    private void stopEffect(AudioPlayList.PlayItem item) {
        if (this.audioService != null)
            this.audioService.stopChannel(item.id);
    }

    /**
     * The service's own selection must find the item first; setRepeat then receives the delay and
     * repeat count set from the enum.
     */
    private void applyRandomFq(AudioPlayList.PlayItem item) {
        if ((this.audioService != null) && (this.audioService.selectItem(item.id)))
            this.audioService.setRepeat(item.delay, item.repeatCount);
    }

    private void setServiceVolume(float rate, int id) {
        if ((this.audioService != null) && (this.audioService.selectItem(id)))
            this.audioService.setVolumeRate(rate);
    }

    private void startEffectNoLoop(AudioPlayList.PlayItem item) {
        if (this.audioService != null)
            this.audioService.play(item.id, false, this.app.useAudioPlayer);
    }

    /**
     * Looping items are (re)started and all others stopped, so the service's channels match the
     * play list's flags.
     */
    private void applyAllEffects() {
        for (int i = 0; i < this.playList.size(); i++) {
            AudioPlayList.PlayItem item = this.playList.getItemAt(i);
            if (item != null) {
                if (item.looping)
                    startEffect(item);
                else {
                    stopEffect(item);
                }
            }
        }
    }

    private void resetVolumeAndApply() {
        // Restores full master volume, which matters after fadeOutPlayback lowered it near the
        // timer's end.
        setMasterVolume(1.0F);
        applyAllEffects();
    }

    private void setMasterVolume(float volume) {
        if (this.audioService != null)
            this.audioService.setVolume(volume);
    }

    /**
     * Reports false while unbound, which also makes the controls show the play icon before the
     * service connects.
     */
    public boolean isPlaying() {
        if (this.audioService != null) {
            return this.audioService.isPlaying();
        }
        return false;
    }

    public void resetTimerText() {
        this.timerRunText.setText("Off");
    }

    long remainingMillis;

    /**
     * Converts the remaining time to "HH:MM:SS" with hours wrapped at 24. For example, 5025000 ms
     * gives 1 h, 83 % 60 = 23 min and 5025 % 60 = 45 s, shown as "01:23:45".
     */
    public void updateTimerText(long millisLeft) {
        int minutes = (int) (millisLeft / 60000L % 60L);
        int hours = (int) (millisLeft / 3600000L % 24L);
        long totalSeconds = millisLeft / 1000L;
        int seconds = (int) (totalSeconds % 60L);
        String timeText = String.format(
                Locale.US,
                "%02d:%02d:%02d",
                hours,
                minutes,
                seconds
        );
        timerRunText.setText(timeText);
        remainingMillis = millisLeft;

        // With 1 s ticks, the tick showing 00:00:06 starts a 6-unit service fade, so the sound
        // fades out as the timer runs down.
        if (hours == 0 && minutes == 0 && seconds == 6) {
            fadeOutPlayback();
        }
    }

    long pausedRemainingMillis;

    /**
     * After stopping, an auto-restart timer closes the activity only when the user has been idle
     * for at least 30 s.
     */
    public void onTimerFinished() {
        this.timerRunText.setText("Off");
        if (isPlaying()) {
            stopPlayback();
        }
        cancelHideTimer();
        if (this.sleepTimer.autoRestart) {
            finishIfBackgroundTooLong();
        }
    }

    private void fadeOutPlayback() {
        if (this.audioService != null)
            this.audioService.fadeOut(6);
    }

    /**
     * The "timer" array holds minutes at index 1 and the auto-restart flag at index 3. With no
     * saved array the timer defaults to 165 minutes without auto-restart, and a short array turns
     * auto-restart off through the catch.
     */
    private void loadTimerSettings() {
        int[] savedValues = Utils.loadIntArray("timer");
        int timerMinutes;

        if (savedValues == null) {
            timerMinutes = 165;
            this.sleepTimer.autoRestart = false;

        } else {
            timerMinutes = savedValues[1];


            try {
                this.sleepTimer.autoRestart = (savedValues[3] == 1);
            } catch (Exception s) {
                this.sleepTimer.autoRestart = false;

            }
        }


        // Zero or negative minutes leave the timer alone, which lets the timer setting turn it
        // off.
        if (timerMinutes <= 0) {
            return;
        }
        startTimer(false, timerMinutes);
    }

    /**
     * Minutes become milliseconds as longs, for example 165 gives 9,900,000 ms. A running timer is
     * left alone unless enforce is true.
     */
    private void startTimer(boolean enforce, int minutes) {
        if (this.sleepTimer == null) {
            return;
        }

        if ((enforce) || (!this.sleepTimer.isRunning))
            this.sleepTimer.reset(minutes * 60L * 1000L, 1000L);
    }

    /**
     * Redraws the video, play and four mode icons from current state, then decides the visual
     * effects. When paused, or with the visual off, or with no thunder or lightning active, the
     * screen may sleep and all flash work is stopped. Otherwise playback events are accepted
     * again, and only the FLASH visual keeps the screen on.
     */
    private void updateControls() {
        if (this.videoOn) {
            Utils.setImageResourceOrDefault(R.drawable.video_on, this.videoButton);
        } else {
            Utils.setImageResourceOrDefault(R.drawable.video_off, this.videoButton);
            this.videoView.seekTo(100);
        }

        if (isPlaying()) {
            Utils.setImageResourceOrDefault(R.drawable.pause, this.playButton);
        } else {
            Utils.setImageResourceOrDefault(R.drawable.play, this.playButton);
            setKeepScreenOn(false);
            stopLightningEffects();
            this.videoView.seekTo(100);
        }

        Utils.setImageByName(this.rainIntensity.getIconKey(), this.rainButton);
        Utils.setImageByName(this.thunderFq.getIconKey(), this.thunderButton);
        Utils.setImageByName(this.lightingFq.getIconKey(), this.lightingButton);
        Utils.setImageByName(this.thunderVisual.getIconKey(), this.flashButton);

        if (this.thunderVisual == ThunderV.NONE) {
            setKeepScreenOn(false);
            stopLightningEffects();
        } else if (hasActiveEffects() && isPlaying()) {
            if (this.thunderVisual == ThunderV.FLASH) {
                setKeepScreenOn(true);
            }
            enableCallbacks();
        } else {
            setKeepScreenOn(false);
            stopLightningEffects();
        }
    }

    /**
     * Keeping the screen on is combined with dismissing the keyguard and showing over the lock
     * screen, so on-screen flashes stay visible; clearing removes all three.
     */
    private void setKeepScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void openTimerMenu() {
        Utils.showMenuDialog(this, Utils.menuItems.TIMER.toString());
    }

    protected void onResume() {
        super.onResume();
        // Registers with the application as the current activity; clearCurrentActivity undoes this
        // only if this activity is still the registered one.
        this.app.setCurrentActivity(this);
        restartHideTimer();

        if (this.videoOn && isPlaying()) {
            playVideo();
        }
        updateControls();
    }


    /**
     * While playing, this activity stays registered with the application after leaving the
     * foreground.
     */
    protected void onPause() {

        if (!isPlaying()) {
            clearCurrentActivity();
        }

        // The camera is kept only for an LED visual during playback with active effects, so torch
        // flashes continue in the background; otherwise all flash work and the camera are
        // released.
        if ((!isPlaying()) || (!hasActiveEffects()) || (this.thunderVisual != ThunderV.LED))
            stopLightningEffects();
        else {
            resetFlashOverlays();
        }

        setKeepScreenOn(false);
        pauseVideo();
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
        }
        // State is saved on each pause so the latest enum choices, volumes and volume-bar state
        // are restored on the next onCreate.
        saveState();
        Log.i("MyApplication", "OnPause");
        super.onPause();
    }

    public void onStart() {
        Log.i("MyApplication", "OnStart");
        super.onStart();
    }

    public void onStop() {
        Log.i("MyApplication", "OnStop");
        super.onStop();
    }

    public void onDestroy() {
        // The sleep timer is stopped first so it cannot fire into a destroyed activity.
        pauseSleepTimer();
        clearCurrentActivity();
        if (this.phoneStateListener != null)
            setCallListening(this.phoneStateListener, false);

        unregisterReceiver(actionReceiver);
        stopVideoPlayback();
        // stopPlayback must run while audioService is still set, so it comes before stopService
        // and unbindAudioService.
        stopPlayback();
        stopService(this.serviceIntent);
        unbindAudioService();
        this.playList.clear();
        this.playList = null;
        if (this.savedPlayList != null) {
            this.savedPlayList.clear();
        }
        this.savedPlayList = null;
        super.onDestroy();

        // The process is killed only after super.onDestroy, and only when the idle check after an
        // auto-restart timer requested it.
        if (this.shouldKillProcess) {
            Process.killProcess(Process.myPid());
        }
    }

    protected void onUserLeaveHint() {
        // Cancelling the shared toast keeps it from lingering over other apps after Home is
        // pressed.
        this.toast.cancel();
        super.onUserLeaveHint();
    }

    public void onUserInteraction() {
        super.onUserInteraction();

        // Each touch records the time for the idle check and restarts the 10 s auto-hide.
        lastInteractionTime = System.currentTimeMillis();
        restartHideTimer();
    }

    private void clearCurrentActivity() {
        Activity currentActivity = this.app.getCurrentActivity();
        if ((currentActivity != null) && (currentActivity.equals(this)))
            this.app.setCurrentActivity(null);
    }

    /**
     * Without a telephony service no listening is set up; LISTEN_NONE unregisters the listener.
     */
    private void setCallListening(PhoneCallListener listener, boolean enable) {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }

        if (enable) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * An incoming or active call pauses playback only if it was playing and saves the timer's
     * remaining time. When the call ends, playback restarts, and a running sleep timer is reset to
     * that saved remainder.
     */
    public void onCallStateChanged(boolean inCall) {
        if (inCall) {
            if (isPlaying()) {
                this.pausedByCall = true;
                pausePlayback();
                this.pausedRemainingMillis = this.remainingMillis;
            }

        } else if (this.pausedByCall) {
            this.pausedByCall = false;
            startPlayback();
            if ((this.sleepTimer != null) && (this.sleepTimer.isRunning)) {
                this.sleepTimer.reset(this.pausedRemainingMillis, 1000L);
            }
        }
    }

    private void pauseSleepTimer() {
        // Only a running timer is stopped.
        if ((this.sleepTimer != null) && (this.sleepTimer.isRunning))
            this.sleepTimer.stop();
    }

    private void onCountdownTick() {
    }

    public void onTimerStarted() {
    }

    /**
     * Objects are written in a fixed order: rain, thunder, lightning, visual, videoOn, play list
     * and volume-bar flag; loadState must read them in the same order. An IOException is only
     * logged, so the previous file may stay.
     */
    private void saveState() {
        if (this.playList != null) {
            try {
                FileOutputStream dataStream = new FileOutputStream(new File(getDir("data", 0), "settings"));
                ObjectOutputStream outputStream = new ObjectOutputStream(dataStream);

                outputStream.writeObject(rainIntensity);
                outputStream.writeObject(thunderFq);
                outputStream.writeObject(lightingFq);
                outputStream.writeObject(thunderVisual);
                outputStream.writeObject(videoOn);
                outputStream.writeObject(this.playList);
                outputStream.writeObject(Boolean.valueOf(this.volumeBar.getVisibility() == View.VISIBLE));
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MyApplication", "Save data " + e);
            }
        }
    }

    /**
     * Any failure, including a missing file on first run, is only logged. Fields read before the
     * failure keep their values, and the rest stay null so onCreate keeps defaults. The file
     * stream is closed by try-with-resources.
     */
    private void loadState() {
        try (FileInputStream dataStream =
                     new FileInputStream(new File(getDir("data", 0), "settings"))) {

            ObjectInputStream inputStream =
                    new ObjectInputStream(dataStream);

            this.savedRainIntensity = (RainIntensity) inputStream.readObject();
            this.savedThunderFq = (ThunderFq) inputStream.readObject();
            this.savedLightingFq = (LightingFq) inputStream.readObject();
            this.savedThunderVisual = (ThunderV) inputStream.readObject();

            this.videoOn = ((Boolean) inputStream.readObject()).booleanValue();

            this.savedPlayList = ((AudioPlayList) inputStream.readObject());
            // This step needs bound views, which is why onCreate calls bindViews before loadState.
            setVolumeBarVisible(((Boolean) inputStream.readObject()).booleanValue());
            inputStream.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("MyApplication", "Load data " + e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("MyApplication", "Load data", e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MyApplication", "Load data", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MyApplication", "Load data", e);
        }
    }

    private void finishIfBackgroundTooLong() {
        // With lastInteractionTime still 0 the difference is the whole epoch time, so an untouched
        // screen always counts as idle.
        long timeSinceLastInteraction = System.currentTimeMillis() - this.lastInteractionTime;

        if (timeSinceLastInteraction >= 30000L) {
            this.shouldKillProcess = true;
            finish();
        }
    }

    private void requestCameraPermission() {
        // A value other than 0 (PERMISSION_GRANTED) means no camera access. The rationale dialog
        // is shown unless the "permission_camera" preference is already true.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            if (MyApplication.getInstance()
                    .getApplicationContext()
                    .getSharedPreferences("permissions", 0)
                    .getBoolean("permission_camera", false)) ;
            else
                showPermissionRationale("The app need access to your camera in order to make flash lightning simulation.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 123 is matched in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(HomeActivity.this, new String[]{"android.permission.CAMERA"}, 123);
                    }
                });
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which runs the given listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener readContactListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", readContactListener)
                .setCancelable(false)
                .create()
                .show();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case 123:
                // The preference is written only when the first result is -1, that is
                // PERMISSION_DENIED. Once set, requestCameraPermission stops showing the
                // rationale; an empty result array changes nothing.
                if ((grantResults.length <= 0) || (grantResults[0] != -1))
                    return;
                SharedPreferences.Editor editor = MyApplication.getInstance().getApplicationContext().getSharedPreferences("permissions", 0).edit();

                editor.putBoolean("permission_camera", true);
                editor.apply();
                return;
        }
    }

    private void hideSystemUi() {
        Window window = getWindow();
        // Hides the status and navigation bars in immersive mode while keeping a stable layout, so
        // the bars reappear on a swipe without resizing the content.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void restoreSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(this.savedUiVisibility);
    }

    /**
     * Thunder frequency levels. The first number is passed on as the item's repeatCount and the
     * second as its delay; NONE with zeros also disables looping. The icon key names a drawable
     * used by Utils.setImageByName.
     */
    private static enum ThunderFq {
        NONE(0, 0, "Off", "thunder_off"),
        RARE(40000, 10000, "Rare", "thunder_on1"),
        FEW(20000, 10000, "Few", "thunder_on2"),
        OFTEN(10000, 5000, "Often", "thunder_on3");

        private int baseDelay;
        private int randomRange;
        private String label;
        private String iconKey;

        private ThunderFq(int baseDelay, int randomRange, String label, String iconKey) {
            this.baseDelay = baseDelay;
            this.randomRange = randomRange;
            this.label = label;
            this.iconKey = iconKey;
        }

        public int getRandomRange() {
            return this.randomRange;
        }

        public int getBaseDelay() {
            return this.baseDelay;
        }

        public String getLabel() {
            return this.label;
        }

        public String getIconKey() {
            return this.iconKey;
        }
    }

    /**
     * Same layout and values as ThunderFq, with lightning icon keys; the two are cycled
     * independently.
     */
    private static enum LightingFq {
        NONE(0, 0, "Off", "lighting_off"),
        RARE(40000, 10000, "Rare", "lighting_on1"),
        FEW(20000, 10000, "Few", "lighting_on2"),
        OFTEN(10000, 5000, "Often", "lighting_on3");

        private int baseDelay;
        private int randomRange;
        private String label;
        private String iconKey;

        private LightingFq(int baseDelay, int randomRange, String label, String iconKey) {
            this.baseDelay = baseDelay;
            this.randomRange = randomRange;
            this.label = label;
            this.iconKey = iconKey;
        }

        public int getRandomRange() {
            return this.randomRange;
        }

        public int getBaseDelay() {
            return this.baseDelay;
        }

        public String getLabel() {
            return this.label;
        }

        public String getIconKey() {
            return this.iconKey;
        }
    }

    /**
     * The level equals the effect id of the rain play item for that intensity, so DYNAMIC selects
     * effect 6; the label is shown in the toast.
     */
    private static enum RainIntensity {
        LIGHT(1, "Soft", "rain_on1"),
        MEDIUM(2, "Medium", "rain_on2"),
        HEAVY(3, "Heavy", "rain_on3"),
        DYNAMIC(6, "Dynamic", "rain_on4");

        private int level;
        private String label;
        private String iconKey;

        private RainIntensity(int level, String label, String iconKey) {
            this.level = level;
            this.label = label;
            this.iconKey = iconKey;
        }

        public int getLevel() {
            return this.level;
        }

        public String getLabel() {
            return this.label;
        }

        public String getIconKey() {
            return this.iconKey;
        }
    }

    /**
     * Visual for thunder and lightning events: NONE disables them, FLASH uses the white and black
     * screen overlays, LED uses the camera torch.
     */
    private static enum ThunderV {
        NONE("Off", "visual_off"),
        FLASH("On Screen", "visual_on"),
        LED("On Camera", "visual_led");

        private String label;
        private String iconKey;

        private ThunderV(String label, String iconKey) {
            this.label = label;
            this.iconKey = iconKey;
        }

        public String getLabel() {
            return this.label;
        }

        public String getIconKey() {
            return this.iconKey;
        }
    }

    /**
     * Ends a screen-flash sequence by fading the black overlay from opaque to clear over 1 s; when
     * the fade ends, overlays and brightness are reset.
     */
    class FadeOutRunnable implements Runnable {

        public void run() {
            secondFlashView.setBackgroundColor(Color.BLACK);
            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
            alpha.setDuration(1000L);
            alpha.setAnimationListener(new FadeOutListener());
            secondFlashView.clearAnimation();
            secondFlashView.startAnimation(alpha);
        }

        class FadeOutListener
                implements AnimationListener {

            public void onAnimationEnd(Animation animation) {
                resetFlashOverlays();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        }
    }

    /**
     * Starts a screen-flash sequence by fading in a black overlay over 1 s; fill-after keeps it
     * opaque so the white flashes stand out.
     */
    class FadeInRunnable implements Runnable {

        public void run() {
            secondFlashView.setBackgroundColor(Color.BLACK);
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
            alpha.setDuration(1000L);
            alpha.setFillAfter(true);
            secondFlashView.clearAnimation();
            secondFlashView.startAnimation(alpha);
        }
    }

    class ThunderRunnable implements Runnable {


        public void run() {
            Random r = new Random();
            // nextInt(4) gives 0 to 3, and the loops below run one more time than that, so each
            // event produces 1 to 4 flashes.
            int numberOfFlashes = r.nextInt(4);
            int maxDelay = 50;

            if (thunderVisual == ThunderV.FLASH) {
                resetScreenBrightness();
                handler.post(new FadeInRunnable());
                // Times add up from 50 ms. The first flash starts at 1050 ms and ends 0 to 299 ms
                // later; later flashes start 0 to 399 ms after the previous end and last 0 to 249
                // ms. For example, two flashes with random draws 100, 200 and 50 go on at 1050,
                // off at 1150, on at 1350 and off at 1400, then fade out at 1600.
                for (int i = 0; i <= numberOfFlashes; i++) {
                    if (i == 0) {
                        maxDelay += 1000;
                        handler.postDelayed(new FlashOnRunnable(), maxDelay);

                        maxDelay += r.nextInt(300);
                        handler.postDelayed(new FlashOffRunnable(), maxDelay);
                    } else {
                        maxDelay += r.nextInt(400);
                        handler.postDelayed(new FlashOnRunnable(), maxDelay);

                        maxDelay += r.nextInt(250);
                        handler.postDelayed(new FlashOffRunnable(), maxDelay);
                    }
                    if (i == numberOfFlashes) {
                        maxDelay += 200;
                        handler.postDelayed(new FadeOutRunnable(), maxDelay);
                    }
                }
            }


            // The LED path has no fade; each torch pulse starts 0 to 149 ms after the previous
            // step and lasts 0 to 149 ms, beginning from 50 ms.
            if (thunderVisual == ThunderV.LED) {
                startCameraPreview();
                for (int i = 0; i <= numberOfFlashes; i++) {
                    maxDelay += r.nextInt(150);
                    handler.postDelayed(new FlashOnRunnable(), maxDelay);

                    maxDelay += r.nextInt(150);
                    handler.postDelayed(new FlashOffRunnable(), maxDelay);
                }
            }
        }
    }

    class FlashOnRunnable implements Runnable {

        /**
         * The mode is read when the post runs, so changing the visual mid-sequence switches the
         * remaining steps; a NONE mode makes the post do nothing.
         */
        public void run() {
            switch (thunderVisual) {
                case FLASH:
                    secondFlashView.setBackgroundColor(Color.BLACK);
                    firstFlashView.setBackgroundColor(Color.WHITE);
                    return;
                case LED:
                    turnTorchOn();
                    return;
            }
        }
    }

    class FlashOffRunnable implements Runnable {

        public void run() {
            switch (thunderVisual) {
                case FLASH:
                    // Only the white overlay is cleared; the black one stays until FadeOutRunnable
                    // resets both.
                    firstFlashView.setBackgroundColor(Color.TRANSPARENT);

                    return;
                case LED:
                    turnTorchOff();
                    return;
            }
        }
    }

    /**
     * Countdown for auto-hiding the bars; onTick forwards to an empty hook.
     */
    private class ControlsCountdownTimer extends CountDownTimer {
        public ControlsCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            syncControlsWithTimer();
        }

        public void onTick(long millisUntilFinished) {
            onCountdownTick();
        }
    }

    class CameraPreviewTask extends AsyncTask<Void, Void, Object> {
        CameraPreviewTask() {
        }

        protected Object doInBackground(Void... params) {
            return openCameraPreview(params);
        }

        /**
         * Runs on the AsyncTask worker thread, opening the camera if needed, attaching the preview
         * surface and starting the preview. Failures are only logged.
         */
        protected Object openCameraPreview(Void... params) {
            try {
                if (HomeActivity.this.camera == null)
                    HomeActivity.this.camera = Camera.open();

                attachCameraPreview();
                HomeActivity.this.camera.startPreview();
            } catch (Exception e) {
                Log.e("MyApplication", "Falied to open camera.");
                e.printStackTrace();
            }

            return null;
        }
    }

    class ActionReceiver
            extends BroadcastReceiver {
        ActionReceiver() {
        }

        /**
         * Pauses on the app's close action, and only while playing.
         */
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction().equals(Utils.closeActionName)) && (isPlaying())) {
                pausePlayback();
            }
        }
    }

    class PlayerPreparedListener
            implements MediaPlayer.OnPreparedListener {
        PlayerPreparedListener() {
        }

        /**
         * The video loops on its own and does not hold the screen on; screen-on is governed by
         * setKeepScreenOn.
         */
        public void onPrepared(MediaPlayer mp) {
            mp.setScreenOnWhilePlaying(false);
            mp.setLooping(true);
        }
    }

    /**
     * Runs a service playback event on the UI thread. For a START or STARTDELAYED event of the
     * thunder or lightning item, it posts a flash sequence unless the visual is NONE or that
     * effect's just-enabled flag is set, in which case the flag is only cleared.
     */
    class PlaybackStateRunnable
            implements Runnable {
        private final IPlaybackListener.playActivity activity;
        private final int itemId;

        PlaybackStateRunnable(IPlaybackListener.playActivity activity, int itemId) {
            this.activity = activity;
            this.itemId = itemId;
        }

        public void run() {
            if (!HomeActivity.this.callbacksDisabled)
                switch (this.activity) {
                    case START:
                    case STARTDELAYED:
                        if (HomeActivity.this.thunderVisual == HomeActivity.ThunderV.NONE) {
                            return;
                        }
                        // thunderItemId and lightningItemId are resource ids, so events are
                        // matched by the id of the sound resource that started.
                        if (this.itemId == HomeActivity.this.thunderItemId) {
                            if (thunderJustEnabled) {
                                thunderJustEnabled = false;
                            } else {
                                handler.post(new HomeActivity.ThunderRunnable());
                            }
                        }
                        if (this.itemId == lightningItemId)
                            if (lightningJustEnabled) {
                                lightningJustEnabled = false;
                            } else
                                handler.post(new HomeActivity.ThunderRunnable());
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Receives playback events from the service and delays them by the given time on the UI
     * handler, so suppressCallbacks can cancel events still pending.
     */
    class PlaybackHandler
            implements IPlaybackListener {
        PlaybackHandler() {
        }

        @Override
        public void onPlaybackEvent(IPlaybackListener.playActivity activity, int itemId, int delay) {
            handler.postDelayed(new HomeActivity.PlaybackStateRunnable(activity, itemId), delay);
        }
    }

    class AudioServiceConnection
            implements ServiceConnection {
        AudioServiceConnection() {
        }

        /**
         * Stores the service, registers the playback listener, and, when autoPlay is set, starts
         * playback; any exception from starting is logged, not thrown.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            HomeActivity.this.audioService = ((AudioService.LocalBinder) service).getService();
            ((AudioService.LocalBinder) service).addPlaybackListener(HomeActivity.this.playbackListener);
            try {
                if (HomeActivity.this.autoPlay) {
                    resumePlayback();
                }
            } catch (Exception e) {
                Log.e("MyApplication", "Start playback error " + e);
                e.printStackTrace();
            }
        }

        /**
         * stopPlayback runs while audioService is still set, so it reaches the service before the
         * reference is dropped.
         */
        public void onServiceDisconnected(ComponentName arg0) {
            stopPlayback();
            HomeActivity.this.audioService = null;
        }
    }
}
