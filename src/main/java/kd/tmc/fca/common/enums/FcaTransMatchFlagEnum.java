/*
 * Holds one match flag, whose stored string marks a transaction detail as needing no match.
 */
package kd.tmc.fca.common.enums;

/**
 * 交易明细匹配标记；作废后不需匹配。
 */
public enum FcaTransMatchFlagEnum {
    NOMATCHINGREQUIRED("2");

    private final String value;

    FcaTransMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
