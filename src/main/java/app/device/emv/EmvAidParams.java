/*
 * Plain holder for one terminal application's settings. The fields are package-private and the
 * setters do no checking, so their formats (hex, decimal digits, length-prefixed DOLs) are the
 * caller's job.
 */
package app.device.emv;

/** One application the terminal accepts (addApp reads the fields by name). */
public class EmvAidParams {
    String appName;
    String aid;                 // 9F06, hex
    int selectFlag;             // EmvFlags.PARTIAL_MATCH or exact (0)
    byte appVersion;            // 9F09 (low byte)
    byte transAttribute;
    byte appSelIndicator;
    /**
     * The byte count of aid, which is half its hex length: a 14-digit aid gives 7; nothing here
     * keeps the two in step.
     */
    byte aidLength;
    /**
     * pinLimit and onlineMinLimit are plain ints, unlike the decimal-string limits below.
     */
    int pinLimit;
    int onlineMinLimit;
    /**
     * With exponent 2, "1000" is 10.00.
     */
    String offlineLimit;        // floor limit, decimal digits in minor units
    String appLimit;
    String threshold;
    String floatLimit;
    /**
     * Length-prefixed means a leading byte gives the count of the bytes after it: "039F3704" is 3
     * bytes, tag 9F37 with length 4.
     */
    String ddol;                // default DDOL, length-prefixed hex
    String tdol;                // default TDOL, length-prefixed hex
    String responseParams;

    public void setAppName(String appName) {
        this.appName = appName;
    }
    public void setAid(String aid) {
        this.aid = aid;
    }
    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
    }
    public void setAppVersion(byte appVersion) {
        this.appVersion = appVersion;
    }
    public void setTransAttribute(byte transAttribute) {
        this.transAttribute = transAttribute;
    }
    public void setAppSelIndicator(byte appSelIndicator) {
        this.appSelIndicator = appSelIndicator;
    }
    public void setAidLength(byte aidLength) {
        this.aidLength = aidLength;
    }
    public void setPinLimit(int pinLimit) {
        this.pinLimit = pinLimit;
    }
    public void setOnlineMinLimit(int onlineMinLimit) {
        this.onlineMinLimit = onlineMinLimit;
    }
    public void setOfflineLimit(String offlineLimit) {
        this.offlineLimit = offlineLimit;
    }
    public void setAppLimit(String appLimit) {
        this.appLimit = appLimit;
    }
    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }
    public void setFloatLimit(String floatLimit) {
        this.floatLimit = floatLimit;
    }
    public void setDdol(String ddol) {
        this.ddol = ddol;
    }
    public void setTdol(String tdol) {
        this.tdol = tdol;
    }
    public void setResponseParams(String responseParams) {
        this.responseParams = responseParams;
    }
}
