/*
 * Yields UUIDs. It uses a value from fromValues when there is one; otherwise it returns null when
 * shouldGenerateNull says so, or else a random version-4 UUID. convert parses text with
 * UUID.fromString.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;

import java.util.UUID;

public final class UUIDTokenGenerator extends BaseTokenGenerator<UUID> {

  public UUIDTokenGenerator(DataGenOptions options) {
    super(Oid.UUID, options);
  }

  @Override
  UUID convert(String str) throws NumberFormatException {
    return UUID.fromString(str);
  }

  @Override
  public UUID getToken() {
    return fromValues().orElseGet(() -> new SelectedValue<>(
        shouldGenerateNull() ? null : UUID.randomUUID()
    )).value();

  }
}
