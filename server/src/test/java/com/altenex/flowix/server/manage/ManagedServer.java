/*
 * Starts SocketProxy on its own thread with free ports and autonomous options, then opens the
 * management socket to it, retrying until the server listens. Tests write frames with send and
 * read the server's replies line by line with await. await relies on the short socket timeout set
 * here so it can keep checking its own deadline. close sends Q if the server thread is still
 * running, waits for it, and then closes the socket.
 */
package com.altenex.flowix.server.manage;

import com.altenex.flowix.server.SocketProxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The server started in this JVM in autonomous mode on free localhost ports, with a management client
 * connected to it as the plugin connects.
 */
final class ManagedServer implements AutoCloseable {

    /**
     * Field initializers run before the constructor body, so both ports are known when the
     * arguments are built.
     */
    final int localPort = freePort();
    final int managePort = freePort();
    final Thread thread;
    private final Socket manage;
    private final BufferedReader lines;

    ManagedServer(Path mocks, Path traces) throws Exception {
        // A third free port is taken for -tp but not kept, since no test connects to it.
        String[] args = {"-lp=" + localPort, "-mp=" + managePort, "-tp=" + freePort(), "--mock-path=" + mocks,
                "--trace-path=" + traces, "--autonomous", "--disable-force-exit", "--disable-sentry"};
        // An IOException from start is rethrown unchecked, which ends the server thread.
        thread = new Thread(() -> {
            try {
                new SocketProxy().start(args);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        // The server starts asynchronously, so connect retries until the management port accepts.
        manage = connect(managePort);
        // With a 200 ms read timeout, readLine throws SocketTimeoutException on a quiet socket,
        // and await can check its deadline instead of blocking for good.
        manage.setSoTimeout(200);
        lines = new BufferedReader(new InputStreamReader(manage.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Binding to port 0 lets the operating system pick a free port; the socket is closed on
     * return, so the server can bind to that port.
     */
    static int freePort() throws IOException {
        try (var s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        // The loop gives up when the attempt with i equal to 51 fails, after 52 attempts and 51
        // sleeps of 100 ms, about 5.1 seconds in all.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** One frame as the plugin writes it: command byte, 4-byte big-endian length, UTF-8 payload. */
    void send(char command, String payload) throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // writeInt writes the length big-endian; the stream is not buffered and flush is called,
        // so the frame is sent at once.
        var out = new DataOutputStream(manage.getOutputStream());
        out.writeByte(command);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Reads lines until one matches (returned) or the time runs out (null); all lines read go to seen. */
    String await(Predicate<String> match, long millis, List<String> seen) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                String line = lines.readLine();
                // A null from readLine means the server closed the connection, so no later line
                // can match.
                if (line == null) return null;
                seen.add(line);
                if (match.test(line)) return line;
            } catch (SocketTimeoutException ignored) {
                // keep waiting
            }
        }
        return null;
    }

    /**
     * For callers that do not need the lines read before the match.
     */
    String await(Predicate<String> match, long millis) throws IOException {
        return await(match, millis, new ArrayList<>());
    }

    @Override
    public void close() throws Exception {
        // Q is sent only if the server is still running; a test that has already quit it skips
        // this. The join waits at most ten seconds.
        if (thread.isAlive()) {
            send('Q', "");
            thread.join(10_000);
        }
        manage.close();
    }
}
