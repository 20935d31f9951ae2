// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The notification groups by id; the host registers those of plugin.xml. */
public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    public void registerNotificationGroup(NotificationGroup group) {
        groups.put(group.getDisplayId(), group);
    }

    /** The registered group, or null. */
    public NotificationGroup getNotificationGroup(String groupId) {
        return groups.get(groupId);
    }
}
