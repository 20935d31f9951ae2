/*
 * Turns a generator of comparable values into a range literal. It draws two values, orders them,
 * and prints them as an inclusive "[low,high]" string. When either draw is null, the range is
 * null.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;
import com.altenex.flowix.server.postgresql.Utils;

public final class RangeDecorator<T extends Comparable<T>> extends TokenGenDecorator<T> {

    public RangeDecorator(TokenGenerator<T> wrapped) {
        super(wrapped);
        // The cast assumes a BaseTokenGenerator; any other wrapped type throws ClassCastException,
        // and a code outside the listed range types is rejected.
        Utils.errorOnUnsupportedOid(((BaseTokenGenerator<?>) wrapped).oid,
                Oid.INT4RANGE, Oid.INT8RANGE, Oid.NUMRANGE,
                Oid.TSRANGE, Oid.TSTZRANGE, Oid.DATERANGE);
    }

    @Override
    public String getToken() {
        T first = wrapped.getToken();
        T second = wrapped.getToken();
        if (first == null || second == null) return null;

        T min;
        T max;

        // Ordering by compareTo guarantees low ≤ high; for example, draws 42 and 7 print as
        // [7,42].
        if (first.compareTo(second) > 0) {
            min = second;
            max = first;
        } else {
            min = first;
            max = second;
        }

        return String.format("[%s,%s]", min, max);
    }

    @Override
    public String getTokenAsString() {
        return getToken();
    }
}
