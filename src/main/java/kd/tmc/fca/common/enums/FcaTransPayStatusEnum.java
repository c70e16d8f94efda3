/*
 * Payment-status codes of a transfer detail, with their stored strings. isInit and isPayFail test
 * a raw value against one constant, so null or any other value gives false.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨明细付款状态：未付款、银企处理中、交易成功、交易失败。
 */
public enum FcaTransPayStatusEnum {
    INIT("init"), BEIPROC("beiproc"), PAYSUCCESS("paysuccess"), PAYFAIL("payfail");

    private final String value;

    FcaTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInit(String value) {
        return INIT.value.equals(value);
    }

    public static boolean isPayFail(String value) {
        return PAYFAIL.value.equals(value);
    }
}
