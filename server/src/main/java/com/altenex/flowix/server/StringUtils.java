/*
 * Small helpers for cropping strings with an ellipsis and testing whether a byte or char matches
 * any char in a list.
 */
package com.altenex.flowix.server;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Example: crop("abcdef", 3) returns "abc..."; a value no longer than length is returned
     * unchanged.
     */
    public static String crop(String value, int length) {
        var croppedValue = value.substring(0, Math.min(value.length(), length));
        var suffix = value.length() > length ? "..." : "";
        return croppedValue + suffix;
    }

    public static boolean byteEquals(byte val, char... chars) {
        for (var c : chars) {
            // The cast keeps only the low 8 bits of each char.
            if ((byte) c == val) return true;
        }
        return false;
    }

    public static boolean charEquals(char val, char... chars) {
        for (var c : chars) {
            if (c == val) return true;
        }
        return false;
    }

}
