/*
 * Reads and writes big-endian 2- and 4-byte integers in byte arrays at a given offset, and
 * bytesToInt picks the reader by array length.
 */
package com.altenex.flowix.server.postgresql;

/**
 * Big-endian (network order) integers of the PostgreSQL wire protocol.
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static int int4(byte[] bytes, int idx) {
        // Each byte is masked with 0xFF so its sign is not extended into the higher bits. For
        // example, bytes 00 00 01 02 give 258.
        return ((bytes[idx] & 0xFF) << 24)
                | ((bytes[idx + 1] & 0xFF) << 16)
                | ((bytes[idx + 2] & 0xFF) << 8)
                | (bytes[idx + 3] & 0xFF);
    }

    /**
     * Signed, so a type length of 0xFFFF reads as -1.
     */
    public static short int2(byte[] bytes, int idx) {
        return (short) (((bytes[idx] & 0xFF) << 8) | (bytes[idx + 1] & 0xFF));
    }

    public static void int4(byte[] target, int idx, int value) {
        // The cast keeps only the low 8 bits of each shift, so the most significant byte lands at
        // idx.
        target[idx] = (byte) (value >>> 24);
        target[idx + 1] = (byte) (value >>> 16);
        target[idx + 2] = (byte) (value >>> 8);
        target[idx + 3] = (byte) value;
    }

    public static void int2(byte[] target, int idx, int value) {
        // Only the low 16 bits of value are written, so larger values lose their high bits.
        target[idx] = (byte) (value >>> 8);
        target[idx + 1] = (byte) value;
    }

    /**
     * Reads a 2-byte or a 4-byte field.
     */
    public static int bytesToInt(byte[] bytes) {
        return switch (bytes.length) {
            case 2 -> int2(bytes, 0);
            case 4 -> int4(bytes, 0);
            default -> throw new IllegalArgumentException("Expected 2 or 4 bytes, got " + bytes.length);
        };
    }
}
