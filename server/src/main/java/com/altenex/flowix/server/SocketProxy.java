/*
 * Starts the flowix proxy: it parses the command line, builds the mock, recording, data-generation
 * and statistics services around one scheduled thread pool and one async event bus, then accepts
 * client connections on the local port and hands each one to its own ProxyThread. Sentry and
 * statistics sending are optional, and autonomous mode adds a stub listener on the target port in
 * place of a real database. A QuitEvent on the bus, or a bind failure, runs stopServer, which
 * clears the shared running flag, stops the pool and closes both listening sockets. The running
 * flag and stubServerSocket are the state shared between the main thread, pool threads and event
 * handlers.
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
import com.altenex.flowix.server.stats.app.AppStatService;
import com.altenex.flowix.server.tasks.DirWatcherTask;
import com.altenex.flowix.server.tasks.ManageConnectionTask;
import com.altenex.flowix.server.tasks.ProxyThread;

import io.sentry.Sentry;
import io.sentry.protocol.Contexts;
import io.sentry.protocol.OperatingSystem;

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
import java.util.AbstractMap;
import java.util.Properties;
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
     * Seconds between the end of one mock directory scan and the start of the next, used with
     * TimeUnit.SECONDS in scheduleWithFixedDelay.
     */
    public static final long MOCK_DIR_WATCHER_DELAY = 3;
    /**
     * Seconds before the first mock directory scan.
     */
    public static final long MOCK_DIR_WATCHER_STARTUP = 5;
    /**
     * Used as both the initial delay and the delay between statistics sends.
     */
    public static final long STAT_SENDING_PERIOD = 15; // seconds
    // The system properties flowix.stats.host and flowix.stats.dsn point them elsewhere (e.g. at a local stand-in).
    private static final String STAT_HOST = System.getProperty("flowix.stats.host", "https://sentry.stats-host.example/");
    private static final String STAT_DSN = System.getProperty("flowix.stats.dsn", "https://PUBLIC_KEY@sentry.stats-host.example/PROJECT_ID");
    private static final String APP_PACKAGE = "com.altenex.flowix.server";
    /**
     * Passed to HttpSender.isAccessible once at startup; if the check fails, statistics stay off
     * for the whole run.
     */
    private static final int STAT_HOST_CHECKING_TIMEOUT = 3_000;
    /**
     * Core size of the single pool shared by the event bus, the directory watcher, the management
     * task, the database ping, the stub server and statistics; the stub server loop keeps one of
     * these threads for as long as it runs.
     */
    private static final int INITIAL_POOL_SIZE = 4;

    /**
     * Read by both accept loops and cleared once in stopServer; volatile because stopServer runs
     * on an event-bus thread, not the thread that reads it.
     */
    private volatile boolean running = true;
    /**
     * Written on a pool thread when the stub server binds and read by stopServer on another
     * thread; it stays null unless autonomous mode is on.
     */
    private volatile ServerSocket stubServerSocket;
    /**
     * One id per process run, attached to every Sentry event, to StatisticService and to shutdown
     * error reports, so they can be grouped together.
     */
    private final UUID sessionId = UUID.randomUUID();

    public static void main(String[] args) throws IOException {
        new SocketProxy().start(args);
    }

    public void start(String[] args) throws IOException {
        // Loaded before the banner so that the first log line already uses the configured handlers
        // and format.
        LogManager.getLogManager().readConfiguration(SocketProxy.class.getResourceAsStream("/logging.properties"));

        LOGGER.info("""
                
                =============================
                  ___  _   _  _ _ _  ___ __
                 | __|| | / \\| | | || \\ V /
                 | _| | |( o ) V V || |) (\s
                 |_|  |___\\_/ \\_n_/ |_/_n_\\
                =============================
                """);

        var argParser = new ArgParser(args);

        // Help is checked before parse, so -help prints usage and returns without binding any port
        // or starting any thread.
        if (argParser.containsHelp()) {
            System.out.println("Usage: java -jar flowixsql.jar [OPTIONS]\n\n"
                    + "Options:\n"
                    + "  -help\n"
                    + "        Show this help message and exit.\n\n"
                    + "  --mock-path <path>\n"
                    + "        Path to mocks directory. Default: ./mocks\n\n"
                    + "  --trace-path <path>\n"
                    + "        Path to output traces directory. Default: ./traces\n\n"
                    + "  --include-tracing-filters <list>\n"
                    + "        Comma-separated list of SQL patterns to include in tracing. Default: none\n\n"
                    + "  --exclude-tracing-filters <list>\n"
                    + "        Comma-separated list of SQL patterns to exclude from tracing. Default: none\n\n"
                    + "  -lp <port>\n"
                    + "        Port number for local flowix.sql proxy. Default: 10001\n\n"
                    + "  -mp <port>\n"
                    + "        Port number for management server. Default: 7777\n\n"
                    + "  -tp <port>\n"
                    + "        Port number for target database server. Default: 5432\n\n"
                    + "  -th <host>\n"
                    + "        Hostname of target database server. Default: localhost\n\n"
                    + "  -ll <level>\n"
                    + "        Logging level: OFF, SEVERE, INFO (default), FINEST\n\n"
                    + "  --enable-statistics\n"
                    + "        Enable sending statistics to the telemetry service. Default: false\n\n"
                    + "  --disable-sentry\n"
                    + "        Do not initialise Sentry error and statistics reporting. Default: false\n\n"
                    + "  -env <environment>\n"
                    + "        Environment name used for statistics. Default: production\n\n"
                    + "  --autonomous\n"
                    + "        Run in autonomous mode without a real database. Default: false\n");
            return;
        }

        var appConfig = argParser.parse();

        // Catches anything thrown during setup and startup; the error is logged and sent to
        // Sentry, and start then returns normally.
        try {
            var mockPath = Paths.get(appConfig.MOCK_PATH());
            // Must run before the services are created so that their loggers already use the
            // configured level.
            configureLogging(appConfig);

            ScheduledExecutorService taskService = Executors.newScheduledThreadPool(INITIAL_POOL_SIZE);
            var eventBus = new AsyncEventBus(taskService);
            var mockRuleService = new MockRuleService(mockPath, eventBus);
            var dataGenService = new DataGenService(mockRuleService, eventBus);
            var recordingService = new PgRecordingService(mockRuleService, appConfig.INCLUDE_TRACING_FILTERS(), appConfig.EXCLUDE_TRACING_FILTERS(), Paths.get(appConfig.LOG_PATH()), eventBus);
            var appStatService = new AppStatService(eventBus);
            IMockService mockService = new PgMockService(mockRuleService, recordingService, eventBus, appConfig.AUTONOMOUS_MODE(), taskService, appStatService);
            var dirWatcherTask = new DirWatcherTask(mockPath, eventBus);
            // The first scan runs 5 s after startup and each next one 3 s after the previous one
            // finishes, so a slow scan never overlaps the next.
            taskService.scheduleWithFixedDelay(dirWatcherTask, MOCK_DIR_WATCHER_STARTUP, MOCK_DIR_WATCHER_DELAY, TimeUnit.SECONDS);

            initSentry(appConfig);

            // Statistics are off unless --enable-statistics is given; --disable-sentry alone does
            // not turn them off.
            if (appConfig.ENABLE_STATISTICS()) {
                initStatistics(taskService, eventBus, appConfig);
            }

            // In autonomous mode the stub takes the target port, and every ClientReadyEvent is
            // answered with a non-error notification saying the mode is on.
            if (appConfig.AUTONOMOUS_MODE()) {
                launchStubServer(taskService, appConfig);
                eventBus.subscribe(ClientReadyEvent.class, _ -> eventBus.publish(new NotificationEvent("Autonomous mode enabled", false)));
            }

            ManageConnectionTask manageConnectionTask = new ManageConnectionTask(eventBus, appConfig);
            taskService.execute(manageConnectionTask);

            LOGGER.info(String.format("Starting proxy. %s", appConfig));

            // try-with-resources closes the listening socket whenever this block is left,
            // including after an accept failure.
            try (ServerSocket serverSocket = new ServerSocket(appConfig.LOCAL_PORT())) {

                // stopServer runs on the bus thread; it exits the JVM unless DISABLE_FORCE_EXIT is
                // set, in which case it only resets logging and start returns once accept fails.
                eventBus.subscribe(QuitEvent.class, _ -> {
                    LOGGER.info("QuitEvent received. Starting shutdown sequence");
                    stopServer(taskService, dirWatcherTask, serverSocket, !appConfig.DISABLE_FORCE_EXIT());
                });

                CommandHandler commandHandler = new CommandHandler(eventBus);

                eventBus.subscribe(ManageCommandEvent.class, e -> commandHandler.handle(e.manageCommand()));

                LOGGER.info("socket created");

                if (!appConfig.AUTONOMOUS_MODE()) {
                    // Checks the real database once, 2 s after startup; if the connection fails,
                    // an error notification is followed by a QuitEvent, so the proxy shuts itself
                    // down. Skipped in autonomous mode, where no real database is expected.
                    taskService.schedule(() -> {
                        try (Socket _ = new Socket(appConfig.TARGET_HOST(), appConfig.TARGET_PORT())) {
                            LOGGER.info("Ping to the database server was successful");
                        } catch (IOException e) {
                            var message = "Could not connect to the database server";
                            LOGGER.severe(message);
                            eventBus.publish(new NotificationEvent(message, true));
                            eventBus.publish(new QuitEvent());
                        }
                    }, 2, TimeUnit.SECONDS);
                }

                // Clearing running alone does not end a pending accept; the loop only ends when
                // stopServer closes the socket and accept throws SocketException.
                while (running) {
                    Socket clientSocket = serverSocket.accept();
                    // Turns off Nagle's algorithm so small protocol messages go out at once
                    // instead of waiting to be combined.
                    clientSocket.setTcpNoDelay(true);
                    // Each client gets a new unpooled thread, so the number of connections is not
                    // limited by INITIAL_POOL_SIZE.
                    new ProxyThread(clientSocket, mockService, eventBus, appConfig).start();
                }

            } catch (BindException | ConnectException | NoRouteToHostException | PortUnreachableException e) {
                // These are subclasses of SocketException, so they must be caught before it; a
                // BindException here means the local port is already taken, and the server stops.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // No socket is passed because this block is left here and its try-with-resources
                // has already closed the listening socket.
                stopServer(taskService, dirWatcherTask, null, !appConfig.DISABLE_FORCE_EXIT());
            } catch (SocketException e) {
                // This is the normal way out after stopServer closes the socket, so it is logged
                // at info level rather than as an error.
                LOGGER.info("Flowix socket connection closed");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Flowix socket connection failed", e);
            }

        } catch (Exception e) {
            LOGGER.severe(e.getMessage());
            Sentry.captureException(e);
        }
    }

    /**
     * Only the logger of the app package gets the configured level; root handlers whose class
     * lives in the app package are opened to FINEST so the logger level alone decides what they
     * print, while other handlers keep their own level.
     */
    private static void configureLogging(AppConfig appConfig) {
        Logger logger = Logger.getLogger(APP_PACKAGE);
        logger.setLevel(appConfig.LOG_LEVEL());

        for (var h : Logger.getLogger("").getHandlers()) {
            if (h.getClass().getName().startsWith(APP_PACKAGE)) {
                h.setLevel(Level.FINEST);
            }
        }
    }

    private void launchStubServer(ScheduledExecutorService taskService, AppConfig appConfig) {
        taskService.submit(() -> {
            // The socket is stored in the field inside the resource clause so stopServer can close
            // it and end the blocked accept from another thread.
            try (ServerSocket stubServer = stubServerSocket = new ServerSocket(appConfig.TARGET_PORT())) {
                while (running) {
                    try (Socket stubSocket = stubServer.accept()) {
                        InputStream in = stubSocket.getInputStream();
                        int b;
                        while ((b = in.read()) != -1) {
                            // For example, the bytes 5, 9, 0 make the loop read two bytes and
                            // close on the third; the later close by try-with-resources has no
                            // effect on an already closed socket.
                            if (b == 0) {
                                stubSocket.close();
                                break;
                            }
                        }
                    }
                }
            } catch (BindException | ConnectException | NoRouteToHostException | PortUnreachableException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            } catch (SocketException e) {
                LOGGER.info("stub socket connection closed");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "stub socket connection failed", e);
            }
        });
    }

    private void initSentry(AppConfig appConfig) {
        // With --disable-sentry, Sentry is never initialised.
        if (appConfig.DISABLE_SENTRY()) return;

        // Version and system properties are read once here and captured by the callback below, so
        // each sent event reuses the same values.
        var versionAndBuild = getVersionAndBuild();
        var system = System.getProperties();

        Sentry.init(options -> {
            options.setDsn(STAT_DSN);
            options.setEnvironment(appConfig.ENVIRONMENT());
            // A rate of 1.0 samples every transaction.
            options.setTracesSampleRate(1.0);
            if (appConfig.ENVIRONMENT().equals("develop")) {
                options.setDebug(true);
            }
            // Runs for each outgoing event and adds the app, operating system and session context;
            // returning the event unchanged in all other respects means nothing is dropped.
            options.setBeforeSend((event, _) -> {
                io.sentry.protocol.App app = new io.sentry.protocol.App();
                app.setAppName("FlowixServer");
                // Version "1.4" with build "77" gives "1.4:77"; a key missing from
                // version.properties shows as "null" in its place.
                app.setAppVersion("%s:%s".formatted(versionAndBuild.getKey(), versionAndBuild.getValue()));
                Contexts contexts = event.getContexts();
                contexts.setApp(app);

                final OperatingSystem os = new OperatingSystem();
                os.setName(system.getProperty("os.name"));
                os.setVersion(system.getProperty("os.version"));
                contexts.setOperatingSystem(os);

                final var context = new TraceMetadata(
                        this.sessionId,
                        system.getProperty("user.country"),
                        system.getProperty("user.timezone"),
                        system.getProperty("user.language")
                );
                contexts.set("context", context);

                return event;
            });
        });
    }

    /**
     * Reads version and build.timestamp from the classpath file version.properties; on an
     * IOException both become empty strings, and a missing key yields null.
     */
    private static AbstractMap.SimpleEntry<String, String> getVersionAndBuild() {
        var version = "";
        var build = "";
        try (InputStream is = SocketProxy.class.getResourceAsStream("/version.properties")) {
            var props = new Properties();
            props.load(is);
            version = props.getProperty("version");
            build = props.getProperty("build.timestamp");
            LOGGER.info("App version: %s, build: %s".formatted(version, build));
        } catch (IOException e) {
            version = "";
            build = "";
            LOGGER.severe(e.getMessage());
        }

        return new AbstractMap.SimpleEntry<>(version, build);
    }

    /**
     * Reachability is checked once at startup; after that, every ClientReadyEvent creates its own
     * StatisticService and schedules its sendAndClear every 15 s, starting 15 s later.
     */
    private void initStatistics(ScheduledExecutorService taskService, AsyncEventBus eventBus, AppConfig appConfig) {
        AppSender appSender = new HttpSender(STAT_HOST);
        if (appSender.isAccessible(STAT_HOST_CHECKING_TIMEOUT)) {
            LOGGER.finest("Stat service available");
            eventBus.subscribe(ClientReadyEvent.class, _ -> {
                var statService = new StatisticService(new SentryMetricsProvider(), this.sessionId, eventBus);
                taskService.scheduleWithFixedDelay(statService::sendAndClear, STAT_SENDING_PERIOD, STAT_SENDING_PERIOD, TimeUnit.SECONDS);
            });
        } else {
            LOGGER.severe("Stat service unavailable");
        }
    }

    /**
     * Order matters: clearing running first stops both accept loops from taking more work, and
     * closing the server socket last (null when the local port could not be bound) unblocks the
     * pending accept with a SocketException. The finally block always runs, so with forceExit the
     * JVM exits even when an exception was thrown.
     */
    private void stopServer(ScheduledExecutorService taskService, DirWatcherTask dirWatcherTask, ServerSocket serverSocket, boolean forceExit) {
        running = false;
        try {
            LOGGER.info("Server stopping. forceExit=" + forceExit);

            LOGGER.info("Closing directory watcher");
            dirWatcherTask.close();

            LOGGER.info("Shutting down task service");
            // shutdown accepts no new tasks and lets running ones finish; if they are not done
            // within 1 s, shutdownNow interrupts them and drops queued ones.
            taskService.shutdown();
            boolean terminated = taskService.awaitTermination(1, TimeUnit.SECONDS);
            LOGGER.finest("Task service termination result: " + terminated);
            if (!terminated) {
                LOGGER.finest("Task service did not terminate in time. Calling shutdownNow");
                taskService.shutdownNow();
                LOGGER.finest("shutdownNow called");
            }

            LOGGER.info("Closing server socket");
            if (serverSocket != null) serverSocket.close();
            // The stub server's blocked accept ends only when its socket is closed.
            if (stubServerSocket != null) stubServerSocket.close();
        } catch (IOException | InterruptedException e) {
            Sentry.captureException(e, scope -> scope.setExtra("sessionId", this.sessionId.toString()));
            // The error is reported with the session id and rethrown; the finally block still
            // runs, so a forced exit still happens.
            throw new RuntimeException(e);
        } finally {
            if (forceExit) {
                LOGGER.info("Calling System.exit(0)");
                System.exit(0);
            } else {
                LOGGER.info("Resetting LogManager");
                // Without a forced exit the JVM keeps running, so reset closes and removes all log
                // handlers.
                LogManager.getLogManager().reset();
            }
        }
    }

}
