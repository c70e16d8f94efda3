/*
 * Detail-status codes with their stored strings. isNormal and isBack compare a raw string to one
 * constant's value, so null or any unknown text gives false.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨明细状态：正常、作废、退回。
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal"), DISCARD("discard"), BACK("back");

    private final String value;

    FcaTransDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isNormal(String value) {
        return NORMAL.value.equals(value);
    }

    public static boolean isBack(String value) {
        return BACK.value.equals(value);
    }
}
