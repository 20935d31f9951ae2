// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.psi;

/** A node of a file's syntax tree. */
public interface PsiElement {
    PsiElement[] getChildren();

    /** The offset of the element's main text (for a key/value, its key) in the file. */
    int getTextOffset();

    String getText();
}
