package com.altenex.flowix.server.postgresql;

/**
 * PostgreSQL type OIDs (pg_type.oid) of the column types the server reads, mocks and generates.
 */
public enum Oid {
    BOOL(16),
    CHAR(18),
    INT8(20),
    INT2(21),
    INT4(23),
    TEXT(25),
    FLOAT4(700),
    FLOAT8(701),
    CHAR_ARRAY(1002),
    INT2_ARRAY(1005),
    INT4_ARRAY(1007),
    TEXT_ARRAY(1009),
    BPCHAR_ARRAY(1014),
    VARCHAR_ARRAY(1015),
    INT8_ARRAY(1016),
    FLOAT4_ARRAY(1021),
    FLOAT8_ARRAY(1022),
    BPCHAR(1042),
    VARCHAR(1043),
    DATE(1082),
    TIME(1083),
    TIMESTAMP(1114),
    TIMESTAMPTZ(1184),
    NUMERIC_ARRAY(1231),
    TIMETZ(1266),
    NUMERIC(1700),
    UUID(2950),
    INT4RANGE(3904),
    NUMRANGE(3906),
    TSRANGE(3908),
    TSTZRANGE(3910),
    DATERANGE(3912),
    INT8RANGE(3926);

    private final int code;

    Oid(int code) {
        this.code = code;
    }

    /**
     * An OID not listed here throws IllegalStateException.
     */
    public static Oid fromCode(int code) {
        for (Oid oid : values()) {
            if (oid.code == code) {
                return oid;
            }
        }
        throw new IllegalStateException("Unsupported type oid: " + code);
    }

    public boolean isArray() {
        return name().endsWith("_ARRAY");
    }

    /**
     * Range types of a single base type (not multiranges).
     */
    public boolean isSimpleRange() {
        return name().endsWith("RANGE");
    }
}
