/*
 * Four outcomes with no data attached; a listener tells them apart only by identity.
 */
package app.types;

/** The outcome DeviceListener.onReadResult reports. */
public enum ResultCode {
    SUCCESS, FAILURE, TIMEOUT, CANCELLED
}
