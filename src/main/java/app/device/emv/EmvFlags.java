/*
 * Codes are grouped by range: CVM requests 0x01 to 0x04, reselection 0x10 to 0x12, host outcomes
 * 0x20 to 0x22, the offline TC 0x40, and fatal statuses from -1 down to -5. A status's sign and
 * range tell which handling it needs.
 */
package app.device.emv;

/**
 * Status values the EMV kernel writes to EMVHandler.status, and the other codes the kernel and
 * EMVHandler exchange. Zero is success, a negative status ends the transaction, a positive one asks
 * EMVHandler for something (a PIN, another application). The native kernel reads these fields by
 * name, so they are its only copy.
 */
public final class EmvFlags {
    /**
     * Never instantiated; only the static constants are used.
     */
    private EmvFlags() {
    }

    public static final int STATUS_OK = 0;

    // Cardholder verification the kernel asks for; the values are the EMV CVM method codes.
    public static final int CVM_OFFLINE_PLAIN_PIN = 0x01;
    public static final int CVM_ONLINE_PIN = 0x02;
    public static final int CVM_OFFLINE_ENCRYPTED_PIN = 0x04;

    // Application selection: drop the application and select again.
    public static final int NEED_RESELECT = 0x10;   // final SELECT refused (application blocked)
    public static final int GPO_RESELECT = 0x11;    // GET PROCESSING OPTIONS: conditions of use not satisfied (6985)
    public static final int GPO_REJECTED = 0x12;    // GET PROCESSING OPTIONS: function not supported or blocked

    // Fatal statuses.
    public static final int COMM_ERROR = -1;
    public static final int TERMINATED = -2;
    public static final int SIGNATURE_CHECK_FAILED = -3;
    public static final int DECLINED = -4;
    public static final int NOT_ACCEPTED = -5;

    /** actionAnalyse's result when the card answered the first GENERATE AC with a TC (9F27 = 40). */
    public static final int OFFLINE_APPROVED = 0x40;

    /** What the host said, as EmvResult.getResultType and the onlineDataProcess status. */
    public static final int ONLINE_APPROVED = 0x20;
    public static final int ONLINE_DECLINED = 0x21;
    public static final int ONLINE_FAILED = 0x22;

    /** EmvAidParams select flag: a card AID that starts with the terminal AID matches too. */
    public static final int PARTIAL_MATCH = 1;
}
