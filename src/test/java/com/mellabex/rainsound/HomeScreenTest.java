package com.mellabex.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.mellabex.rainsound.ui.activity.HomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GaplessMediaPlayer.class)
public class HomeScreenTest {

    private static void run(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startPlaysLightRainLoopThunderVideoAndHidesBanner() throws Exception {
        HomeActivity home = Device.<HomeActivity>launch(Duration.ofSeconds(4)).get();

        assertTrue(home.isPlaying());
        assertTrue(Device.playing().contains("rain_soft"));
        assertTrue(Device.playing().toString(), Device.playing().stream().anyMatch(n -> n.startsWith("thunder")));
        run(7);
        assertEquals("rain loops without a gap", "[rain_soft]", Device.playing().toString());
        VideoView video = home.findViewById(R.id.videoView);
        assertEquals("android.resource://com.mellabex.rainsound/2131558420", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, home.findViewById(R.id.native_banner).getVisibility());
    }
}
