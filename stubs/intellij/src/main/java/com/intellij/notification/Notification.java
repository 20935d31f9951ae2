// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.notification;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class Notification {
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    /** Prints "[TYPE] title: content" to stdout and publishes it on the project's (or application's) bus. */
    public void notify(Project project) {
        System.out.println("[" + type + "] " + title + ": " + content);
        Application application = ApplicationManager.getApplication();
        if (project != null) {
            project.getMessageBus().syncPublisher(Notifications.TOPIC).notify(this);
        } else if (application != null) {
            application.getMessageBus().syncPublisher(Notifications.TOPIC).notify(this);
        }
    }
}
