/*
 * Base for PosDevice tests. Before each test it builds a new SimTerminal on the Robolectric
 * application and takes PosDevice for it, and after each test it calls releaseInstance, so every
 * getInstance is paired with a release.
 */
package com.fmlottery.app.device;

import app.device.PosDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.SimTerminal;

/** A test of PosDevice on a fresh stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalCase {
    protected SimTerminal terminal;
    protected PosDevice pos;

    @Before
    public void setUp() {
        terminal = new SimTerminal(RuntimeEnvironment.getApplication());
        pos = PosDevice.getInstance(terminal);
    }

    @After
    public void tearDown() {
        pos.releaseInstance();
    }
}
