/*
 * Produces random INT2, INT4 and INT8 values, including elements of their arrays and INT4RANGE or
 * INT8RANGE bounds. Listed values win when present. Otherwise a value is drawn between the
 * configured or type-default bounds and rounded toward zero to a multiple of a step taken from the
 * format option.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;
import com.altenex.flowix.server.postgresql.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class NumberTokenGenerator extends BaseTokenGenerator<Long> {

    private static final Logger LOGGER = Logger.getLogger(NumberTokenGenerator.class.getName());

    public NumberTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        Utils.errorOnUnsupportedOid(oid, Oid.INT2, Oid.INT4, Oid.INT8,
                Oid.INT2_ARRAY, Oid.INT4_ARRAY, Oid.INT8_ARRAY, Oid.INT4RANGE, Oid.INT8RANGE);
    }

    @Override
    public Long getToken() {
        return fromValues().orElseGet(() -> {
            if (shouldGenerateNull()) return new SelectedValue<>(null);
            final Oid oid = baseOid();
            // Missing bounds fall back to the limits of the base type that baseOid returns, so a
            // range code uses INT4 or INT8 limits.
            long min = !options.min().isEmpty() ? Long.parseLong(options.min()) :
                    oid == Oid.INT2 ? Short.MIN_VALUE :
                            oid == Oid.INT4 ? Integer.MIN_VALUE :
                                    oid == Oid.INT8 ? Long.MIN_VALUE : 0;
            long max = !options.max().isEmpty() ? Long.parseLong(options.max()) :
                    oid == Oid.INT2 ? Short.MAX_VALUE :
                            oid == Oid.INT4 ? Integer.MAX_VALUE :
                                    oid == Oid.INT8 ? Long.MAX_VALUE : 0;
            if (max == min) return new SelectedValue<>(max);

            // Only an all-digit format is a step. A zero step or a step above max resets to 1.
            int step = options.format().matches("\\d+") ? Integer.parseInt(options.format()) : 1;
            if(step == 0 || step > max) step = 1;

            // The draw includes min and excludes max, and integer division truncates toward zero.
            // For example, min 0, max 100 and step 5: a draw of 37 gives div 7 and the value 35.
            long div = random.nextLong(min, max) / step;

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("min: %s, max: %d, step: %d, div: %s", min, max, step, div));
            }
            // A quotient of 0, for example a draw of 3 with step 5, returns the step itself, so
            // this path never yields 0.
            return new SelectedValue<>(div == 0 ? step : div * step);
        }).value();
    }

    @Override
    Long convert(String value) throws NumberFormatException {
        return Long.parseLong(value);
    }

    @Override
    protected Oid baseOid() {
        // Array and range codes share their element type's bounds; INT2 has no range form here.
        return switch (oid) {
            case INT2, INT2_ARRAY -> Oid.INT2;
            case INT4, INT4_ARRAY, INT4RANGE -> Oid.INT4;
            case INT8, INT8_ARRAY, INT8RANGE -> Oid.INT8;
            default -> throw Utils.errorForUnsupportedOid(oid).get();
        };
    }
}
