/*
 * The loop has no exit, so run only ends when the process is stopped and the app keeps serving
 * controllers meanwhile. Time on the main looper is advanced in small steps kept close to the wall
 * clock, so posted and delayed work runs at its real pace. Each screenshot replaces the previous
 * one on disk in a single step.
 */
package com.elsania.visualchart;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elsania.visualchart.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start (not a test: its name keeps it out of the test run). Robolectric is the app's host here:
 * this starts the app from the manifest, its Application then MainActivity, and keeps the main looper
 * turning in real time until it is stopped, writing the pad-sized screen to target/screen.png about once a second.
 * With -Dwifi=true it presses the app's mode button, so that a controller can connect to the Wi-Fi port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // connectMode 0 is the Wi-Fi mode, so the button is pressed only when another mode is
        // active.
        if (Boolean.getBoolean("wifi") && activity.connectMode != 0) {
            activity.findViewById(R.id.bt_change_connect).performClick();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        File screen = new File("target/screen.png");
        long nextShot = 0;
        while (true) {
            // idleFor moves the looper clock forward 20 ms and runs the tasks that fall due. The
            // 20 ms sleep below keeps that clock near real time, so traffic from a real controller
            // is handled promptly.
            looper.idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() >= nextShot) {
                writeScreen(activity.getWindow().getDecorView(), screen);
                // Shots are timed by the wall clock, so a slow frame delays the next shot instead
                // of piling shots up.
                nextShot = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(20);
        }
    }

    private static void writeScreen(View decor, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size, which follows the w1080dp-h1920dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Writing a temporary file and then renaming it means that a reader of screen.png does not
        // see a half-written image.
        temp.renameTo(file);
    }
}
