/*
 * Two receipt-generation ways, each paired with the lower-case string it is stored as.
 */
package kd.tmc.fca.common.enums;

/**
 * 交易明细生成回单的方式：手工、规则。
 */
public enum ReceredWayEnum {
    HAND("hand"), RULE("rule");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
