package com.altenex.flowix.server;

import java.util.function.Consumer;

/**
 * Wraps lambdas that throw checked exceptions into plain Consumer and Runnable. A checked exception
 * is rethrown unchanged (sneaky), so it still reaches the caller's handlers.
 */
public final class Throwing {

    private Throwing() {
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    public static <T> Consumer<T> throwable(ThrowingConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw Throwing.<RuntimeException>sneaky(e);
            }
        };
    }

    public static Runnable throwable(ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Exception e) {
                throw Throwing.<RuntimeException>sneaky(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneaky(Exception e) throws E {
        throw (E) e;
    }
}
