package com.altenex.flowix.server.events;

public record NotificationEvent(String serializedData) implements Event {
  public NotificationEvent(String message, boolean error) {
    // One-letter prefix, then the message: ("disk full", true) becomes "Edisk full".
    // Line breaks become spaces: the management protocol sends one message per line.
    this(((error ? "E" : "N") + message).strip().replaceAll("\\s*\\R\\s*", " "));
  }
}
