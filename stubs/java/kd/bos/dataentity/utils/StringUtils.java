/* Stand-in for the host platform: string checks. */
package kd.bos.dataentity.utils;

/**
 * Blank and empty checks and null-safe equality.
 */
public class StringUtils {
    private StringUtils() {
    }

    /** Null, or text of white space only. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
