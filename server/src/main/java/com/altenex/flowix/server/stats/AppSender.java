package com.altenex.flowix.server.stats;

public interface AppSender {

    /**
     * Whether the statistics host answers within the timeout.
     */
    boolean isAccessible(int timeoutMs);
}
