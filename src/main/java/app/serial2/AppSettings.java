/*
 * Empty holder with only a no-argument constructor; it keeps no settings itself.
 */
package app.serial2;

/**
 * SerialApplication's settings holder. The serial port settings themselves (device path and baud
 * rate) are read from the "android_serialport_api.sample_preferences" preferences.
 */
public class AppSettings {
    public AppSettings() {
    }
}
