/*
 * Base for generators that wrap another generator of comparable values and return string tokens;
 * each subclass supplies getToken.
 */
package com.altenex.flowix.server.datagen;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class TokenGenDecorator<T extends Comparable<T>> implements TokenGenerator<String> {
  protected final TokenGenerator<T> wrapped;

  @Override
  public abstract String getToken();
}
