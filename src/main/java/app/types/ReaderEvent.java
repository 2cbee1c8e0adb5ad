/*
 * The constants carry no data; a listener tells events apart only by which constant it receives.
 */
package app.types;

/** What the card reader reports to DeviceListener.onApduResponse. */
public enum ReaderEvent {
    CARD_INSERTED, CARD_REMOVED, CARD_SWIPED, CARD_TAPPED, APDU_RESPONSE
}
