/*
 * Single payment-channel constant, paired with the string value it stands for.
 */
package kd.tmc.fca.common.enums;

/**
 * 支付渠道：银企互联。
 */
public enum FcaTransPayChanEnum {
    BEI("bei");

    private final String value;

    FcaTransPayChanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
