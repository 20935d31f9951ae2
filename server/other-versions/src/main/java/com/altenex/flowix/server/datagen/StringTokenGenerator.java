/*
 * Produces one string per call for a PostgreSQL text or character column from DataGenOptions. A
 * fixed value from the base class wins first, then a random null, then either a Faker provider
 * named by the theme option or random text between the min and max lengths. Fixed-length character
 * types are padded with trailing spaces up to the declared length.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;
import com.altenex.flowix.server.postgresql.Utils;

import java.lang.reflect.InvocationTargetException;

import net.datafaker.Faker;

public final class StringTokenGenerator extends BaseTokenGenerator<String> {

    private final Faker faker = new Faker();

    /**
     * Declared column length, used only for padding. The two-argument constructor sets it to -1,
     * which adds no padding.
     */
    private final int length;

    public StringTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        this.length = -1;
        Utils.errorOnUnsupportedOid(oid, Oid.TEXT, Oid.BPCHAR, Oid.TEXT_ARRAY, Oid.BPCHAR_ARRAY);
    }


    public StringTokenGenerator(Oid oid, DataGenOptions options, int length) {
        super(oid, options);
        this.length = length;
        Utils.errorOnUnsupportedOid(oid, Oid.BPCHAR, Oid.VARCHAR, Oid.CHAR,
                Oid.BPCHAR_ARRAY, Oid.VARCHAR_ARRAY, Oid.CHAR_ARRAY);
    }

    @Override
    public String getToken() {
        return fromValues().orElseGet(() -> {
            if (shouldGenerateNull()) {
                return new SelectedValue<>(null);
            }
            if (!options.theme().isEmpty()) {
                // theme is "<faker provider>.<provider method>", resolved via reflection
                String[] categories = options.theme().split("\\.");
                String root = categories[0];
                String sub = categories[1];
                try {
                    Object subObject = Faker.class.getMethod(root).invoke(faker);
                    Object result = subObject.getClass().getMethod(sub).invoke(subObject);
                    return new SelectedValue<>((String) result);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // An empty min means 0 and an empty max means the same as min, so with neither set
                // the bounds are 0 and 0. Non-numeric text throws NumberFormatException.
                int min = options.min().isEmpty() ? 0 : Integer.parseInt(options.min());
                int max = options.max().isEmpty() ? min : Integer.parseInt(options.max());
                String generated = faker.text().text(min, max);
                // Only BPCHAR, CHAR and their arrays go on to padding; TEXT and VARCHAR values are
                // returned as generated.
                if (oid != Oid.BPCHAR && oid != Oid.BPCHAR_ARRAY
                        && oid != Oid.CHAR && oid != Oid.CHAR_ARRAY) {
                    return new SelectedValue<>(generated);
                }
                // fixed-length char types are padded with spaces
                int additionalSpaces = length < 2 ? 0 : Math.max(0, length - generated.length());
                return new SelectedValue<>(generated + " ".repeat(additionalSpaces));
            }
        }).value();
    }

    @Override
    String convert(String value) {
        return value;
    }
}
