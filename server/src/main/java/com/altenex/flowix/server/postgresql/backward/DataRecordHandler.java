/*
 * Decodes a backend DataRow message into a list of column strings, keeping SQL NULL as null, and
 * hands the list to the recording service under the socket thread id.
 */
package com.altenex.flowix.server.postgresql.backward;

import com.altenex.flowix.server.postgresql.ByteConverter;
import com.altenex.flowix.server.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class DataRecordHandler implements RecordHandler {

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        var bais = new ByteArrayInputStream(dataBytes);
        List<String> list = new ArrayList<>();
        try {
            // Skips the type byte and the 4-byte length; the column count follows.
            bais.readNBytes(5);
            var size = ByteConverter.int2(bais.readNBytes(2), 0);
            for (int i = 0; i<size; i++) {
                var colLen = ByteConverter.int4(bais.readNBytes(4), 0);
                // A length of -1 marks SQL NULL, and no value bytes follow it.
                if (colLen == -1) {
                    list.add(null);
                } else {
                    var colBytes = bais.readNBytes(colLen);
                    list.add(new String(colBytes, StandardCharsets.UTF_8));
                }
            }
            recordingService.dataRow(list, socketThreadId);
        } catch (IOException e) {
            // handle cannot declare checked exceptions, so the IOException is wrapped in an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }

}
