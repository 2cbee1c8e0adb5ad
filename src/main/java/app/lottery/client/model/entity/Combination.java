/*
 * Holds one play type as the server lists it, with the enabled flag kept as an int; only 1 counts
 * as enabled, and 0 or any other value means off.
 */
package app.lottery.client.model.entity;

/**
 * A play type the company sells: code (QN, PL...), short label, name and whether it is enabled.
 */
public class Combination {
    public String code;
    public String label;
    public String name;
    public int enabled;

    public Combination(String code, String label, String name, int enabled) {
        this.code = code;
        this.label = label;
        this.name = name;
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled == 1;
    }
}
