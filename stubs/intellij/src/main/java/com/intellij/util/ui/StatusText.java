// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.ui;

import javax.swing.JComponent;
import javax.swing.UIManager;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/** A grey text painted over an empty component, such as a text field's placeholder. */
public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        owner.repaint();
    }

    public void paint(Component owner, Graphics g) {
        if (text.isEmpty()) {
            return;
        }
        Insets insets = ((JComponent) owner).getInsets();
        g.setColor(UIManager.getColor("Label.disabledForeground"));
        g.setFont(owner.getFont());
        g.drawString(text, insets.left, insets.top + g.getFontMetrics().getAscent());
    }
}
