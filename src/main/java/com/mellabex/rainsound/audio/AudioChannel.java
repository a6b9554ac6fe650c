/*
 * Plays one sound resource through a player created on demand, either an OpenMXChannel or a
 * MediaPlayerChannel, and drives repeats, delayed starts and volume changes with two Handlers.
 * start, startDelayed and resume create or reuse the player. onCompletion releases it and, when
 * repeatInterval is above 1, posts a DelayedStartTask that builds a fresh one, so each repeat
 * plays on a new player. The loudness sent to the player is volume times volumeRate; random-volume
 * and fade tasks step one of these over time. pause and stop clear pending handler work and the
 * playing flag, and each state change is reported to the listener with the resource id.
 */
package com.mellabex.rainsound.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.mellabex.rainsound.audio.openmx.OpenMXChannel;
import com.mellabex.rainsound.callback.IPlaybackListener;

import java.util.Random;

public class AudioChannel implements MediaPlayer.OnCompletionListener {

    private final Context context;
    private BaseChannel player;
    private IPlaybackListener listener = null;
    private final int resourceId;

    /**
     * When true together with a repeatInterval above 1, the gap between repeats is randomised in
     * onCompletion instead of fixed.
     */
    public boolean randomDelay = false;
    public int startDelay;
    public int baseDelay = 0;
    public boolean useRandomIds = false;
    public int[] candidateIds;

    /**
     * Bounds, in percent, for the rates RandomVolumeTask picks; 25..100 gives rates from 0.25 to
     * 1.0.
     */
    private int maxVolumePercent = 100;
    private int minVolumePercent = 25;
    private boolean randomVolume = false;
    /**
     * Stays true from the first post until cancelPendingTasks, so a second start or resume does
     * not begin a parallel random-volume chain.
     */
    private boolean volumeTaskScheduled = false;

    public void setRandomVolume(boolean enabled) {
        randomVolume = enabled;
    }

    /**
     * The first RandomVolumeTask goes on fadeHandler after the given delay, so it fires when a
     * delayed start actually begins playing.
     */
    private void scheduleRandomVolume(int delay) {
        if (randomVolume && !volumeTaskScheduled) {
            fadeHandler.postDelayed(new RandomVolumeTask(), delay);
            volumeTaskScheduled = true;
        }
    }

    /**
     * This removes everything on fadeHandler, including fades in progress, not only the
     * random-volume task.
     */
    private void cancelPendingTasks() {
        fadeHandler.removeCallbacksAndMessages(null);
        volumeTaskScheduled = false;
    }

    private void notifyListener(final IPlaybackListener.playActivity activity, final int msecs) {
        if (listener != null) listener.onPlaybackEvent(activity, resourceId, msecs);
    }

    /**
     * Steps toward target by step every fadeStepMs. With useVolumeRate it rereads volumeRate each
     * step and writes through setVolumeRate. Without it, it sets the player volume directly to
     * volume times the fade value and leaves volumeRate untouched. For example, going from 0.5 to
     * 0.75 with step 0.025 takes 10 steps: the first runs at once, then one every 500 ms, ending
     * after about 4.5 s.
     */
    private void fadeVolume(final float target, final float step, final boolean useVolumeRate) {
        fadeHandler.post(new Runnable() {

            // Captured when the fade is posted; only the useVolumeRate mode refreshes it on later
            // steps.
            float current = AudioChannel.this.getVolumeRate();
            float t = target;

            @Override
            public void run() {
                if (useVolumeRate) {
                    current = AudioChannel.this.getVolumeRate();
                }
                // The target is kept within 0..1, so a fade never asks for a rate above full or
                // below silence.
                t = clamp(t);
                if (current < t) {
                    current += step;
                    // Snapping to the target stops a step from overshooting, which would otherwise
                    // trigger the opposite branch.
                    if (current >= t)
                        current = t;
                    // If the player was released mid-fade, the value still moves but nothing is
                    // applied to a player.
                    if (AudioChannel.this.player != null) {
                        if (useVolumeRate) {
                            AudioChannel.this.setVolumeRate(current);
                        } else {
                            AudioChannel.this.player.setVolume(AudioChannel.this.getVolume() * current,
                                    AudioChannel.this.getVolume() * current);
                        }
                    }
                    if (current < t)
                        fadeHandler.postDelayed(this, fadeStepMs);
                }
                if (current > t) {
                    current -= step;
                    if (current <= t)
                        current = t;
                    if (AudioChannel.this.player != null) {
                        if (useVolumeRate) {
                            AudioChannel.this.setVolumeRate(current);
                        } else {
                            AudioChannel.this.player.setVolume(AudioChannel.this.getVolume() * current,
                                    AudioChannel.this.getVolume() * current);
                        }
                    }
                    if (current > t)
                        fadeHandler.postDelayed(this, fadeStepMs);
                }
            }

            private float clamp(float t_) {
                if (t_ > 1) t_ = 1;
                if (t_ < 0) t_ = 0;
                return t_;
            }
        });
    }

    private boolean hasRandomIds() {
        return useRandomIds && candidateIds != null;
    }

    /**
     * Picks a random entry of candidateIds when random ids are enabled and the array is non-empty;
     * otherwise it uses the fixed resourceId.
     */
    private int pickResourceId() {
        int target = resourceId;
        if (hasRandomIds() && candidateIds.length > 0) {
            int index = new Random().nextInt(candidateIds.length);
            target = candidateIds[index];
        }
        return target;
    }

    private boolean isRandomDelayEnabled() {
        // nextInt(repeatInterval) in onCompletion needs repeatInterval above 0, and this guard
        // requires more than 1.
        return randomDelay && repeatInterval > 1;
    }

    /**
     * Creates the player only when none exists, so repeated calls reuse the current one. It then
     * applies the stored volume and registers this object for completion callbacks.
     */
    private void ensurePlayer() {
        if (player == null) {
            if (useAudioPlayer) {
                // The player type follows the useAudioPlayer value last set by start or
                // startDelayed. The flag passed in is true only when repeatInterval is 1.
                player = new OpenMXChannel(context, pickResourceId(), repeatInterval == 1);
            } else {
                player = new MediaPlayerChannel(context, pickResourceId(), repeatInterval == 1);
            }
            setVolume(volume);
            player.setOnCompletionListener(this);
        }
    }

    /**
     * For example, volume 0.8 and volumeRate 0.5 send 0.4 to both stereo channels.
     */
    private void applyVolume() {
        if (player != null) {
            float uv = volume * volumeRate;
            player.setVolume(uv, uv);
        }
    }

    private static final int fadeStepMs = 500;
    private static final float fadeStep = 0.025f;
    private boolean playing = false;

    private final int volumeMaxDelay = 75000;
    private final int volumeMinDelay = 15000;

    private boolean useAudioPlayer = false;
    /**
     * 1 means the sound is played as a single looping track; a larger value is used by
     * onCompletion as the pause in ms before the next play.
     */
    public int repeatInterval = 1;
    /**
     * Both Handlers bind to the Looper of the thread that builds the channel, so all posted tasks
     * run there.
     */
    private Handler handler = new Handler();

    private float volume = 0.0f;
    private float volumeRate = 1.0f;

    public float getVolume() {
        return volume;
    }

    public float getVolumeRate() {
        return volumeRate;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setVolumeRate(float volumeRate) {
        this.volumeRate = volumeRate;
        applyVolume();
    }

    private Handler fadeHandler = new Handler();

    /**
     * Only stores the values; they take effect at the next player creation and the next
     * completion.
     */
    public void setRepeat(int interval, int delay) {
        repeatInterval = interval;
        baseDelay = delay;
    }

    public AudioChannel(Context context, int resId, IPlaybackListener callback) {
        startDelay = 0;
        this.context = context;
        resourceId = resId;
        listener = callback;
    }

    /**
     * Ensures a player exists and starts it only if it is not already playing, so a second call
     * does not restart the sound.
     */
    private void startPlayer() {
        ensurePlayer();
        if (player != null) {
            if (!player.isPlaying()) {
                Log.w("AudioChannel", "_start");
                player.start();
                playing = true;
            }
        }
    }

    public void start(boolean useAudioPlayer) {
        this.useAudioPlayer = useAudioPlayer;
        // A delayed start still pending from the earlier repeat settings would run a second
        // repeat chain beside the one this start begins.
        handler.removeCallbacksAndMessages(null);
        cancelPendingTasks();
        startPlayer();
        scheduleRandomVolume(0);
        notifyListener(IPlaybackListener.playActivity.START, 0);
        Log.w("AudioChannel", "start");
    }

    class RandomVolumeTask implements Runnable {
        @Override
        public void run() {
            if (AudioChannel.this.isPlaying()) {
                if (AudioChannel.this.randomVolume) {
                    Random rnd = new Random();
                    // For example, min 25 and max 100 give nextInt(76)+25, which is 25..100, so a
                    // rate of 0.25..1.0. The next change comes after 15000..75000 ms.
                    int percent = rnd.nextInt(maxVolumePercent - minVolumePercent + 1) + minVolumePercent;
                    float rate = percent / 100.0f;
                    AudioChannel.this.fadeVolume(rate, fadeStep, true);
                    // Later tasks go on handler rather than fadeHandler, so the chain is ended
                    // both by cancelPendingTasks and by the handler clearing in start, pause and
                    // stop.
                    AudioChannel.this.handler.postDelayed(new RandomVolumeTask(),
                            rnd.nextInt(volumeMaxDelay - volumeMinDelay + 1) + volumeMinDelay);
                    notifyListener(IPlaybackListener.playActivity.VOLUME, 0);
                    Log.d("AudioChannel", "Random volume rate of " + resourceId + ": " + rate);
                }
            }
        }
    }

    /**
     * Does nothing while playing is true. Because playing is set before the posted task runs, a
     * second call during a pending delay is ignored too.
     */
    public void startDelayed(boolean useAudioPlayer) {
        if (!playing) {
            this.useAudioPlayer = useAudioPlayer;
            int delayAux = startDelay;
            // A negative start delay is treated as an immediate start.
            if (delayAux < 0)
                delayAux = 0;
            handler.postDelayed(new DelayedStartTask(), delayAux);
            playing = true;
            scheduleRandomVolume(delayAux);
            notifyListener(IPlaybackListener.playActivity.STARTDELAYED, delayAux);
        }
    }

    class DelayedStartTask implements Runnable {

        @Override
        public void run() {
            // A fresh player is needed so a new random resource can be picked
            if (hasRandomIds()) {
                AudioChannel.this.releasePlayer();
                AudioChannel.this.startPlayer();
            } else
                AudioChannel.this.resumePlayer();
        }

    }


    /**
     * Uses player.resume rather than start, so a paused player continues; after a release,
     * ensurePlayer supplies a fresh one first.
     */
    private void resumePlayer() {
        ensurePlayer();
        if (player != null && !player.isPlaying()) {
            player.resume();
            playing = true;
        }
    }

    public void resume() {
        resumePlayer();
        scheduleRandomVolume(0);
        notifyListener(IPlaybackListener.playActivity.RESUME, 0);
    }

    /**
     * Unlike pause, this releases the player, so the next start or resume builds a new one and
     * picks a new random resource.
     */
    public void stop() {
        releasePlayer();
        playing = false;
        handler.removeCallbacksAndMessages(null);
        cancelPendingTasks();
        notifyListener(IPlaybackListener.playActivity.STOP, 0);
    }

    private void releasePlayer() {
        if (player != null) {
            // The finally block clears the reference even if release throws, so ensurePlayer will
            // not reuse a broken player.
            try {
                Log.w("AudioChannel", "clear");
                player.release();
            } finally {
                player = null;
            }
        }
    }

    private void pausePlayer() {
        if (player != null) {
            if (player.isPlaying())
                player.pause();
        }
    }

    /**
     * The player is kept so resume can continue it. Pending repeat and volume tasks are dropped,
     * so a paused channel does not restart by itself.
     */
    public void pause() {
        pausePlayer();
        playing = false;
        handler.removeCallbacksAndMessages(null);
        cancelPendingTasks();
        notifyListener(IPlaybackListener.playActivity.PAUSE, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // A repeatInterval of 1 or less ends the channel: playing becomes false and no restart is
        // posted.
        if (repeatInterval > 1) {
            int delay = 0;

            if (isRandomDelayEnabled()) {
                Random rnd = new Random();
                // The delay is baseDelay plus 0..repeatInterval−1 ms. For example, repeatInterval
                // 5000 with baseDelay 2000 gives 2000–6999 ms. Without a random delay,
                // repeatInterval itself is the delay in ms.
                delay = rnd.nextInt(repeatInterval) + baseDelay;
                handler.postDelayed(new DelayedStartTask(), delay);
            } else {
                delay = repeatInterval;
                handler.postDelayed(new DelayedStartTask(), repeatInterval);
            }

            notifyListener(IPlaybackListener.playActivity.STARTDELAYED, delay);
            Log.w("AudioChannel", "postDelayed");
        } else {
            playing = false;
        }

        // The finished player is always released; a DelayedStartTask posted above creates the next
        // one when it runs.
        releasePlayer();
    }

    public void fadeOut(int durationSecs) {
        // Gives the step so the rate reaches 0 in the given time. For example, 10 s at rate 1.0 is
        // 10000/500 = 20 steps of 0.05. For 0 s the divisor is 0, the step becomes infinite and
        // the first step drops straight to silence. This fades the player volume, not volumeRate.
        float step = getVolumeRate() / ((durationSecs * 1000) / fadeStepMs);
        fadeVolume(0, step, false);
    }

}
