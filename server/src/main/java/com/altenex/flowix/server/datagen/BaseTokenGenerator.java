package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;

import java.util.Optional;
import java.util.Random;

import lombok.RequiredArgsConstructor;

/**
 * Base class for all data types.
 *
 * @param <T> The Comparable type of the token to be generated.
 */
@RequiredArgsConstructor
public abstract class BaseTokenGenerator<T extends Comparable<T>> implements TokenGenerator<T> {

    /**
     * The divisor used to determine the likelihood of generating null values. A higher value decreases the chance of
     * null generation (fewer nulls will be produced), while a lower value increases it (more nulls will be produced).
     */
    private static final int NULL_RATE_DIVISOR = 4;
    protected final Oid oid;
    protected final DataGenOptions options;
    protected final Random random = new Random();

    /**
     * An empty Optional means no values are listed and the caller should generate randomly.
     * SelectedValue(null) means the list picked null.
     */
    protected Optional<SelectedValue<T>> fromValues() {
        if (options.values().isEmpty()) {
            return Optional.empty();
        }
        // The split ignores quoting, so one item cannot contain a comma. Items are trimmed, so "1,
        // null" yields 1 or null.
        String[] strings = options.values().split(",");
        String value = strings[random.nextInt(0, strings.length)].trim();
        if (isNullLiteral(value)) {
            return Optional.of(new SelectedValue<>(null));
        } else {
            return Optional.of(new SelectedValue<>(convert(value)));
        }
    }

    /**
     * May throw NumberFormatException for an unparsable item, which then propagates out of
     * fromValues.
     */
    abstract T convert(String str) throws NumberFormatException;

    /**
     * Never true when values are listed. Otherwise, with allowNulls, the chance is one in four.
     */
    protected final boolean shouldGenerateNull() {
        return options.values().isEmpty() && options.allowNulls() && random.nextInt(NULL_RATE_DIVISOR) == 0;
    }

    protected static boolean isNullLiteral(String value) {
        return "null".equals(value);
    }

    protected Oid baseOid() {
        return oid;
    }

    /**
     * Wraps the value so an Optional can carry a chosen null.
     */
    protected record SelectedValue<T>(T value) {

    }
}
