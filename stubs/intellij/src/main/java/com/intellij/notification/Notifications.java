// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.notification;

import com.intellij.util.messages.Topic;

/** Listens to the notifications shown; the host subscribes to show them in its status line. */
public interface Notifications {
    Topic<Notifications> TOPIC = Topic.create("Notifications", Notifications.class);

    void notify(Notification notification);
}
