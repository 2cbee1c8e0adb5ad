/*
 * Starts SerialPortActivity under Robolectric, with SerialApplication taking the port path and
 * baud rate from shared preferences, and checks both outcomes. With settings pointing at a
 * temporary file, bytes written to outputStream come back through onDataReceived, and destroy
 * leaves serialPort null. Without settings the activity has no input stream and no reader thread.
 */
package com.fmlottery.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.serial2.SerialApplication;
import app.serial2.SerialPortActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** SerialPortActivity on the port SerialApplication opens from its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SerialApplication.class)
public class SerialPortActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Public and static so that Robolectric can construct it; it collects every chunk the activity
     * delivers.
     */
    public static class Probe extends SerialPortActivity {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Override
        public void onDataReceived(byte[] buffer, int size) {
            // Appends and notifies under the same monitor the test waits on, so the wait loop
            // wakes as soon as data arrives.
            synchronized (received) {
                received.write(buffer, 0, size);
                received.notifyAll();
            }
        }
    }

    @Test
    public void readsWhatThePortSends() throws Exception {
        File device = folder.newFile("ttyS1");
        // Written with commit, which stores synchronously, before create(), so the application
        // finds the settings when it opens the port.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE)
                .edit().putString("DEVICE", device.getPath()).putString("BAUDRATE", "115200").commit();
        ActivityController<Probe> controller = Robolectric.buildActivity(Probe.class).create();
        Probe activity = controller.get();

        activity.outputStream.write("AT+CSQ\r\n".getBytes(StandardCharsets.US_ASCII)); // the stand-in port loops it back
        synchronized (activity.received) {
            long until = System.currentTimeMillis() + 5000;
            // Waits up to 5 s, in 100 ms slices, for all 8 bytes. Each wait releases the lock so
            // onDataReceived can append meanwhile.
            while (activity.received.size() < 8 && System.currentTimeMillis() < until) {
                activity.received.wait(100);
            }
        }
        assertEquals("AT+CSQ\r\n", activity.received.toString("US-ASCII"));

        controller.destroy();
        assertNull(((SerialApplication) RuntimeEnvironment.getApplication()).serialPort);
    }

    @Test
    public void unsetSettingsLeaveThePortClosed() {
        // Robolectric gives each test a new application, so neither DEVICE nor BAUDRATE is set
        // here.
        Probe activity = Robolectric.buildActivity(Probe.class).create().get();
        assertNull(activity.inputStream);
        assertNull(activity.readerThread);
    }
}
