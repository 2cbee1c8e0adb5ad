/*
 * Collects the inputs of one EMV transaction before it starts. The setters write straight into the
 * KernelParams and EmvConfig this object owns. The getters hand out those same objects and lists,
 * not copies, so a change made through a getter changes this event. CAPKs and revocations have no
 * adder, so callers fill them through getCapks and getRevocs.
 */
package app.device.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything one EMV transaction needs: terminal data, transaction data, the terminal's AIDs and
 * the CAPKs and revocation entries offered to the kernel.
 */
public class CardEvent {
    /**
     * These are created once with each event and never replaced, so references taken from the
     * getters stay valid.
     */
    private final KernelParams kernelParams = new KernelParams();
    private final EmvConfig config = new EmvConfig();
    private final List<EmvAidParams> aidParams = new ArrayList<EmvAidParams>();
    private final List<Capk> capks = new ArrayList<Capk>();
    private final List<Revocation> revocs = new ArrayList<Revocation>();
    /** The card slot the kernel's commands go to; 0 is the contact reader. */
    private int selectMode = 0;
    /** Stop once the card data is read, before verification and the cryptogram. */
    private boolean skipTransaction = false;

    public void setTransactionType(byte type) {
        config.transactionType = type;
    }
    public void setForceOnline(boolean forceOnline) {
        config.forceOnline = forceOnline;
    }
    public void setPosEntryMode(byte mode) {
        config.posEntryMode = mode;
    }
    public void setCurrencyCode(String code) {
        config.currencyCode = code;
    }
    public void setCurrencyExponent(byte exponent) {
        config.currencyExponent = exponent;
    }
    /**
     * Minor units, scaled by the currency exponent: 1250 with exponent 2 is 12.50.
     */
    public void setAmount(long amount) {
        config.amount = amount;
    }
    public void setOtherAmount(long amount) {
        config.otherAmount = amount;
    }
    /**
     * Six digits with no separators, two-digit year first; setTransTime likewise takes hours,
     * minutes and seconds.
     */
    public void setTransDate(String yymmdd) {
        config.transDate = yymmdd;
    }
    public void setTransTime(String hhmmss) {
        config.transTime = hhmmss;
    }
    public void setMerchantName(String hex) {
        kernelParams.merchantName = hex;
    }
    public void setMerchantCategoryCode(String code) {
        kernelParams.merchantCategoryCode = code;
    }
    public void setMerchantId(String hex) {
        kernelParams.merchantId = hex;
    }
    public void setTerminalId(String hex) {
        kernelParams.terminalId = hex;
    }
    public void setTerminalType(byte type) {
        kernelParams.terminalType = type;
    }
    public void setTerminalCapabilities(String hex) {
        kernelParams.terminalCapabilities = hex;
    }
    public void setAdditionalCapabilities(String hex) {
        kernelParams.additionalCapabilities = hex;
    }
    public void setCountryCode(String code) {
        kernelParams.countryCode = code;
    }
    public void setIfdSerial(String hex) {
        kernelParams.ifdSerial = hex;
    }
    /**
     * AIDs are kept in the order they are added, duplicates included.
     */
    public void addAid(EmvAidParams aid) {
        aidParams.add(aid);
    }
    public void setSkipTransaction(boolean skipTransaction) {
        this.skipTransaction = skipTransaction;
    }

    public KernelParams getKernelParams() {
        return kernelParams;
    }
    public EmvConfig getConfig() {
        return config;
    }
    public List<EmvAidParams> getAidParams() {
        return aidParams;
    }
    public List<Capk> getCapks() {
        return capks;
    }
    public List<Revocation> getRevocs() {
        return revocs;
    }
    public int getSelectMode() {
        return selectMode;
    }
    public boolean isSkipTransaction() {
        return skipTransaction;
    }
}
