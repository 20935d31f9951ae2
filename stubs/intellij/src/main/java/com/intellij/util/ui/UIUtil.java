// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** Look and Feel colours, and a walk over a component tree. */
public final class UIUtil {
    private UIUtil() {
    }

    public static Color getTextFieldBackground() {
        return UIManager.getColor("TextField.background");
    }

    public static Color getTextFieldForeground() {
        return UIManager.getColor("TextField.foreground");
    }

    public static Color getPanelBackground() {
        return UIManager.getColor("Panel.background");
    }

    public static Color getLabelForeground() {
        return UIManager.getColor("Label.foreground");
    }

    public static Color getListSelectionBackground(boolean focused) {
        return UIManager.getColor("List.selectionBackground");
    }

    /** The component and everything inside it, parents before children. */
    public static ComponentTraverser uiTraverser(Component root) {
        return new ComponentTraverser(root);
    }

    public static final class ComponentTraverser {
        private final Component root;

        private ComponentTraverser(Component root) {
            this.root = root;
        }

        /** The components of the tree that are of this type. */
        public <T> List<T> filter(Class<T> type) {
            List<T> result = new ArrayList<>();
            collect(root, type, result);
            return result;
        }

        private static <T> void collect(Component component, Class<T> type, List<T> result) {
            if (component == null) {
                return;
            }
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
            if (component instanceof Container container) {
                for (Component child : container.getComponents()) {
                    collect(child, type, result);
                }
            }
        }
    }
}
