// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui;

/** Accepts any input that is not empty or blank. */
public class NonEmptyInputValidator implements InputValidatorEx {
    @Override
    public boolean checkInput(String inputString) {
        return inputString != null && !inputString.isBlank();
    }

    @Override
    public boolean canClose(String inputString) {
        return checkInput(inputString);
    }

    @Override
    public String getErrorText(String inputString) {
        return checkInput(inputString) ? null : "Value cannot be empty";
    }
}
