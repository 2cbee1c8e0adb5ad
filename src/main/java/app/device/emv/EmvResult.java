/*
 * Immutable holder for one host reply, read through its getters. HexUtil.stringToHex("00") gives
 * the "3030" that authCode expects, because the character '0' is byte 0x30.
 */
package app.device.emv;

/** The host's answer to an online request. */
public class EmvResult {
    private final int resultType;
    private final String authCode;
    private final String issuerAuthData;
    private final String onlineData;

    /**
     * @param resultType EmvFlags.ONLINE_APPROVED or ONLINE_DECLINED
     * @param authCode authorisation response code, tag 8A, as 4 hex digits ("3030" is "00")
     * @param issuerAuthData tag 91, 8 to 16 bytes in hex, or null
     * @param onlineData further issuer data in TLV hex (scripts 71/72), or null
     */
    public EmvResult(int resultType, String authCode, String issuerAuthData, String onlineData) {
        // No checks here: a resultType outside the two values, or data of the wrong length, passes
        // straight through to whoever reads it.
        this.resultType = resultType;
        this.authCode = authCode;
        this.issuerAuthData = issuerAuthData;
        this.onlineData = onlineData;
    }

    public int getResultType() {
        return resultType;
    }
    public String getAuthCode() {
        return authCode;
    }
    public String getIssuerAuthData() {
        return issuerAuthData;
    }
    public String getOnlineData() {
        return onlineData;
    }
}
