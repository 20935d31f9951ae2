// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui;

/** An input validator that also says what is wrong with the input (null when it is fine). */
public interface InputValidatorEx extends InputValidator {
    String getErrorText(String inputString);
}
