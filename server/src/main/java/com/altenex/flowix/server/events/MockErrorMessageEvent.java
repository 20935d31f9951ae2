/*
 * Event holding a JSON array of two strings: the mock id, then all errors joined with no
 * separator, in the set's iteration order.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.postgresql.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Set;
import java.util.UUID;

public record MockErrorMessageEvent(String serializedData) implements Event {
  public MockErrorMessageEvent(
      UUID mockId,
      Set<String> errors
  ) throws JsonProcessingException {
    this(Utils.asJson(new String[] {mockId.toString(), String.join("", errors)}));
  }
}
