/* Stand-in for the host platform: the value conversions that its data objects and queries share. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts values between the host's types: numbers of any Java type, "0"/"1" booleans, dates as
 * text, and references as their ids.
 */
public final class Values {
    private Values() {
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? null : decimal.longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** Writes a date as yyyy-MM-dd at midnight, else yyyy-MM-dd HH:mm:ss. */
    public static String formatDate(Date date) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    /**
     * Equality as the host's filters see it: a reference by its id, booleans against 1/true,
     * numbers by value whatever their type, and a multi-select value when any of its ids matches.
     */
    public static boolean same(Object actual, Object expected) {
        if (actual instanceof Collection) {
            Object wanted = expected;
            return ((Collection<?>) actual).stream().anyMatch(a -> same(a, wanted));
        }
        actual = plain(actual);
        expected = plain(expected);
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return toBoolean(actual) == toBoolean(expected);
        }
        if (actual instanceof Number || expected instanceof Number) {
            BigDecimal a = number(actual);
            BigDecimal b = number(expected);
            return a != null && b != null && a.compareTo(b) == 0;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return actual.equals(expected);
        }
        return String.valueOf(actual).equals(String.valueOf(expected));
    }

    /** Order of two values: numbers by value, dates by time, else as text; null sorts first. */
    public static int compare(Object actual, Object expected) {
        actual = plain(actual);
        expected = plain(expected);
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        if (actual instanceof Number || expected instanceof Number) {
            return number(actual).compareTo(number(expected));
        }
        if (actual instanceof Date || expected instanceof Date) {
            return toDate(actual).compareTo(toDate(expected));
        }
        return String.valueOf(actual).compareTo(String.valueOf(expected));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Character ? String.valueOf(value) : value;
    }

    private static BigDecimal number(Object value) {
        try {
            return toDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
