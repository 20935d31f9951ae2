// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;

/** A colour with a light and a dark variant; the stand-in host has a light theme, so the light one is used. */
public class JBColor extends Color {
    public JBColor(int rgb, int darkRgb) {
        super(rgb);
    }

    /** The Look and Feel's colour of this name, or the default when it has none. */
    public static Color namedColor(String propertyName, Color defaultColor) {
        Color color = UIManager.getColor(propertyName);
        return color != null ? color : defaultColor;
    }
}
