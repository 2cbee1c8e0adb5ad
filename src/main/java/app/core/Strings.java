/*
 * Static forwarder to DeviceUtils.resourceString, so callers pass only a resource id.
 */
package app.core;

import app.util.DeviceUtils;

/**
 * Texts of the string resources, read from the current activity.
 */
public class Strings {

    public static String getStringById(int resourceId) {
        return DeviceUtils.resourceString(resourceId);
    }
}
