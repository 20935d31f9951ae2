// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util;

public interface Consumer<T> {
    void consume(T t);
}
