package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;
import com.altenex.flowix.server.postgresql.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import net.datafaker.Faker;

/**
 * Produces random text for character types, including elements of their arrays. Listed values win
 * when present. Otherwise a non-empty theme is resolved by reflection against a Datafaker Faker,
 * or plain text is generated within a min–max length range. Fixed-length CHAR and BPCHAR text is
 * space-padded to the field length.
 */
public final class StringTokenGenerator extends BaseTokenGenerator<String> {

    private final Faker faker = new Faker();
    private final int length;
    private final boolean trimTheme;

    public StringTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        // The TEXT constructor sets length to -1 and trimTheme to false, so the negative length
        // never reaches substring.
        length = -1;
        trimTheme = false;
        Utils.errorOnUnsupportedOid(oid, Oid.TEXT, Oid.BPCHAR,
                Oid.TEXT_ARRAY, Oid.BPCHAR_ARRAY);
    }

    public StringTokenGenerator(Oid oid, DataGenOptions options, boolean trimTheme, final int length) {
        super(oid, options);
        this.length = length;
        this.trimTheme = trimTheme;
        Utils.errorOnUnsupportedOid(oid, Oid.BPCHAR, Oid.VARCHAR, Oid.CHAR,
                Oid.BPCHAR_ARRAY, Oid.VARCHAR_ARRAY, Oid.CHAR_ARRAY);
    }

    @Override
    public String getToken() {
        return fromValues().orElseGet(() -> {
            if (shouldGenerateNull()) return new SelectedValue<>(null);
            if (!options.theme().isEmpty()) {
                try {
                    String text = String.valueOf(generateThematicValue(options.theme()));
                    // With trimming on, themed text is cut to the field length; for example,
                    // length 5 turns Jonathan into Jonat.
                    int len = Math.min(text.length(), length);
                    return new SelectedValue<>(trimTheme ?
                            text.substring(0, len) : text);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    // Reflection failures, such as a theme naming a method Faker lacks, surface as
                    // unchecked RuntimeExceptions.
                    throw new RuntimeException(e);
                }
            } else {
                int min = options.min().isEmpty() ? 0 : Integer.parseInt(options.min());
                int max = options.max().isEmpty() ? min : Integer.parseInt(options.max());
                // A missing min defaults to 0 and a missing max to the min; they are passed to
                // Datafaker as the text length range.
                final String generated = faker.text().text(min, max);
                if (oid == Oid.BPCHAR || oid == Oid.BPCHAR_ARRAY || oid == Oid.CHAR || oid == Oid.CHAR_ARRAY) {
                    // Pads to the field length; for example, length 10 and generated "abc" add 7
                    // spaces. Lengths below 2, including -1 from the TEXT constructor, add no
                    // padding.
                    int spaceNumber = length < 2 ? 0 : Math.max(0, length - generated.length());
                    return new SelectedValue<>(generated + " ".repeat(spaceNumber));
                }
                return new SelectedValue<>(generated);
            }
        }).value();
    }

    private Object generateThematicValue(String theme) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // A theme splits at the first dot only. "name.firstName" calls faker.name().firstName();
        // in "a.b.c" the second part "b.c" is looked up as one method name, which throws
        // NoSuchMethodException.
        String[] categories = theme.split("\\.", 2);

        Object rootObject = Faker.class.getMethod(categories[0]).invoke(faker);

        if (categories.length == 2) {
            return rootObject.getClass().getMethod(categories[1]).invoke(rootObject);
        } else {
            // A theme without a dot calls the alphabetically first public, non-static,
            // non-synthetic, parameterless, non-void method declared on the provider's class, so
            // the choice is repeatable.
            Method generatorMethod = Arrays.stream(rootObject.getClass().getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()))
                    .filter(method -> !Modifier.isStatic(method.getModifiers()))
                    .filter(method -> !method.isSynthetic())
                    .filter(method -> method.getParameterCount() == 0)
                    .filter(method -> method.getReturnType() != void.class)
                    .min(Comparator.comparing(Method::getName))
                    .orElseThrow(() -> new NoSuchMethodException("Category has no parameterless generator: " + theme));
            return generatorMethod.invoke(rootObject);
        }
    }

    @Override
    String convert(String value) {
        return value;
    }
}
