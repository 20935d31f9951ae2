package com.altenex.flowix.server.datagen;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

/**
 * Extracts text array values from a predefined set of DataGenOptions by parsing the options.values().
 */
@RequiredArgsConstructor
public final class ArrayValuesExtractor implements TokenGenerator<String> {

    private static final int NULL_RATE_DIVISOR = 4;
    private final DataGenOptions options;

    @Override
    public String getToken() {
        // Random nulls only happen when no values are listed, at a rate of one in
        // NULL_RATE_DIVISOR, here one in four.
        if (options.values().isEmpty() && options.allowNulls() && new Random().nextInt(NULL_RATE_DIVISOR) == 0) {
            return null;
        }

        // matches innermost {...} groups without quotes inside, or a bare null literal
        Pattern pattern = Pattern.compile("\\{[^{}\"]*}|\\bnull\\b");
        Matcher matcher = pattern.matcher(options.values());
        ArrayList<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group());
        }
        // Empty values, or values with no brace groups, give an empty array literal.
        if (values.isEmpty()) {
            return "{}";
        }
        String value = values.get(new Random().nextInt(0, values.size()));
        // For values "{{1},{2}}, null" the candidates are "{1}", "{2}" and "null"; a picked "null"
        // becomes Java null.
        return !"null".equals(value) ? value : null;
    }
}
