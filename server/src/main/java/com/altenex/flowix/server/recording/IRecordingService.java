package com.altenex.flowix.server.recording;

import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockField;

import java.util.List;

/**
 * Every event callback takes a timestamp alongside its payload. start, stop and isRunning control
 * and report the recording state.
 */
public interface IRecordingService {

    void queryParse(String sql, long timestamp);

    void rowDescription(MockField[] fields, long timestamp);

    void dataRow(List<String> row, long timestamp);

    void commandComplete(String tag, long timestamp);

    void readyForQuery(char txStatus, long timestamp);

    void errorResponse(MockError error, long timestamp);

    void start();

    void stop();

    boolean isRunning();
}
