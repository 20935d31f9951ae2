// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.UIManager;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** The platform icons the plugin uses: the look and feel's folder icon, and drawn signs for the others. */
public final class AllIcons {
    private AllIcons() {
    }

    public static final class Nodes {
        public static final Icon Folder =
                UIManager.getIcon("Tree.closedIcon") != null ? UIManager.getIcon("Tree.closedIcon") : new Sign("\u25A0");
    }

    public static final class Diff {
        public static final Icon Remove = new Sign("\u2212");
    }

    public static final class General {
        public static final Icon ContextHelp = new Sign("?");
    }

    /** A 16x16 icon showing one sign in the component's foreground colour. */
    private record Sign(String text) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(c != null ? c.getForeground() : java.awt.Color.DARK_GRAY);
            g2.setFont(new Font(Font.DIALOG, Font.BOLD, 13));
            FontMetrics metrics = g2.getFontMetrics();
            g2.drawString(text, x + (16 - metrics.stringWidth(text)) / 2, y + (16 + metrics.getAscent() - metrics.getDescent()) / 2);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
