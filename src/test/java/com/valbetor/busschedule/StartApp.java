/*
 * Single test, run on request, that brings the app up against local stubserver servers and saves a
 * picture of its window. The servers start on free ports, their addresses go into the preferences,
 * MainActivityTest.start launches the activity, and after extra looper rounds the decor view is
 * drawn into a bitmap and written as PNG. The finally block stops all three servers even when
 * launching or drawing fails.
 */
package com.valbetor.busschedule;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ProbeListener;
import stubserver.UpdateServer;
import stubserver.WeatherServer;

/**
 * The start command (README): starts the stand-in servers from stubs/ on loopback, points the app's
 * settings at them, launches MainActivity from the launcher intent and writes a PNG of its window
 * to the path in -Dshot (default target/app.png). Run only on request: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        UpdateServer updates = new UpdateServer(new File("target/stub-data"));
        updates.start(0);
        ProbeListener probe = new ProbeListener();
        probe.start(0);
        WeatherServer weather = new WeatherServer();
        weather.start(0);
        // Written before start(), which only fills keys that are missing, so the app picks up
        // these server addresses.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BaseUrl", updates.getBaseUrl())
                .putString("ProbeHost", probe.getHost()).putInt("ProbePort", probe.getPort())
                .putString("WeatherUrl", weather.baseUrl()).putString("WeatherKey", "local")
                .putInt("WeatherCityId", 524901).putLong("FlightId", 1).commit();
        try {
            MainActivity activity = MainActivityTest.start();
            // Fifty rounds of idling with 20 ms sleeps, about one second, let work posted late by
            // background threads reach the views before drawing.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            // The NATIVE graphics mode on the class makes draw produce real pixels; the bitmap is
            // sized to the laid-out decor view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The shot system property chooses the file; a relative path resolves against the
            // working directory.
            File shot = new File(System.getProperty("shot", "target/app.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot);
        } finally {
            updates.stop();
            probe.stop();
            weather.stop();
        }
    }
}
