package com.altenex.flowix.server.datagen;

/**
 * Represents a decorator for generating array-like string tokens based on Comparable values.
 * These are used for some data types in hyper/pgsql. Example: "{1000}".
 *
 * @param <T> Comparable type returned by the decorated TokenGenerator.
 */
public final class ArrayDecorator<T extends Comparable<T>> extends TokenGenDecorator<T> {

    public ArrayDecorator(TokenGenerator<T> wrapped) {
        super(wrapped);
    }

    @Override
    public String getToken() {
        T token = wrapped.getToken();
        // A null token stays null rather than becoming "{null}"; 1000 becomes "{1000}".
        return token == null ? null : "{%s}".formatted(token);
    }

    @Override
    public String getTokenAsString() {
        // The token is already a String, so no further formatting is needed.
        return getToken();
    }
}
