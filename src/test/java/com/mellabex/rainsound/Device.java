package com.mellabex.rainsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mellabex.rainsound.audio.AudioService;
import com.mellabex.rainsound.timer.HomeCountDownTimer;

import java.io.BufferedInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric, nothing of the app's: the raw sounds' media info, tracks
 * and decoder, the AudioService binder handed to bindService, and the launcher activity read from
 * the manifest.
 */
public final class Device {

    /**
     * A device's MediaPlayer starts the player handed to setNextMediaPlayer when it completes;
     * Robolectric's does nothing there. Tests and the start use this in its place.
     */
    @Implements(MediaPlayer.class)
    public static class GaplessMediaPlayer extends ShadowMediaPlayer {
        private MediaPlayer next;
        /** Simulated times of the first start and of the completion, for the tests. */
        public long startedAt;
        public long completedAt;

        @Implementation
        protected void start() {
            if (startedAt == 0) {
                startedAt = android.os.SystemClock.uptimeMillis();
            }
            super.start();
        }

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            this.next = next;
        }

        @Override
        public void invokeCompletionListener() {
            completedAt = android.os.SystemClock.uptimeMillis();
            if (next != null) {
                next.start();
            }
            super.invokeCompletionListener();
        }
    }

    /** A device's extractor can seek; Robolectric's can't. The app only seeks to the start. */
    @Implements(MediaExtractor.class)
    public static class SeekableExtractor extends ShadowMediaExtractor {
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"), 0);
        }
    }

    /** The service that bindService hands over. */
    public static AudioService service;

    /** Every MediaPlayer the app has made since start(). */
    public static final List<MediaPlayer> players = new ArrayList<>();

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Resources res = app.getResources();
        // A track of each sound's own PCM for MediaExtractor, found by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1024, 1024,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        ShadowAudioTrack.setMinBufferSize(1024);
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(res.openRawResource(id)));
                 AssetFileDescriptor afd = res.openRawResourceFd(id)) {
                AudioFormat format = in.getFormat();
                int millis = (int) (in.getFrameLength() * 1000 / format.getFrameRate());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                        "android.resource://" + app.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
                MediaFormat track = MediaFormat.createAudioFormat("audio/raw",
                        (int) format.getSampleRate(), format.getChannels());
                track.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource("raw@" + afd.getStartOffset()),
                        track, in.readAllBytes());
            } catch (javax.sound.sampled.UnsupportedAudioFileException notSound) {
                // the XML data and the video
            }
        }
        // Robolectric keeps static fields from one test to the next, where a device starts a new
        // process: the sleep timer must report to this test's application.
        ReflectionHelpers.setStaticField(HomeCountDownTimer.class, "instance", null);
        ((MyApplication) app).ticker = HomeCountDownTimer.getInstance(((MyApplication) app).clock, 0, 1000);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        return app;
    }

    /** Opens the app as its launcher icon does and lets the main looper run for a while. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Duration run) throws Exception {
        Application app = start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(run);
        return controller;
    }

    /** The raw name of the sound a player was made for. */
    public static String name(MediaPlayer player) {
        return RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(player).getSourceResId());
    }

    /** The started player of the named sound, or null. */
    public static MediaPlayer player(String name) {
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && name(player).equals(name)) {
                return player;
            }
        }
        return null;
    }

    /** The raw names of the sounds now playing. */
    public static List<String> playing() {
        List<String> names = new ArrayList<>();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                names.add(name(player));
            }
        }
        return names;
    }
}
