// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
    MessageBusConnection connect();

    /** A connection that is disconnected when parentDisposable is disposed. */
    MessageBusConnection connect(Disposable parentDisposable);

    /** A proxy of the listener interface that calls every subscriber of this bus and its child buses, in order, in the caller's thread. */
    <L> L syncPublisher(Topic<L> topic);
}
