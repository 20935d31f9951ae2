/*
 * Picks one range literal at random from the options' values text and returns it exactly as
 * written, including its open or closed brackets. The word null is returned as a null cell. Lombok
 * generates the constructor that takes the options.
 */
package com.altenex.flowix.server.datagen;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RangeValuesExtractor implements TokenGenerator<String> {

    private static final int NULL_RATE_DIVISOR = 4;

    private final DataGenOptions options;

    @Override
    public String getToken() {
        // The one-in-four null chance only applies when no values are listed.
        if (options.values().isEmpty() && options.allowNulls()) {
            if ((new Random().nextInt(NULL_RATE_DIVISOR) == 0)) return null;
        }

        // A range is an opening [ or (, then text with no brackets, parentheses or quotes, a
        // comma, more such text, and a closing ] or ). For example, "[1,5) (2,8] null" yields
        // three candidates.
        Pattern pattern = Pattern.compile("[\\[(][^\\[\\]()\"]*,[^\\[\\]()\"]*[])]|\\bnull\\b");
        Matcher matcher = pattern.matcher(options.values());

        ArrayList<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group());
        }

        if (values.isEmpty()) return "[,]"; //unbounded range

        String value = values.get(new Random().nextInt(0, values.size()));
        return "null".equals(value) ? null : value;
    }
}
