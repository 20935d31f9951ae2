/*
 * Describes one result column and encodes it in the per-column layout of a PostgreSQL
 * RowDescription message. newInstance decodes a raw type modifier into a length for character
 * types, or into precision and scale for NUMERIC. When toByteArray writes the bytes, typeModifier
 * encodes those values back into a modifier. The static decode helpers subtract the offset of 4
 * that PostgreSQL type modifiers include.
 */
package com.altenex.flowix.server.data;

import com.altenex.flowix.server.postgresql.ByteConverter;
import com.altenex.flowix.server.postgresql.Oid;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.Charset;
import java.util.List;

/**
 * JsonIgnore keeps tableOid out of the JSON form.
 */
public record MockField(
    String name, @JsonIgnore int tableOid, int position, int oid, int length, int precision, int scale
) {

    // values: tableOid, position, oid, length, typeMod
    public static MockField newInstance(String name, List<Integer> values) {
        // If Oid.fromCode rejects the oid with IllegalStateException, pgType stays null, so the
        // given length is kept and precision and scale stay 0.
        int oid = values.get(2);
        Oid pgType = null;
        try {
            pgType = Oid.fromCode(oid);
        } catch (IllegalStateException exc) {
        }
        int length = values.get(3);
        int precision = 0;
        int scale = 0;
        if (pgType != null) {
            switch (pgType) {
                case VARCHAR:
                case BPCHAR:
                case CHAR:
                    // For varchar(20) the modifier is 24, so the length becomes (24 - 4) & 0xFFFF
                    // = 20 and replaces values.get(3).
                    length = typeModToScale(values.get(4));
                    break;
                case NUMERIC:
                    // numeric(10,2) arrives as ((10 << 16) | 2) + 4 = 655366, which the helpers
                    // below split into precision 10 and scale 2.
                    precision = typeModToPrecision(values.get(4));
                    scale = typeModToScale(values.get(4));
                    break;
            }
        }
        return new MockField(name, values.get(0), values.get(1), oid, length, precision, scale);
    }

    /**
     * Subtracts 4 and keeps the low 16 bits; -1 means no modifier and gives 0.
     */
    public static int typeModToScale(int typeMod) {
        return typeMod == -1 ? 0 : (typeMod - 4) & 0x0000FFFF;
    }

    public static int typeModToPrecision(int typeMod) {
        // Binary minus binds tighter than &, so this is ((typeMod - 4) & 0xFFFF0000) >> 16, the
        // upper 16 bits; -1 gives 0.
        return typeMod == -1 ? 0 : (typeMod - 4 & 0xFFFF0000) >> 16;
    }

    private int typeModifier() {
        // Returns -1 (no modifier) whenever precision and scale are both 0, before the type is
        // looked up.
        if (precision == 0 && scale == 0) {
            return -1;
        }
        Oid pgType = Oid.fromCode(oid);
        int i;
        switch (pgType) {
            case VARCHAR:
            case BPCHAR:
            case CHAR:
                i = length + 4;
                break;
            case NUMERIC:
                // Reverses the decode helpers: precision 10 and scale 2 give 655366.
                i = ((precision << 16) | (scale & 0xFFFF)) + 4;
                break;
            default :
                i = -1;
        }
        return i;
    }

    public byte[] toByteArray() {
        // Encodes the name with the JVM default charset.
        return toByteArray(Charset.defaultCharset());
    }

    public byte[] toByteArray(Charset charset) {
        byte[] columnLabelBytes = name.getBytes(charset);
        // The name bytes, one zero terminator, then 18 bytes: 4+2+4+2+4+2 for table oid, position,
        // type oid, length, modifier and format code.
        byte[] result = new byte[columnLabelBytes.length + 1 + 18];

        byte[] tableOidBytes = new byte[4];
        byte[] positionInTableBytes = new byte[2];
        byte[] oidBytes = new byte[4];
        byte[] lengthBytes = new byte[2];
        byte[] modBytes = new byte[4];
        byte[] typeFormatBytes = new byte[2];

        ByteConverter.int4(tableOidBytes, 0, tableOid);
        ByteConverter.int2(positionInTableBytes, 0, position);
        ByteConverter.int4(oidBytes, 0, oid);
        ByteConverter.int2(lengthBytes, 0, length);
        ByteConverter.int4(modBytes, 0, typeModifier());
        // Format code 0 marks the column as text.
        ByteConverter.int2(typeFormatBytes, 0, 0);

        // positionInTable is the write offset into result and advances after each copy, following
        // the field order of the wire layout.
        int positionInTable = 0;
        System.arraycopy(columnLabelBytes, 0, result, positionInTable, columnLabelBytes.length);
        positionInTable += columnLabelBytes.length;
        result[positionInTable] = 0;
        positionInTable++;

        System.arraycopy(tableOidBytes, 0, result, positionInTable, tableOidBytes.length);
        positionInTable += tableOidBytes.length;
        System.arraycopy(positionInTableBytes, 0, result, positionInTable, positionInTableBytes.length);
        positionInTable += positionInTableBytes.length;
        System.arraycopy(oidBytes, 0, result, positionInTable, oidBytes.length);
        positionInTable += oidBytes.length;
        System.arraycopy(lengthBytes, 0, result, positionInTable, lengthBytes.length);
        positionInTable += lengthBytes.length;
        System.arraycopy(modBytes, 0, result, positionInTable, modBytes.length);
        positionInTable += modBytes.length;
        System.arraycopy(typeFormatBytes, 0, result, positionInTable, typeFormatBytes.length);
        return result;
    }

    @Override
    public String toString() {
        // tableOid is left out of this text form.
        return String.format("{n: %s, pos: %d, oid: %d, l: %d, pr: %d, sc: %d}", name, position, oid, length, precision, scale);
    }

}
