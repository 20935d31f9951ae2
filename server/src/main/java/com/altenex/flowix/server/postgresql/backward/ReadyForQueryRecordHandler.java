/*
 * Reports the backend's ReadyForQuery transaction status byte, read at offset 5 right after the
 * type byte and length, to the recording service.
 */
package com.altenex.flowix.server.postgresql.backward;

import com.altenex.flowix.server.recording.IRecordingService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ReadyForQueryRecordHandler implements RecordHandler {

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        recordingService.readyForQuery((char)dataBytes[5], socketThreadId);
    }

}
