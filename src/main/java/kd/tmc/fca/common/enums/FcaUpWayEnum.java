/*
 * Up-collection way codes. Their values upquota, scale and safety are what a strategy's upway
 * field holds.
 */
package kd.tmc.fca.common.enums;

/**
 * 上收方式：上收额度、按比例、保底额度。
 */
public enum FcaUpWayEnum {
    ISUPQUOTA("upquota"), ISSCALE("scale"), ISSAFETY("safety");

    private final String value;

    FcaUpWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
