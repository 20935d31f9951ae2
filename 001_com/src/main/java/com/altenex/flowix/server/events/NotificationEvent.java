package com.altenex.flowix.server.events;

public record NotificationEvent(String serializedData) implements Event {
  public NotificationEvent(String message, boolean error) {
    // One-letter prefix, then the message: ("disk full", true) becomes "Edisk full".
    this((error ? "E" : "N") + message);
  }
}
