// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A bus whose messages also reach its child buses (the project buses are children of the application's). */
public class MessageBusImpl implements MessageBus {
    private final List<MessageBusImpl> children = new CopyOnWriteArrayList<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private record Subscription(Connection connection, Topic<?> topic, Object handler) {
    }

    public MessageBusImpl(MessageBusImpl parent) {
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public MessageBusConnection connect() {
        return new Connection();
    }

    @Override
    public MessageBusConnection connect(Disposable parentDisposable) {
        Connection connection = new Connection();
        Disposer.register(parentDisposable, connection);
        return connection;
    }

    @Override
    public <L> L syncPublisher(Topic<L> topic) {
        Object proxy = Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(),
                new Class<?>[]{topic.getListenerClass()}, (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            default -> "syncPublisher(" + topic + ")";
                        };
                    }
                    deliver(topic, method, args);
                    return null;
                });
        return topic.getListenerClass().cast(proxy);
    }

    private void deliver(Topic<?> topic, Method method, Object[] args) throws Throwable {
        List<Object> handlers = new ArrayList<>();
        collect(topic, handlers);
        for (Object handler : handlers) {
            try {
                method.setAccessible(true);
                method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private void collect(Topic<?> topic, List<Object> handlers) {
        for (Subscription subscription : subscriptions) {
            if (subscription.topic() == topic) {
                handlers.add(subscription.handler());
            }
        }
        // Every topic reaches the child buses here, unlike the platform, where a topic has a
        // broadcast direction: to children by default, but it can also be none or to the parent.
        for (MessageBusImpl child : children) {
            child.collect(topic, handlers);
        }
    }

    private final class Connection implements MessageBusConnection {
        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            subscriptions.add(new Subscription(this, topic, handler));
        }

        @Override
        public void disconnect() {
            subscriptions.removeIf(subscription -> subscription.connection() == this);
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
