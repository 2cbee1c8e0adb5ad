/*
 * Gives each test its own Host, made before and stopped after every test, and a check that the
 * rendered screen contains a text, returning that screen for further checks.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test that runs the app through Host, against a fresh stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class HostCase {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** What the screen shows contains this text. */
    protected String shows(String text) {
        String screen = host.show();
        // The message carries the whole screen, so a failure shows what was there.
        assertTrue("expected \"" + text + "\" on\n" + screen, screen.contains(text));
        return screen;
    }
}
