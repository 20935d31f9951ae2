/*
 * Serves the management channel on the configured manage port, accepting one client connection at
 * a time while running is set. For each connection it publishes ClientReadyEvent and subscribes
 * handlers that forward selected bus events to the client as single-line messages. It then hands
 * the input stream to ManageReceiver, and the socket closes when that call returns. A QuitEvent
 * clears running and closes the sockets, which ends the accept loop.
 */
package com.altenex.flowix.server.tasks;

import com.altenex.flowix.server.AppConfig;
import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.events.ClientReadyEvent;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.LoadedMockEvent;
import com.altenex.flowix.server.events.MockErrorMessageEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.QueryStatEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.manage.ManageReceiver;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ManageConnectionTask implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(ManageConnectionTask.class.getName());

    /**
     * Volatile because the QuitEvent handler may run on a thread other than the accept loop.
     */
    private volatile boolean running = true;

    private final EventBus eventBus;
    private final AppConfig appConfig;

    private final ManageReceiver receiver;

    public ManageConnectionTask(EventBus eventBus, AppConfig appConfig) {
        this.eventBus = eventBus;
        this.appConfig = appConfig;

        receiver = new ManageReceiver(eventBus);
    }

    @Override
    public void run() {
        LOGGER.info("manage thread created");

        try (ServerSocket serverManageSocket = new ServerSocket(appConfig.MANAGE_PORT())) {
            LOGGER.info("manage socket created");
            while (running) {
                try (Socket manageSocket = serverManageSocket.accept()) {
                    try {

                        eventBus.publish(new ClientReadyEvent());

                        LOGGER.info("manage connection accepted");
                        LOGGER.info("manage thread created");

                        final InputStream manageSocketInputStream = manageSocket.getInputStream();
                        final OutputStream manageSocketOutputStream = manageSocket.getOutputStream();

                        // Closing the server socket makes a pending accept throw; the catch below
                        // logs that, and the loop then sees running as false and exits.
                        eventBus.subscribe(QuitEvent.class, Throwing.throwable(e -> {
                            running = false;
                            sendToClient(manageSocketOutputStream, "Q", "1");
                            manageSocketInputStream.close();
                            manageSocketOutputStream.close();
                            manageSocket.close();
                            serverManageSocket.close();
                        }));

                        // Each message is a one-letter type code followed by the payload, so a
                        // LoadedMockEvent carrying "x" is sent as "Lx" plus a newline.
                        eventBus.subscribe(LoadedMockEvent.class, e -> sendToClient(manageSocketOutputStream, "L", e.serializedData()));
                        eventBus.subscribe(MockErrorMessageEvent.class, e -> sendToClient(manageSocketOutputStream, "E", e.serializedData()));
                        eventBus.subscribe(NotificationEvent.class, e -> sendToClient(manageSocketOutputStream, "N", e.serializedData()));
                        eventBus.subscribe(QueryStatEvent.class, e -> sendToClient(manageSocketOutputStream, "S", e.serializedData()));

                        // The socket stays open for as long as this call runs, and the handlers
                        // above can reach the client only during that time.
                        receiver.receivedManageData(manageSocketInputStream);

                    } catch (IOException e) {
                        LOGGER.severe("manage connection failed");
                        Sentry.captureException(e);
                    }
                } catch (IOException e) {
                    LOGGER.severe("manage connection closed: " + e.getMessage());
                    Sentry.captureException(e);
                }
            }
        } catch (IOException e) {
            // Reached if the server socket cannot be opened on the port.
            LOGGER.severe("manage socket closed: " + e.getMessage());
        }
    }

    /**
     * Writes type, data and a newline as UTF-8. Write failures and a null stream are logged and
     * swallowed, so a publisher never gets an error from a lost client.
     */
    private void sendToClient(OutputStream toClient, String type, String data) {
        String message = type + data + "\n";
        try {
            toClient.write(message.getBytes(StandardCharsets.UTF_8));
            LOGGER.info("Sent management message: "+ message);
        } catch (NullPointerException | IOException ex) {
            LOGGER.warning(String.format("The backward management message {%s} was lost because the client did not connect", message));
            LOGGER.log(Level.FINEST, ex.getMessage(), ex);
        }
    }
}
