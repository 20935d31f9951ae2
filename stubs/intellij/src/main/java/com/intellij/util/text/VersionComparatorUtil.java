// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compares versions part by part: "2024.10" is above "2024.9"; numbers numerically, words as text, a missing part as 0. */
public final class VersionComparatorUtil {
    private static final Pattern PART = Pattern.compile("\\d+|[a-zA-Z]+");

    private VersionComparatorUtil() {
    }

    public static int compare(String v1, String v2) {
        List<String> a = parts(v1);
        List<String> b = parts(v2);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            String x = i < a.size() ? a.get(i) : "0";
            String y = i < b.size() ? b.get(i) : "0";
            boolean xNumber = Character.isDigit(x.charAt(0));
            boolean yNumber = Character.isDigit(y.charAt(0));
            int result;
            if (xNumber && yNumber) {
                result = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else if (xNumber != yNumber) {
                result = xNumber ? 1 : -1;
            } else {
                result = x.compareToIgnoreCase(y);
            }
            if (result != 0) {
                return Integer.signum(result);
            }
        }
        return 0;
    }

    private static List<String> parts(String version) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = PART.matcher(version == null ? "" : version);
        while (matcher.find()) {
            parts.add(matcher.group());
        }
        return parts;
    }
}
