/*
 * The constants carry no data; a listener tells phases apart only by which constant it receives.
 */
package app.types;

/** The transaction phase a DeviceListener.onErrorEvent reports an error in. */
public enum PhaseEvent {
    CONNECT, CARD_READ, PIN_ENTRY, ONLINE, PRINT
}
