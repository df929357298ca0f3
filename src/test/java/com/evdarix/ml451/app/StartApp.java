/*
 * Runs the app on a local platform server and billing service until the issue and subscription
 * prices and at least one cover show, then saves a screenshot and the visible text under
 * target/start and prints them. It is run as a JUnit test so that Robolectric hosts the activity;
 * native graphics mode makes drawing produce real pixels.
 */
package com.evdarix.ml451.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start example (not a test): runs the app against the platform and billing stand-ins until
 * the dashboard shows the catalog, then writes target/start/screenshot.png and
 * target/start/screen.txt. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        try {
            app.start();
            app.waitFor("the prices of the issues and of the subscription", () -> app.text().contains("No. 104 none €") && app.text().contains("one month €"));
            // At least one cover, not all, is enough for the picture.
            app.waitFor("the covers", () -> app.coversShown() > 0);
            // Lets a further second of looper time run before drawing.
            app.advance(1000);
            File out = new File("target/start");
            out.mkdirs();
            View window = app.activity.getWindow().getDecorView();
            // Sized from the decor view, so the picture covers the whole window.
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            try (FileOutputStream png = new FileOutputStream(new File(out, "screenshot.png"))) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            Files.write(new File(out, "screen.txt").toPath(), app.text().getBytes(StandardCharsets.UTF_8));
            System.out.println("Platform stand-in at " + app.server.getBaseURL() + "\n--- on screen ---\n" + app.text()
                    + "--- screenshot: " + new File(out, "screenshot.png").getAbsolutePath());
        } finally {
            // Stops the server and billing even when a wait fails.
            app.stop();
        }
    }
}
