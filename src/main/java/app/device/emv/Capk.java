/*
 * Holds one CA public key as hex text. The index and rid identify it and are fixed, and setModulus
 * is the only mutator. It replaces the modulus on the same object, so anything already holding
 * this Capk sees the new value.
 */
package app.device.emv;

/** A certification authority public key (hex fields) for offline data authentication. */
public class Capk {
    private final byte index;
    private final String rid;
    private final String exponent;
    private final String checkValue;
    private String modulus;

    public Capk(byte index, String rid, String modulus, String exponent, String checkValue) {
        this.index = index;
        this.rid = rid;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checkValue = checkValue;
    }

    public byte getIndex() {
        return index;
    }
    public String getRid() {
        return rid;
    }
    public String getExponent() {
        return exponent;
    }
    public String getCheckValue() {
        return checkValue;
    }
    public String getModulus() {
        return modulus;
    }
    public void setModulus(String modulus) {
        this.modulus = modulus;
    }
}
