/*
 * Pulls the command tag text out of a backend CommandComplete message and reports it, with the
 * socket thread id, to the recording service.
 */
package com.altenex.flowix.server.postgresql.backward;

import com.altenex.flowix.server.postgresql.ByteConverter;
import com.altenex.flowix.server.recording.IRecordingService;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CommandCompleteRecordHandler implements RecordHandler {

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // The length field counts its own 4 bytes and the trailing NUL, so the tag "SELECT 1"
        // gives 13 and 8 bytes are copied from offset 5.
        int textLength = ByteConverter.int4(dataBytes, 1) - 4 - 1;
        byte[] textBytes = new byte[textLength];
        System.arraycopy(dataBytes, 5, textBytes, 0, textLength);
        var txt = new String(textBytes, StandardCharsets.UTF_8);
        recordingService.commandComplete(txt, socketThreadId);
    }

}
