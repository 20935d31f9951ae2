// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.notification;

public enum NotificationType {
    IDE_UPDATE, INFORMATION, WARNING, ERROR
}
