/*
 * Source of tokens; by default the string form is null for a null token and toString otherwise.
 */
package com.altenex.flowix.server.datagen;

public interface TokenGenerator<T> {

  T getToken();

  default String getTokenAsString() {
    T token = getToken();
    return token == null ? null : token.toString();
  }
}
