/*
 * Maps each down-allocation way to the string held in a strategy's downway field, for example fpm.
 */
package kd.tmc.fca.common.enums;

/**
 * 下拨方式：下拨额度、保底余额、资金计划驱动下拨。
 */
public enum FcaDownWayEnum {
    ISDOWNQUOTA("downquota"), ISPOLISH("polish"), ISFPM("fpm");

    private final String value;

    FcaDownWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
