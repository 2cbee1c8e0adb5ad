/*
 * Runs the app by scripted steps instead of assertions: Host starts the stub server and the
 * launcher activity, then plays the steps file named by the steps system property, defaulting to
 * examples/start.steps.
 */
package com.fmlottery.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stub server and the app from its launcher activity, then the steps of
 * the file given as -Dsteps (see Host for the steps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        try {
            host.launch();
            host.run(new File(System.getProperty("steps", "examples/start.steps")));
        } finally {
            // Stopping in finally shuts the server and app down even when a step throws.
            host.stop();
        }
    }
}
