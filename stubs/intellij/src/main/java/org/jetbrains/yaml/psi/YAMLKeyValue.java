// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

/** A "key: value" line; the value text has no quotes and no comment (empty for a nested mapping or list). */
public class YAMLKeyValue implements PsiElement {
    private final String keyText;
    private final String valueText;
    private final int offset;
    private final String text;

    public YAMLKeyValue(String keyText, String valueText, int offset, String text) {
        this.keyText = keyText;
        this.valueText = valueText;
        this.offset = offset;
        this.text = text;
    }

    public String getKeyText() {
        return keyText;
    }

    public String getValueText() {
        return valueText;
    }

    @Override
    public PsiElement[] getChildren() {
        return new PsiElement[0];
    }

    /** The offset of the key in the file. */
    @Override
    public int getTextOffset() {
        return offset;
    }

    @Override
    public String getText() {
        return text;
    }
}
