/*
 * Starts the home screen through Device with a Duration read from the seconds system property (5
 * when unset). It then draws the window into an ARGB bitmap, saves that as target/home.png and
 * prints the file's path and what Device.playing() reports.
 */
package com.mellabex.rainsound;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README): Robolectric is the device. Not a test: surefire runs
 * it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Device.GaplessMediaPlayer.class, Device.SeekableExtractor.class})
public class LaunchApp {

    @Test
    public void run() throws Exception {
        Activity home = Device.launch(Duration.ofSeconds(Long.getLong("seconds", 5))).get();
        View decor = home.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException on a zero width or height, so the decor
        // view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // no target directory exists there.
        File out = new File("target/home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
        System.out.println("Playing: " + Device.playing());
    }
}
