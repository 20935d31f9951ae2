package com.altenex.flowix.server.recording;

import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockField;

import java.util.List;

/**
 * Every event callback takes a socketThreadId alongside its payload. start, stop and isRunning control
 * and report the recording state.
 */
public interface IRecordingService {

    void queryParse(String sql, long socketThreadId);

    void rowDescription(MockField[] fields, long socketThreadId);

    void dataRow(List<String> row, long socketThreadId);

    void commandComplete(String tag, long socketThreadId);

    void readyForQuery(char txStatus, long socketThreadId);

    void errorResponse(MockError error, long socketThreadId);

    void start();

    void stop();

    boolean isRunning();
}
