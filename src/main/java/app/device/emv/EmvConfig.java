/*
 * Starts with currency 0840 and exponent 2, so an amount of 1250 means 12.50; every other field is
 * zero, false or null until CardEvent's setters fill it.
 */
package app.device.emv;

/**
 * Transaction data for the kernel (kernelInit reads these fields by name). Hex strings as the EMV
 * tags hold them; amounts in minor units.
 */
public class EmvConfig {
    byte transactionType;           // 9C
    boolean forceOnline;
    byte posEntryMode;              // 9F39
    String currencyCode = "0840";   // 5F2A
    byte currencyExponent = 2;      // 5F36
    long amount;                    // 9F02
    long otherAmount;               // 9F03
    String transDate;               // 9A, YYMMDD
    String transTime;               // 9F21, HHMMSS

    public EmvConfig() {
    }
}
