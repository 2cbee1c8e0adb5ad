/*
 * Fields without a default (merchant name, category code, merchant id, terminal id, IFD serial)
 * stay null until CardEvent's setters fill them; the defaulted ones can be overridden the same
 * way.
 */
package app.device.emv;

/**
 * Terminal data the kernel keeps for a transaction (kernelInit reads these fields by name). Hex
 * strings, as the EMV tags hold them. The no-argument form gives an attended terminal with online
 * capability in the United States.
 */
public class KernelParams {
    String merchantName;            // 9F4E
    String merchantCategoryCode;    // 9F15
    String merchantId;              // 9F16
    String terminalId;              // 9F1C
    byte terminalType = 0x22;       // 9F35
    String terminalCapabilities = "E0F8C8";     // 9F33
    String additionalCapabilities = "F000F0A001"; // 9F40
    String countryCode = "0840";    // 9F1A
    String ifdSerial;               // 9F1E

    public KernelParams() {
    }
}
