// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

/** One YAML document of a file; its children are its key/value lines. */
public class YAMLDocument implements PsiElement {
    private final int offset;
    private final String text;
    private final List<YAMLKeyValue> keyValues;

    public YAMLDocument(int offset, String text, List<YAMLKeyValue> keyValues) {
        this.offset = offset;
        this.text = text;
        this.keyValues = keyValues;
    }

    @Override
    public PsiElement[] getChildren() {
        return keyValues.toArray(PsiElement[]::new);
    }

    @Override
    public int getTextOffset() {
        return offset;
    }

    @Override
    public String getText() {
        return text;
    }
}
