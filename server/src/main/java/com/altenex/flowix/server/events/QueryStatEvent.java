/*
 * Event holding a Query as JSON text from Utils.asJson; the convenience constructor throws
 * JsonProcessingException when serialization fails.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.postgresql.Utils;
import com.altenex.flowix.server.stats.app.Query;
import com.fasterxml.jackson.core.JsonProcessingException;

public record QueryStatEvent(String serializedData) implements Event {
  public QueryStatEvent(Query query) throws JsonProcessingException {
    this(Utils.asJson(query));
  }
}
