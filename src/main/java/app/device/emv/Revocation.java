/*
 * The index and rid name the CAPK under which the revoked certificate was issued, and certSerial
 * is that certificate's serial number; all fields are final.
 */
package app.device.emv;

/** An issuer certificate revoked under one CAPK (hex fields). */
public class Revocation {
    private final byte index;
    private final String rid;
    private final String certSerial;

    public Revocation(byte index, String rid, String certSerial) {
        this.index = index;
        this.rid = rid;
        this.certSerial = certSerial;
    }

    public byte getIndex() {
        return index;
    }
    public String getRid() {
        return rid;
    }
    public String getCertSerial() {
        return certSerial;
    }
}
