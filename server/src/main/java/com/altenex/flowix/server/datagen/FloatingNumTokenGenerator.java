/*
 * Produces random FLOAT4, FLOAT8 and NUMERIC values, including elements of their arrays and
 * NUMRANGE bounds. Listed values win when present. Otherwise the generator draws between min and
 * max, snaps the value down to a multiple of a step taken from the format option, and rounds it to
 * a type-specific digit count. NUMERIC columns use their scale and precision both for default
 * bounds and for rounding.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;
import com.altenex.flowix.server.postgresql.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FloatingNumTokenGenerator extends BaseTokenGenerator<BigDecimal> {

    private static final Logger LOGGER = Logger.getLogger(FloatingNumTokenGenerator.class.getName());

    /**
     * The two-argument constructor sets scale and precision to -1; it only accepts non-NUMERIC
     * codes, which never read them.
     */
    private final int scale;
    private final int precision;
    public FloatingNumTokenGenerator(Oid oid, DataGenOptions options) {
        super(oid, options);
        scale = -1;
        precision = -1;
        Utils.errorOnUnsupportedOid(oid, Oid.FLOAT4, Oid.FLOAT8,
                Oid.FLOAT4_ARRAY, Oid.FLOAT8_ARRAY, Oid.NUMRANGE);
    }

    public FloatingNumTokenGenerator(Oid oid, DataGenOptions options, int scale, int precision) {
        super(oid, options);
        this.scale = scale;
        this.precision = precision;
        Utils.errorOnUnsupportedOid(oid, Oid.NUMERIC, Oid.NUMERIC_ARRAY);
    }

    @Override
    public BigDecimal getToken() {
        return fromValues().orElseGet(() -> {
            if (shouldGenerateNull()) return new SelectedValue<>(null);
            final Oid oid = baseOid();
            BigDecimal min = switch (oid) {
                // Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, not the
                // most negative, so the default lower bound is just above zero.
                case FLOAT4 -> !options.min().isEmpty() ? new BigDecimal(options.min()) : BigDecimal.valueOf(Float.MIN_VALUE);
                case FLOAT8 -> !options.min().isEmpty() ? new BigDecimal(options.min()) : BigDecimal.valueOf(Double.MIN_VALUE);
                case NUMERIC -> !options.min().isEmpty() ?
                        new BigDecimal(options.min())
                        : unconstrained() ? BigDecimal.valueOf(Double.MIN_VALUE) : getMaxNumericAbs().negate();
                default -> throw new IllegalStateException("Unsupported oid");
            };
            BigDecimal max = switch (oid) {
                case FLOAT4 -> !options.max().isEmpty() ? new BigDecimal(options.max()) :BigDecimal.valueOf(Float.MAX_VALUE);
                case FLOAT8 -> !options.max().isEmpty() ? new BigDecimal(options.max()) : BigDecimal.valueOf(Double.MAX_VALUE);
                case NUMERIC -> !options.max().isEmpty() ?
                        new BigDecimal(options.max()) :
                        unconstrained() ? BigDecimal.valueOf(Double.MAX_VALUE) : getMaxNumericAbs();
                default -> throw new IllegalStateException("Unsupported oid");
            };
            // Equal bounds skip the random draw and return that single value.
            if (max.compareTo(min) == 0) return new SelectedValue<>(max);

            // An all-digit format, optionally with dotted fractions such as 0.5, becomes the step;
            // any other format gives a step of 1.
            BigDecimal step = (options.format().matches("\\d+(\\.\\d+)*")) ? new BigDecimal(options.format()) : BigDecimal.valueOf(1);
            if(step.compareTo(max) > 0) step = BigDecimal.valueOf(Float.MIN_VALUE);

            // coeff lies in [-1, 1.1), and abs() folds negative draws back, so the offset from min
            // can reach about 1.1 times the range. For example, min 0.5, max 10.2, step 1 and
            // coeff 1.09 give 11.073; the remainder 0.073 leaves 11.0.
            double coeff = random.nextDouble(-1D, 1.1D);
            final BigDecimal newRandom = max.subtract(min).multiply(BigDecimal.valueOf(coeff)).abs().add(min);
            BigDecimal left = newRandom.remainder(step);
            BigDecimal div = newRandom.subtract(left);

            // A snapped value above max is replaced by max snapped down to the step. In the
            // example, 11.0 > 10.2, so the result becomes 10.2 - 0.2 = 10.0.
            if (div.compareTo(max) > 0) {
                left = max.remainder(step);
                div = max.subtract(left);
            } else if (div.compareTo(min) < 0) {
                div = min.compareTo(step) > 0 ? min : step;
            }
            MathContext context = switch (oid) {
                case FLOAT4 -> new MathContext(10, RoundingMode.HALF_EVEN);
                case FLOAT8 -> new MathContext(17, RoundingMode.HALF_EVEN);
                // A NUMERIC precision of 0 makes the MathContext unlimited, so unconstrained
                // values are not rounded.
                case NUMERIC -> new MathContext(precision, RoundingMode.HALF_EVEN);
                default -> throw new IllegalStateException("Unsupported oid");
            };
            div = div.round(context).stripTrailingZeros();

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(String.format("min: %f, max: %f, step: %f, div: %f", min, max, step, div));
            }
            // A zero result is replaced by the step, so the default path never returns zero.
            return new SelectedValue<>(div.equals(BigDecimal.ZERO) ? step : div);
        }).value();
    }

    private boolean unconstrained() {
        return precision == 0 && scale == 0;
    }

    private BigDecimal getMaxNumericAbs() {
        // Largest magnitude for the precision and scale. For example, precision 5 and scale 2 give
        // 10^3 - 10^-2 = 999.99.
        return BigDecimal.valueOf(Math.pow(10, (precision - scale)) - Math.pow(10, (-1 * scale)));
    }

    @Override
    BigDecimal convert(String value) throws NumberFormatException {
        return new BigDecimal(value);
    }

    @Override
    public String getTokenAsString() {
        final BigDecimal token = getToken();
        // toPlainString keeps large or tiny values out of exponent notation; for example, 1E+3
        // prints as 1000.
        return token == null ? null : token.toPlainString();
    }

    @Override
    protected Oid baseOid() {
        // NUMRANGE bounds are drawn as FLOAT8, so an unbounded NUMRANGE uses double limits.
        return switch (oid) {
            case FLOAT4, FLOAT4_ARRAY -> Oid.FLOAT4;
            case FLOAT8, FLOAT8_ARRAY, NUMRANGE -> Oid.FLOAT8;
            case NUMERIC, NUMERIC_ARRAY -> Oid.NUMERIC;
            default -> throw Utils.errorForUnsupportedOid(oid).get();
        };
    }
}
