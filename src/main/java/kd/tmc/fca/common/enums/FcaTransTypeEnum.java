/*
 * Transfer-type codes. getValue returns the lower-case string form, such as transdown, used as the
 * type value.
 */
package kd.tmc.fca.common.enums;

/**
 * 划拨类型：上划、下拨、调拨。
 */
public enum FcaTransTypeEnum {
    TRANSUP("transup"), TRANSDOWN("transdown"), TRANSFER("transfer");

    private final String value;

    FcaTransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
