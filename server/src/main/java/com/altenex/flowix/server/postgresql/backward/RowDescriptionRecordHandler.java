/*
 * Parses a backend RowDescription message into MockField entries, one per column, and passes the
 * array to the recording service with the socket thread id. Each column is read in wire order: a
 * NUL-terminated label, then fixed-size integer fields, which are packed into a six-value list for
 * MockField.newInstance. An IOException is logged and no description is recorded.
 */
package com.altenex.flowix.server.postgresql.backward;

import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.postgresql.ByteConverter;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RowDescriptionRecordHandler implements RecordHandler {

    private static final Logger LOGGER = Logger.getLogger(RowDescriptionRecordHandler.class.getName());

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        var bais = new ByteArrayInputStream(dataBytes);
        try {
            // Drops the type byte and 4-byte length; the 2-byte column count comes next.
            bais.readNBytes(5);
            var size = ByteConverter.int2(bais.readNBytes(2), 0);
            var fields = new MockField[size];
            for (int i = 0; i<fields.length; i++) {
                // Reads must follow the wire layout exactly; a skipped or misordered field shifts
                // every later column.
                var columnLabel = receiveCanonicalString(bais);
                var tableOid = ByteConverter.bytesToInt(bais.readNBytes(4));
                // attribute number of the column
                ByteConverter.bytesToInt(bais.readNBytes(2));
                // object id of the type
                var typeOid = ByteConverter.bytesToInt(bais.readNBytes(4));
                // pg_type.typlen
                var typeLength = ByteConverter.bytesToInt(bais.readNBytes(2));
                // pg_attribute.atttypmod
                var typeModifier = ByteConverter.bytesToInt(bais.readNBytes(4));
                /*
                    the format code being used for the field
                    currently will be zero (text) or one (binary)
                    in a RowDescription returned from the statement variant of Describe
                    the format code is not yet known and will always be zero
                */
                var formatType = ByteConverter.bytesToInt(bais.readNBytes(2));
                // Order is table OID, column position, type OID, type length, type modifier,
                // format; the position is the 1-based loop index, not the attribute number read
                // from the wire, so the first column gets 1.
                List<Integer> values = new ArrayList<>(Arrays.asList(
                        tableOid, i + 1,
                        typeOid, typeLength,
                        typeModifier, formatType));
                fields[i] = MockField.newInstance(columnLabel, values);
            }
            recordingService.rowDescription(fields, socketThreadId);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Collects bytes up to a zero byte, one char per byte, so non-ASCII labels are not decoded as
     * UTF-8; the zero byte is consumed but not returned.
     */
    private String receiveCanonicalString(ByteArrayInputStream bais) {
        int bt = bais.read();
        StringBuilder charBuffer = new StringBuilder();
        while(bt != 0){
            charBuffer.append((char)bt);
            bt = bais.read();
        }
        return charBuffer.toString();
    }

}
