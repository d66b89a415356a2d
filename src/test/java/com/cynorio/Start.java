package com.cynorio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The README's start command: starts the stand-in servers and the app, launches the launcher
 * activity through the manifest's intent, lets it run, prints what is on screen and saves a
 * screenshot to target/screen.png. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        Drive.servers();
        Drive.launch();
        Drive.run(Long.getLong("start.seconds", 5) * 1000);
        Drive.follow();
        System.out.println("=== on screen ===\n" + Drive.screen());
        File file = new File("target/screen.png");
        Drive.screenshot(file);
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
