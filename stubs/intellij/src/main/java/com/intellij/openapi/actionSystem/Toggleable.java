// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

/** An action that is on or off; its buttons show the state kept in the presentation. */
public interface Toggleable {
    Key<Boolean> SELECTED_KEY = Key.create("selected");

    static boolean isSelected(Presentation presentation) {
        return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY));
    }

    static void setSelected(Presentation presentation, boolean selected) {
        presentation.putClientProperty(SELECTED_KEY, selected);
    }
}
