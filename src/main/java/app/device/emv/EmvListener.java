/*
 * The application implements this. Each method is a synchronous request from the running
 * transaction, and the transaction carries on with the value it returns.
 */
package app.device.emv;

import java.util.List;

/** The application's side of an EMV transaction run by EMVHandler. */
public interface EmvListener {
    /** Whether to go on with the card just read. */
    boolean confirmCard();

    /** The host's answer to the online request, or null when it could not be reached. */
    EmvResult getOnlineInfo();

    /** The PIN for a CVM_* request, with the tries left; null or under four digits bypasses it. */
    String getValue(int pinType, int tryCount);

    void onApproved();

    void onReversal();

    /** Picks one of the candidate applications (JSON strings); an index out of range declines. */
    int selectApp(List<String> apps);
}
