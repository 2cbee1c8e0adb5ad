/*
 * Immutable event object: the source is whoever raised it, type is one of the three constants, and
 * its final fields cannot change once listeners receive it.
 */
package app.device;

import java.util.EventObject;

/**
 * What a DeviceManager tells its listeners: the channel connected, disconnected, or a reply
 * (the message) arrived.
 */
public class DeviceEvent extends EventObject {
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int DATA = 3;

    public final int type;
    public final String message;

    public DeviceEvent(Object source, int type, String message) {
        super(source);
        this.type = type;
        this.message = message;
    }
}
