/*
 * Tells whether a country record is China by its number field. A null record gives false rather
 * than failing.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区判断。
 */
public class CountryHelper {

    private static final String CHINA_NUMBER = "CN";

    private CountryHelper() {
    }

    /** 国家地区是否为中国（编码 CN）。 */
    public static boolean isChina(DynamicObject country) {
        return country != null && CHINA_NUMBER.equals(country.getString("number"));
    }
}
