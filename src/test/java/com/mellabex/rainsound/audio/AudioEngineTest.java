/*
 * Drives AudioChannel through Robolectric's shadowed MediaPlayer, MediaCodec and AudioTrack,
 * checking repeat delays, single-shot endings, random sound choice, the random volume range,
 * fade-outs, the decoder path's looping, completion and error recovery, and release after a
 * MediaPlayer error. Each test builds its channel with the shared listener, which records every
 * playback event in events. Time moves forward by idling the main looper with run. The decoder
 * tests also sleep the test thread so the decoder thread gets real time to write to the track.
 */
package com.mellabex.rainsound.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mellabex.rainsound.Device;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.callback.IPlaybackListener;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The channels and their players, with Robolectric's media shadows as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GaplessMediaPlayer.class)
public class AudioEngineTest {

    private Application app;
    /**
     * Each entry holds the event's ordinal and then its msecs; delayAfterCompletion reads the
     * first entry after clearing the list.
     */
    private final List<int[]> events = new ArrayList<>();
    private final IPlaybackListener listener =
            (event, resourceId, msecs) -> events.add(new int[]{event.ordinal(), msecs});

    @Before
    public void setUp() throws Exception {
        app = Device.start();
    }

    /**
     * Advances the main looper's clock by millis and runs every message due in that span, so timed
     * repeats and fades happen without real waiting.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the last entry of Device.players; the tests treat it as the channel's current player
     * after a start or a repeat.
     */
    private static MediaPlayer lastPlayer() {
        return Device.players.get(Device.players.size() - 1);
    }

    /**
     * Starts the channel, drops the events from starting, then idles 2100 ms. The first event
     * after that must be STARTDELAYED, and its msecs, the wait before the next repeat, is
     * returned. The channel must still report playing during the gap.
     */
    private int delayAfterCompletion(AudioChannel channel) {
        channel.start(false);
        events.clear();
        run(2100);
        assertEquals(IPlaybackListener.playActivity.STARTDELAYED.ordinal(), events.get(0)[0]);
        assertTrue("playing through the gap", channel.isPlaying());
        return events.get(0)[1];
    }

    @Test
    public void repeatsWaitTheBaseDelayPlusARandomPartOrTheFixedCount() {
        AudioChannel channel = new AudioChannel(app, R.raw.thunder1, listener);
        channel.setVolume(1f);
        // With these values the assertions below expect a random delay from 2000 up to but not
        // including 7000, and exactly 5000 when randomDelay is off.
        channel.setRepeat(5000, 2000);
        channel.randomDelay = true;
        for (int i = 0; i < 5; i++) {
            int delay = delayAfterCompletion(channel);
            assertTrue("delay " + delay, delay >= 2000 && delay < 7000);
            // Stopping between rounds makes each delayAfterCompletion begin from a fresh start.
            channel.stop();
        }
        channel.randomDelay = false;
        assertEquals(5000, delayAfterCompletion(channel));
        // After the full 5000 ms wait the newest player must be STARTED, which shows that the
        // repeat fired.
        run(5000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());

        channel.stop();
        assertFalse(channel.isPlaying());
    }

    @Test
    public void aSingleShotChannelEndsAsNotPlaying() {
        AudioChannel channel = new AudioChannel(app, R.raw.lightning1, listener);
        // Repeat values of 0 and 0 make the channel play once; after 600 ms of looper time it must
        // no longer report playing.
        channel.setRepeat(0, 0);
        channel.start(false);
        assertTrue(channel.isPlaying());
        run(600);
        assertFalse(channel.isPlaying());
    }

    @Test
    public void repeatsPickOneOfTheCandidateSounds() {
        AudioChannel channel = new AudioChannel(app, R.raw.thunder1, listener);
        // A 10 ms gap with no random part lets many repeats run in 60 s of looper time. The heard
        // set must equal the two candidates exactly, so no player may use thunder1, the
        // constructor's id.
        channel.setRepeat(10, 0);
        channel.useRandomIds = true;
        channel.candidateIds = new int[]{R.raw.thunder2, R.raw.thunder3};
        channel.start(false);
        run(60000);
        java.util.Set<Integer> heard = new java.util.HashSet<>();
        for (MediaPlayer p : Device.players) {
            heard.add(shadowOf(p).getSourceResId());
        }
        assertEquals(java.util.Set.of(R.raw.thunder2, R.raw.thunder3), heard);
    }

    @Test
    public void randomVolumeStaysWithinAQuarterAndFull() {
        AudioChannel channel = new AudioChannel(app, R.raw.rain_dynamic, listener);
        channel.setVolume(1f);
        channel.setRandomVolume(true);
        channel.start(false);
        float low = 1f;
        // Takes 600 one-second samples. Each rate must stay from 0.25 to 1, and the lowest seen
        // must fall under 0.9 to show that the volume actually moves.
        for (int i = 0; i < 600; i++) {
            run(1000);
            float rate = channel.getVolumeRate();
            assertTrue("rate " + rate, rate >= 0.25f && rate <= 1f);
            low = Math.min(low, rate);
        }
        assertTrue("the volume drifts", low < 0.9f);
    }

    @Test
    public void fadeStepsReachSilence() {
        AudioChannel channel = new AudioChannel(app, R.raw.rain_soft, listener);
        channel.setVolume(0.8f);
        channel.setVolumeRate(0.5f);
        channel.start(false);
        // The player's volume is the channel volume times the rate: 0.8 × 0.5 = 0.4.
        assertEquals(0.4f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
        // A fade of 6 is expected to take about 6 s: after 3 s the volume lies between 0.1 and
        // 0.3, near half of 0.4, and by 6.5 s it is 0.
        channel.fadeOut(6);
        run(3000);
        float half = shadowOf(lastPlayer()).getLeftVolume();
        assertTrue("half way " + half, half > 0.1f && half < 0.3f);
        run(3500);
        assertEquals(0f, shadowOf(lastPlayer()).getLeftVolume(), 0.0001f);
    }

    @Test
    @Config(shadows = Device.SeekableExtractor.class)
    public void theDecoderPlayerDecodesToAnAudioTrackLoopsAndReportsCompletion() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Sums the bytes that are written to shadow AudioTracks.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));

        AudioChannel looping = new AudioChannel(app, R.raw.rain_soft, listener);
        looping.setVolume(1f);
        // start(true) selects the decoder path; the test takes 3 × 32000 bytes written as the sign
        // that it looped.
        looping.start(true);
        awaitWritten(written, 3 * 32000);
        assertTrue("looped: " + written.get(), written.get() >= 3 * 32000);
        looping.stop();

        AudioChannel once = new AudioChannel(app, R.raw.rain_soft, listener);
        once.setRepeat(0, 0);
        once.start(true);
        // Sleeping gives the decoder thread time to reach the end, and run(10) handles what is due
        // on the main looper. The loop runs at most 300 rounds of 10 ms.
        for (int i = 0; i < 300 && once.isPlaying(); i++) {
            Thread.sleep(10);
            run(10);
        }
        assertFalse("completion reached the channel", once.isPlaying());
    }

    /** Lets the decoder thread work until the track has the given bytes, at most about 6 s. */
    private static void awaitWritten(AtomicInteger written, int bytes) throws InterruptedException {
        // Sleeps give the decoder thread real time, and run(10) handles whatever is due on the
        // main looper meanwhile.
        for (int i = 0; i < 300 && written.get() < bytes; i++) {
            Thread.sleep(10);
            run(10);
        }
    }

    @Test
    @Config(shadows = Device.SeekableExtractor.class)
    public void theDecoderPlayerPlaysAgainAfterADecodeErrorAndAfterAPauseResumedAtOnce() throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        // One failure is armed: the first decode call throws and lowers the count to 0, and later
        // calls copy input to output unchanged.
        AtomicInteger failures = new AtomicInteger(1);
        // Registers a raw-audio decoder with 1024-byte buffers, so the channel's decoding goes
        // through this callback.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1024, 1024,
                (ByteBuffer in, ByteBuffer out) -> {
                    if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                        throw new IllegalStateException("decoder failed");
                    }
                    out.put(in);
                }));

        AudioChannel channel = new AudioChannel(app, R.raw.rain_soft, listener);
        channel.setVolume(1f);
        channel.start(true);
        // Waits until the single failure is used up, then 100 ms more to confirm that nothing
        // reached the track.
        for (int i = 0; i < 300 && failures.get() > 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals("the first decode failed", 0, written.get());
        // A pause and an immediate resume must restart playback after the error, writing at least
        // 32000 bytes.
        channel.pause();
        channel.resume();
        awaitWritten(written, 32000);
        assertTrue("plays after the error: " + written.get(), written.get() >= 32000);

        // A second pause and resume at once, now with a working decoder, must keep writing another
        // 3 × 32000 bytes.
        channel.pause();
        channel.resume();
        int before = written.get();
        awaitWritten(written, before + 3 * 32000);
        assertTrue("plays on after pause and resume: " + (written.get() - before),
                written.get() >= before + 3 * 32000);
        channel.stop();
    }

    @Test
    public void aMediaPlayerErrorReleasesTheChannelsPlayers() {
        AudioChannel channel = new AudioChannel(app, R.raw.rain_soft, listener);
        channel.setVolume(1f);
        channel.start(false);
        MediaPlayer player = lastPlayer();
        // As on a device, stop() in the error state reports another error instead of throwing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Firing the error listener must lead the channel to release this player, so after 100 ms
        // its shadow is in END.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        run(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
