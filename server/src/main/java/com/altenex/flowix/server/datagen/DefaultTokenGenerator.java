/*
 * Fallback generator for any type code without a dedicated generator. It returns a randomly picked
 * listed value when the options contain usable quoted values or null words. Otherwise it returns
 * null or an empty string, depending on the null decision.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DefaultTokenGenerator extends BaseTokenGenerator<String> {

    public DefaultTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
    }

    @Override
    String convert(String value) throws NumberFormatException {
        return "";
    }

    @Override
    public String getToken() {
        // With no usable listed value, the cell is null if shouldGenerateNull says so and an empty
        // string otherwise.
        return fromValues().orElseGet(() -> new SelectedValue<>(shouldGenerateNull() ? null : "")).value();
    }

    @Override
    protected Optional<SelectedValue<String>> fromValues() {
        if (options.values().isEmpty()) return Optional.empty();

        // Matches either a non-empty double-quoted string or the standalone word null. For
        // example, the values text "a", "b", null yields three candidates.
        Pattern pattern = Pattern.compile("\"[^\"]+\"|\\bnull\\b");
        Matcher matcher = pattern.matcher(options.values());

        ArrayList<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group());
        }

        // Text with no quoted value or null word, such as a bare unquoted word, counts as no
        // listed values.
        if (values.isEmpty()) return Optional.empty();

        String value = values.get(new Random().nextInt(0, values.size()));
        if (isNullLiteral(value)) return Optional.of(new SelectedValue<>(null));

        // Strips the surrounding quotes, so "a" becomes a.
        return Optional.of(new SelectedValue<>(value.substring(1, value.length() - 1)));
    }
}
