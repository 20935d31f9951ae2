/*
 * Runs a local TCP proxy in front of a PostgreSQL target: it parses options, sets logging, wires
 * the mock, recording and data-generation services to one async event bus, then accepts client
 * connections and hands each to its own ProxyThread. The bus, directory watcher, management
 * connection task, optional statistics sender and, in autonomous mode, a stub server on the target
 * port all share one scheduled pool. A QuitEvent, a failed target ping or a bind or connect
 * exception on the local port leads to stopServer. It clears the shared running flag, drains the
 * pool and closes the sockets so the blocking accept loops end.
 */
package com.altenex.flowix.server;

import com.altenex.flowix.server.datagen.DataGenService;
import com.altenex.flowix.server.events.AsyncEventBus;
import com.altenex.flowix.server.events.ClientReadyEvent;
import com.altenex.flowix.server.events.ManageCommandEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.QuitEvent;
import com.altenex.flowix.server.manage.CommandHandler;
import com.altenex.flowix.server.postgresql.PgMockService;
import com.altenex.flowix.server.postgresql.PgRecordingService;
import com.altenex.flowix.server.stats.AppSender;
import com.altenex.flowix.server.stats.HttpSender;
import com.altenex.flowix.server.stats.SentryMetricsProvider;
import com.altenex.flowix.server.stats.StatisticService;
import com.altenex.flowix.server.stats.TraceMetadata;
import com.altenex.flowix.server.tasks.DirWatcherTask;
import com.altenex.flowix.server.tasks.ManageConnectionTask;
import com.altenex.flowix.server.tasks.ProxyThread;

import io.sentry.Sentry;
import io.sentry.protocol.App;
import io.sentry.protocol.Contexts;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class SocketProxy {

    private static final Logger LOGGER = Logger.getLogger(SocketProxy.class.getName());

    /**
     * Both watcher values are seconds: the first scan runs 5 s after start, and each later scan
     * runs 3 s after the previous one ends.
     */
    public static final long MOCK_DIR_WATCHER_DELAY = 3;
    public static final long MOCK_DIR_WATCHER_STARTUP = 5;
    /**
     * Statistics are first sent 15 s after a client is ready, and then again 15 s after each send
     * finishes.
     */
    public static final long STAT_SENDING_PERIOD = 15;
    private static final String STAT_HOST = "https://stats.example/";
    private static final String STAT_DSN = "https://PUBLIC_KEY@stats.example/PROJECT_ID";
    private static final String APP_PACKAGE = "com.altenex.flowix.server";
    private static final int STAT_HOST_CHECKING_TIMEOUT = 3000;
    /**
     * The core size of the shared pool. The management task and the stub server each keep a pool
     * thread busy for as long as they run.
     */
    private static final int INITIAL_POOL_SIZE = 4;

    /**
     * This flag is read by the accept loop and the stub server loop on different threads, and it
     * is cleared by stopServer on an event-bus thread, so it must be volatile.
     */
    private volatile boolean running = true;
    /**
     * This field is assigned on a pool thread inside launchStubServer, so stopServer on another
     * thread can close it. It stays null outside autonomous mode.
     */
    private volatile ServerSocket stubServerSocket;
    /**
     * A random ID per proxy instance. It tags Sentry events, statistics and shutdown error
     * reports.
     */
    private final UUID sessionId = UUID.randomUUID();

    public void start(String[] args) throws IOException {

        // This must come before configureLogging, because readConfiguration reinitialises every
        // logger and handler level from the properties file.
        LogManager.getLogManager().readConfiguration(
                SocketProxy.class.getResourceAsStream("/logging.properties"));

        var argParser = new ArgParser(args);
        // Help is checked before parse, so asking for help prints the usage text and starts no
        // services or sockets.
        if (argParser.containsHelp()) {
            System.out.println("""
            Usage: java -jar flowixsql.jar [OPTIONS]
            
            Options:
              -h, --help
                    Show this help message and exit.
            
              --mock-path <path>
                    Path to mocks directory. Default: ./mocks
            
              --trace-path <path>
                    Path to output traces directory. Default: ./traces
            
              -lp <port>
                    Port number for local flowix.sql proxy. Default: 10001
            
              -mp <port>
                    Port number for management server. Default: 7777
            
              -tp <port>
                    Port number for target PostgreSQL server. Default: 5432
            
              -th <host>
                    Hostname of target PostgreSQL server. Default: localhost
            
              -ll <level>
                    Logging level: OFF, SEVERE, INFO (default), FINEST
            """);

            return;
        }

        var appConfig = argParser.parse();

        try {
            var mockPath = Paths.get(appConfig.MOCK_PATH());
            configureLogging(appConfig);

            // One pool backs the event bus and every background task, so shutting it down in
            // stopServer stops them all together.
            ScheduledExecutorService taskService = Executors.newScheduledThreadPool(INITIAL_POOL_SIZE);
            var eventBus = new AsyncEventBus(taskService);

            var mockRuleService = new MockRuleService(mockPath, eventBus);

            new DataGenService(mockRuleService, eventBus);
            var recordingService = new PgRecordingService(mockRuleService,
                    appConfig.INCLUDE_TRACING_FILTERS(),
                    appConfig.EXCLUDE_TRACING_FILTERS(),
                    Paths.get(appConfig.LOG_PATH()),
                    eventBus);

            IMockService mockService = new PgMockService(mockRuleService,
                    recordingService,
                    eventBus,
                    appConfig.AUTONOMOUS_MODE(),
                    taskService);

            var dirWatcherTask = new DirWatcherTask(mockPath, eventBus);
            taskService.scheduleWithFixedDelay(dirWatcherTask,
                    MOCK_DIR_WATCHER_STARTUP,
                    MOCK_DIR_WATCHER_DELAY,
                    TimeUnit.SECONDS);

            // launch statistics if enabled
            if (appConfig.ENABLE_STATISTICS()) initStatistics(taskService, eventBus, appConfig);

            // In autonomous mode, the stub server occupies the target port in place of a real
            // database. Every ClientReadyEvent then triggers a non-error notification.
            if (appConfig.AUTONOMOUS_MODE()) {
                launchStubServer(taskService, appConfig);
                eventBus.subscribe(ClientReadyEvent.class, event ->
                        eventBus.publish(new NotificationEvent("Autonomous mode enabled", false)));
            }

            var manageConnectionTask = new ManageConnectionTask(eventBus, appConfig);
            taskService.execute(manageConnectionTask);

            LOGGER.info(String.format("Starting proxy. %s", appConfig));

            // Try-with-resources closes the listening socket on any exit from the block, including
            // a normal end of the loop after running turns false.
            try (ServerSocket serverSocket = new ServerSocket(appConfig.LOCAL_PORT());) {
                // This is registered inside the try so the handler can pass this serverSocket to
                // stopServer. Closing the socket there makes the blocked accept throw
                // SocketException.
                eventBus.subscribe(QuitEvent.class, qe -> {
                    LOGGER.info("QuitEvent received. Starting shutdown sequence");
                    stopServer(taskService, dirWatcherTask, serverSocket, !appConfig.DISABLE_FORCE_EXIT());
                });

                var commandTask = new CommandHandler(eventBus);
                eventBus.subscribe(ManageCommandEvent.class, mc -> commandTask.handle(mc.manageCommand()));

                LOGGER.info("socket created");

                // Outside autonomous mode, a single check runs 2 s after startup. It opens and at
                // once closes a connection to the target, and on failure it publishes an error
                // notification and a QuitEvent.
                if (!appConfig.AUTONOMOUS_MODE())
                    taskService.schedule(() -> {
                        try (var ignored = new Socket(appConfig.TARGET_HOST(), appConfig.TARGET_PORT())) {
                            LOGGER.info("Ping to the database server was successful");
                        } catch (IOException e) {
                            var message = "Could not connect to the database server";
                            LOGGER.severe(message);
                            eventBus.publish(new NotificationEvent(message, true));
                            eventBus.publish(new QuitEvent());
                        }
                    }, 2, TimeUnit.SECONDS);

                while (running) {
                    // The loop checks running only after accept returns, so it ends on shutdown
                    // when stopServer closes the socket and accept throws.
                    Socket clientSocket = serverSocket.accept();
                    // TCP_NODELAY disables Nagle batching, so small protocol messages are
                    // forwarded without delay.
                    clientSocket.setTcpNoDelay(true);
                    var proxyThread = new ProxyThread(clientSocket, mockService, eventBus, appConfig);
                    // Each client gets its own thread rather than a pool slot, so the number of
                    // clients is not limited by INITIAL_POOL_SIZE.
                    proxyThread.start();
                }
            } catch (BindException | ConnectException | NoRouteToHostException | PortUnreachableException bpe) {
                LOGGER.log(Level.SEVERE, bpe.getMessage(), bpe);
                // Without its local port the proxy cannot serve, so the server stops.
                stopServer(taskService, dirWatcherTask, null, !appConfig.DISABLE_FORCE_EXIT());
            } catch (SocketException se) {
                // This is also the normal path during shutdown, when stopServer closes the socket
                // under a blocked accept. That is why it logs at info.
                LOGGER.info("Flowix socket connection closed");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Flowix socket connection failed", e);
            }

        } catch (Exception th) {
            // Any exception from setup, such as a bad mock path or a failed service constructor,
            // is logged and sent to Sentry, and start then returns.
            LOGGER.severe(th.getMessage());
            Sentry.captureException(th);
        }
    }

    /**
     * The application package logger takes its level from the options. Root handlers whose class
     * lives in the application package are opened to FINEST, so the logger level alone decides
     * what they show, while other handlers keep their configured level.
     */
    private static void configureLogging(AppConfig appConfig) {
        Logger.getLogger(APP_PACKAGE).setLevel(appConfig.LOG_LEVEL());
        for (var h : Logger.getLogger("").getHandlers()) {
            var classname = h.getClass().getName();
            if (classname.startsWith(APP_PACKAGE)) {
                h.setLevel(Level.FINEST);
            }
        }
    }

    /**
     * The stub server binds the target port and serves one connection at a time. It reads and
     * discards bytes until end of stream or a zero byte, then closes that connection and accepts
     * the next. Assigning stubServerSocket in the resource header lets stopServer close it and
     * break the blocked accept.
     */
    private void launchStubServer(ScheduledExecutorService taskService, AppConfig appConfig) {
        taskService.submit(() -> {
            try (ServerSocket server = stubServerSocket = new ServerSocket(appConfig.TARGET_PORT())) {
                while (running) {
                    try (Socket socket = server.accept()) {
                        InputStream input = socket.getInputStream();
                        int received;
                        while ((received = input.read()) != -1) {
                            // A zero byte ends the connection early. The break stops reading from
                            // a socket that is now closed.
                            if (received == 0) {
                                socket.close();
                                break;
                            }
                        }
                    }
                }

            } catch (BindException | ConnectException | NoRouteToHostException | PortUnreachableException bpe) {
                LOGGER.log(Level.SEVERE, bpe.getMessage(), bpe);
            } catch (SocketException e) {
                LOGGER.info("stub socket connection closed");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "stub socket connection failed", e);
            }
        });
    }

    /**
     * Sentry is set to sample every trace, and its beforeSend hook attaches the app name plus the
     * session ID and OS name to each event. The stats host is probed once, and only if it answers
     * does each ClientReadyEvent create a StatisticService and its own fixed-delay send schedule.
     */
    private void initStatistics(ScheduledExecutorService taskService,
                                AsyncEventBus eventBus,
                                AppConfig appConfig) {

        Sentry.init(options -> {
            options.setDsn(STAT_DSN);
            options.setEnvironment(appConfig.ENVIRONMENT());
            options.setTracesSampleRate(1.0);

            // Sentry debug output is turned on only when the environment is exactly "develop".
            if (appConfig.ENVIRONMENT().equals("develop")) options.setDebug(true);

            options.setBeforeSend((event, hint) -> {
                var properties = System.getProperties();

                App app = new App();
                app.setAppName("FlowixServer");

                Contexts contexts = event.getContexts();
                contexts.setApp(app);
                contexts.set("context", new TraceMetadata(sessionId, properties.getProperty("os.name")));
                return event;
            });
        });

        AppSender appSender = new HttpSender(STAT_HOST);
        if (appSender.isAccessible(STAT_HOST_CHECKING_TIMEOUT)) {
            LOGGER.finest("Stat service available");
            eventBus.subscribe(ClientReadyEvent.class, event -> {
                var statService = new StatisticService(
                        new SentryMetricsProvider(),
                        sessionId,
                        eventBus);

                taskService.scheduleWithFixedDelay(statService::sendAndClear, STAT_SENDING_PERIOD, STAT_SENDING_PERIOD, TimeUnit.SECONDS);
            });
        } else {
            LOGGER.severe("Stat service unavailable");
        }
    }

    /**
     * Order: stop the loops, close the watcher, give pool tasks one second before interrupting
     * them, then close the server socket (null when the local port could not be bound) and the
     * stub server socket to unblock accept.
     */
    private void stopServer(ScheduledExecutorService taskService, DirWatcherTask dirWatcherTask, ServerSocket serverSocket, boolean forceExit) {
        // The flag is cleared first so both accept loops exit once their sockets are closed below,
        // instead of accepting again.
        running = false;

        try {
            LOGGER.info("Server stopping. forceExit=" + forceExit);

            LOGGER.info("Closing directory watcher");
            dirWatcherTask.close();

            LOGGER.info("Shutting down task service");
            taskService.shutdown();

            // awaitTermination returns false if tasks are still running after one second. In that
            // case shutdownNow interrupts them.
            var result = taskService.awaitTermination(1, TimeUnit.SECONDS);
            LOGGER.finest("Task service termination result: " + result);

            if (!result) {
                LOGGER.finest("Task service did not terminate in time. Calling shutdownNow");
                taskService.shutdownNow();
                LOGGER.finest("shutdownNow called");
            }

            LOGGER.info("Closing server socket");
            // serverSocket is null when the local port could not be bound, and stubServerSocket is
            // null when no stub server was started.
            if (serverSocket != null) serverSocket.close();
            if (stubServerSocket != null) stubServerSocket.close();
        } catch (IOException | InterruptedException e) {
            Sentry.captureException(e, scope -> scope.setExtra("sessionId", sessionId.toString()));
            // The error is reported with the session ID and rethrown, but the finally block still
            // exits or resets logging first.
            throw new RuntimeException(e);
        } finally {
            // forceExit is the inverse of DISABLE_FORCE_EXIT. System.exit(0) ends the JVM together
            // with any ProxyThreads still running, while the other branch only resets logging and
            // closes its handlers.
            if (forceExit) {
                LOGGER.info("Calling System.exit(0)");
                System.exit(0);
            } else {
                LOGGER.info("Resetting LogManager");
                LogManager.getLogManager().reset();
            }
        }
    }
}
