/*
 * Source-type codes of a transfer bill, each paired with the string stored in the bill's
 * sourcetype field.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨单来源：申请生成、尾差、被动付款、主动收款。
 */
public enum FcaTransSourceTypeEnum {
    GENERATE("generate"), ROUNDINGAMOUNT("roundingamount"), PAYPASSIVE("paypassive"), RECINITIATIVE("recinitiative");

    private final String value;

    FcaTransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
