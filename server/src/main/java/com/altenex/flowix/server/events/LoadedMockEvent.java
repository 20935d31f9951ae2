/*
 * Event holding a map from mock ids to flags as JSON text from Utils.asJson; serialization
 * failures are thrown from the constructor.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.postgresql.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.UUID;

public record LoadedMockEvent(String serializedData) implements Event {
  public LoadedMockEvent(Map<UUID, Boolean> mockRules) throws JsonProcessingException {
    this(Utils.asJson(mockRules));
  }
}
