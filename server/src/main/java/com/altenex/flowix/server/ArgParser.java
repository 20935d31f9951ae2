/*
 * Turns command-line tokens of the form key or key=value into an AppConfig. parse first collects
 * each recognised value into a map keyed by Arg, then converts it with a per-type helper. Each
 * helper falls back to the Arg default when the value is absent, and logs when the value cannot be
 * used. The Arg enum holds every key with its default, and the two path defaults are computed
 * against the jar location when the enum is initialised. containsHelp reads the raw tokens on its
 * own and does not depend on parse.
 */
package com.altenex.flowix.server;

import com.altenex.flowix.server.fs.FSUtils;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public final class ArgParser {

    private static final Logger LOGGER = Logger.getLogger(ArgParser.class.getName());
    /**
     * Raw tokens exactly as passed in; both parse and containsHelp read them.
     */
    private final String[] args;

    public AppConfig parse() {
        // A repeated key overwrites its earlier value, so the last occurrence wins.
        Map<Arg, String> arguments = new HashMap<>(args.length);
        for (var arg : args) {
            // Only the text between the first and second '=' is kept. A bare key, or one with an
            // empty value such as "-lp=", splits to a single element and gets "true". For "-lp=",
            // getIntArgOrDefault then fails to parse "true" and falls back to 10001.
            var pair = arg.split("=");
            var k = pair[0];
            var v = pair.length == 1 ? "true" : pair[1];
            if (k.equals(Arg.LOCAL_PORT.key)) {
                arguments.put(Arg.LOCAL_PORT, v);
            } else if (k.equals(Arg.TARGET_PORT.key)) {
                arguments.put(Arg.TARGET_PORT, v);
            } else if (k.equals(Arg.MANAGE_PORT.key)) {
                arguments.put(Arg.MANAGE_PORT, v);
            } else if (k.equals(Arg.TARGET_HOST.key)) {
                // The value is checked by parsing it as a URI authority, but the raw value is what
                // gets stored. "db.local:5432" passes and is stored with its port suffix. A value
                // whose authority has no host component gets a null host and is replaced by the
                // default.
                var host = URI.create("tcp://" + v).getHost();
                if (host == null) {
                    LOGGER.severe("Unknown host %s. The default value %s will be used".formatted(v, Arg.TARGET_HOST.defaultVal));
                    v = Arg.TARGET_HOST.defaultVal.toString();
                }
                arguments.put(Arg.TARGET_HOST, v);
            } else if (k.equals(Arg.MOCK_PATH.key)) {
                arguments.put(Arg.MOCK_PATH, v);
            } else if (k.equals(Arg.LOG_PATH.key)) {
                arguments.put(Arg.LOG_PATH, v);
            } else if (k.equals(Arg.INCLUDE_TRACING_FILTERS.key)) {
                arguments.put(Arg.INCLUDE_TRACING_FILTERS, v);
            } else if (k.equals(Arg.EXCLUDE_TRACING_FILTERS.key)) {
                arguments.put(Arg.EXCLUDE_TRACING_FILTERS, v);
            } else if (k.equals(Arg.LOG_LEVEL.key)) {
                arguments.put(Arg.LOG_LEVEL, v);
            } else if (k.equals(Arg.DISABLE_FORCE_EXIT.key)) {
                arguments.put(Arg.DISABLE_FORCE_EXIT, v);
            } else if (k.equals(Arg.DISABLE_SENTRY.key)) {
                arguments.put(Arg.DISABLE_SENTRY, v);
            } else if (k.equals(Arg.ENABLE_STATISTICS.key)) {
                arguments.put(Arg.ENABLE_STATISTICS, v);
            } else if (k.equals(Arg.ENVIRONMENT.key)) {
                arguments.put(Arg.ENVIRONMENT, v);
            } else if (k.equals(Arg.AUTONOMOUS_MODE.key)) {
                arguments.put(Arg.AUTONOMOUS_MODE, v);
            } else {
                // Unrecognised keys are only logged and skipped. "-help" also lands here, because
                // it is handled by containsHelp instead.
                LOGGER.warning(String.format("Unknown CL attribute %s", k));
            }
        }

        // Flags are absent from the map unless given. Boolean.parseBoolean(null) is false, so
        // missing flags are off. Any value other than a case-insensitive "true", such as
        // "--autonomous=yes", is also off.
        return new AppConfig(
                getIntArgOrDefault(Arg.LOCAL_PORT, arguments),
                getIntArgOrDefault(Arg.TARGET_PORT, arguments),
                getIntArgOrDefault(Arg.MANAGE_PORT, arguments),
                getStringArgOrDefault(Arg.TARGET_HOST, arguments),
                getStringArgOrDefault(Arg.MOCK_PATH, arguments),
                getStringArgOrDefault(Arg.LOG_PATH, arguments),
                getList(Arg.INCLUDE_TRACING_FILTERS, arguments),
                getList(Arg.EXCLUDE_TRACING_FILTERS, arguments),
                getLogLevel(arguments.get(Arg.LOG_LEVEL)),
                Boolean.parseBoolean(arguments.get(Arg.DISABLE_FORCE_EXIT)),
                Boolean.parseBoolean(arguments.get(Arg.DISABLE_SENTRY)),
                Boolean.parseBoolean(arguments.get(Arg.ENABLE_STATISTICS)),
                getStringArgOrDefault(Arg.ENVIRONMENT, arguments),
                Boolean.parseBoolean(arguments.get(Arg.AUTONOMOUS_MODE))
        );
    }

    /**
     * Needs the token to equal the key exactly, so "-help=true" does not count.
     */
    public boolean containsHelp() {
        return Arrays.stream(args).anyMatch(arg -> arg.equals(Arg.HELP.key));
    }

    private int getIntArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            // The defaults are boxed Integers, so the cast unboxes them. This only works for the
            // three port args.
            return (int) arg.defaultVal;
        }
        var v = arguments.get(arg);
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            LOGGER.severe(String.format("Unknown argument value %s. Default value %s will be used", v, arg.defaultVal));
            return (int) arg.defaultVal;
        }
    }

    private String getStringArgOrDefault(Arg arg, Map<Arg, String> arguments) {
        if (!arguments.containsKey(arg)) {
            return (String) arg.defaultVal;
        }
        return arguments.get(arg);
    }

    /**
     * Accepts only the four upper-case names. Anything else, including "info" or "WARNING", logs
     * an error and gives the INFO default.
     */
    private Level getLogLevel(String arg) {
        if (arg == null) {
            return (Level) Arg.LOG_LEVEL.defaultVal;
        }
        Level level;
        switch (arg) {
            case "SEVERE" -> level = Level.SEVERE;
            case "INFO" -> level = Level.INFO;
            case "FINEST" -> level = Level.FINEST;
            case "OFF" -> level = Level.OFF;
            default -> {
                LOGGER.severe("Unknown log level " + arg);
                level = (Level) Arg.LOG_LEVEL.defaultVal;
            }
        }
        return level;
    }

    /**
     * Splits on commas, trims each item and drops blanks, so " a, ,b " becomes [a, b]. An absent
     * key gives an empty list, never null.
     */
    private List<String> getList(Arg arg, Map<Arg, String> arguments) {
        return arguments.containsKey(arg)
                ? Arrays.stream(arguments.get(arg).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()
                : Collections.emptyList();
    }

    /**
     * Pairs each command-line key with the default used when it is missing or unusable. HELP and
     * the two filter args have null defaults because they are never read through the default
     * helpers.
     */
    @RequiredArgsConstructor
    public enum Arg {
        LOCAL_PORT("-lp", 10001),
        TARGET_PORT("-tp", 5432),
        MANAGE_PORT("-mp", 7777),
        TARGET_HOST("-th", "localhost"),
        /**
         * Resolved once, when the enum is initialised, to a "mocks" or "traces" folder next to the
         * jar.
         */
        MOCK_PATH("--mock-path", getDefaultPath("mocks")),
        LOG_PATH("--trace-path", getDefaultPath("traces")),
        HELP("-help", null),
        INCLUDE_TRACING_FILTERS("--include-tracing-filters", null),
        EXCLUDE_TRACING_FILTERS("--exclude-tracing-filters", null),
        LOG_LEVEL("-ll", Level.INFO),
        DISABLE_FORCE_EXIT("--disable-force-exit", false),
        DISABLE_SENTRY("--disable-sentry", false),
        ENABLE_STATISTICS("--enable-statistics", false),
        ENVIRONMENT("-env", "production"),
        AUTONOMOUS_MODE("--autonomous", false),
        ;

        final String key;
        final Object defaultVal;

        /**
         * Any checked exception from locating the jar is rethrown without being declared.
         */
        @SneakyThrows
        private static String getDefaultPath(String name) {
            var jarPath = FSUtils.getJarPath();
            return jarPath.resolve(Paths.get(name)).toString();
        }
    }
}
