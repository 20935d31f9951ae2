/*
 * Relays one accepted client connection to the configured target host and port through the mock
 * service. run opens the upstream socket and starts one thread per direction. Each thread calls
 * the mock service with its streams and the owning thread's id. run then waits for both threads to
 * finish. Any I/O failure or interruption publishes a notification event.
 */
package com.altenex.flowix.server.tasks;

import com.altenex.flowix.server.AppConfig;
import com.altenex.flowix.server.IMockService;
import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.NotificationEvent;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProxyThread extends Thread {
    private final Socket clientSocket;
    
    private final IMockService mockService;

    private final EventBus eventBus;

    private final AppConfig appConfig;


    private static final Logger LOGGER = Logger.getLogger(ProxyThread.class.getName());

    private static final String DISCONNECT_MESSAGE = "Connection reset by peer";

    public ProxyThread(Socket clientSocket, IMockService mockService, EventBus eventBus, AppConfig appConfig) {
        this.clientSocket = clientSocket;
        this.mockService = mockService;
        this.eventBus = eventBus;
        this.appConfig = appConfig;
        this.setName("ProxyThread");
        // Daemon, so open proxy connections do not keep the JVM from exiting.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        try (
                Socket serverSocket = new Socket(appConfig.TARGET_HOST(), appConfig.TARGET_PORT());

                InputStream clientInput = clientSocket.getInputStream();
                OutputStream clientOutput = clientSocket.getOutputStream();

                InputStream serverInput = serverSocket.getInputStream();
                OutputStream serverOutput = serverSocket.getOutputStream();
            ) {
            // Disables Nagle's algorithm so small messages to the target are sent without delay.
            serverSocket.setTcpNoDelay(true);

            // Passed to both relay calls and used in their thread names.
            long socketThreadId = currentThread().getId();

            LOGGER.info("new socket connection created, thread: " + socketThreadId);

            // The forward direction also receives the client output stream, besides the target's.
            Thread clientToServer = new Thread(Throwing.throwable(() -> mockService.parseAndMockForwardData(clientInput, serverOutput, clientOutput, socketThreadId)), "ClientToServer" + socketThreadId);
            Thread serverToClient = new Thread(Throwing.throwable(() -> mockService.parseAndMockBackwardData(serverInput, clientOutput, socketThreadId)), "ServerToClient" + socketThreadId);

            clientToServer.start();
            serverToClient.start();

            // Joining both keeps the streams open until each direction returns; the try block
            // closes them afterwards.
            clientToServer.join();
            serverToClient.join();
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "socket connection failed", e);

            // Resets by the peer are logged but not sent to Sentry; an exception with a null
            // message is still reported.
            if (e.getMessage() == null || !e.getMessage().contains(DISCONNECT_MESSAGE)) {
                Sentry.captureException(e);
            }

            eventBus.publish(new NotificationEvent("Failed to connect to Postgres", true));
        } finally {
            try {
                // The client socket is not a try resource, so it is closed here even when the
                // connection to the target fails.
                clientSocket.close();
            } catch (IOException e) {
                LOGGER.severe("socket connection failed to close");
                Sentry.captureException(e);
            }
        }
    }

}
