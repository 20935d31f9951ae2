/*
 * Probes the configured host with one HEAD request that has both connect and read timeouts set,
 * and logs the outcome at FINEST. Lombok generates the constructor that takes the host string.
 */
package com.altenex.flowix.server.stats;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class HttpSender implements AppSender {

    private static final Logger LOGGER = Logger.getLogger(HttpSender.class.getName());

    private final String host;

    /**
     * Any HTTP answer counts as accessible; a failed connection or a timeout does not.
     */
    @Override
    public boolean isAccessible(int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(host).toURL().openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("HEAD");
            // getResponseCode gives -1 when the reply is not valid HTTP. Refused connections and
            // timeouts arrive as IOException instead.
            int code = connection.getResponseCode();
            LOGGER.finest(() -> "Stat host %s answered %d".formatted(host, code));
            return code != -1;
        } catch (IOException e) {
            LOGGER.finest(() -> "Stat host %s is not accessible: %s".formatted(host, e.getMessage()));
            return false;
        } finally {
            // Runs in finally, so the connection is released on both the answered path and the
            // IOException path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
