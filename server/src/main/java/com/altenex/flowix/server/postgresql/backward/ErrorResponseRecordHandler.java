/*
 * Scans a backend ErrorResponse message for its message text and SQLSTATE code, wraps them in a
 * MockError and passes it to the recording service with the socket thread id.
 */
package com.altenex.flowix.server.postgresql.backward;

import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.SqlState;
import com.altenex.flowix.server.recording.IRecordingService;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ErrorResponseRecordHandler implements RecordHandler {

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        String message = null;
        SqlState sqlState = null;
        // Fields start after the 5-byte header; each is a type byte plus a NUL-terminated string,
        // and a zero type byte ends the list.
        for (int position = 5; position < dataBytes.length && dataBytes[position] != 0;) {
            char fieldType = (char)dataBytes[position++];
            int end = position;
            while (end < dataBytes.length && dataBytes[end] != 0)
                end++;
            String value = new String(dataBytes, position, end - position, StandardCharsets.UTF_8);
            // Only 'M' and 'C' are kept; other field types are skipped, and a missing one leaves
            // null in the MockError.
            if (fieldType == 'M') {
                message = value;
            } else if (fieldType == 'C') {
                sqlState = SqlState.fromCode(value);
            }
            // Steps past the terminator to the next type byte.
            position = end + 1;
        }
        recordingService.errorResponse(new MockError(message, sqlState), socketThreadId);
    }

}
