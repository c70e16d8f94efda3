/*
 * Surrounding spaces are trimmed before parsing, so " 12.5 " yields 12.5. Text that is not numeric
 * makes the BigDecimal constructor throw NumberFormatException.
 */
package kd.tmc.fca.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 文本转金额。
 */
public class String2DecUtil {

    private String2DecUtil() {
    }

    /** 空白文本为0，其余按数字解析。 */
    public static BigDecimal string2Dec(String text) {
        return StringUtils.isBlank(text) ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }
}
