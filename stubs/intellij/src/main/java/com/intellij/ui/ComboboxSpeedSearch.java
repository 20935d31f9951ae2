// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import java.util.Locale;
import java.util.function.Function;

/**
 * Typing in a combo box selects the first item whose text starts with the typed letters (or, failing that, contains
 * them); letters typed within a second of each other add up.
 */
public class ComboboxSpeedSearch implements JComboBox.KeySelectionManager {
    private final Function<Object, String> textGetter;
    private String typed = "";
    private long lastKeyTime;

    private ComboboxSpeedSearch(Function<Object, String> textGetter) {
        this.textGetter = textGetter;
    }

    @SuppressWarnings("unchecked")
    public static <T> ComboboxSpeedSearch installSpeedSearch(JComboBox<T> comboBox, Function<? super T, String> textGetter) {
        ComboboxSpeedSearch search = new ComboboxSpeedSearch(item -> item == null ? "" : textGetter.apply((T) item));
        comboBox.setKeySelectionManager(search);
        return search;
    }

    @Override
    public int selectionForKey(char key, ComboBoxModel<?> model) {
        long now = System.currentTimeMillis();
        typed = (now - lastKeyTime < 1000 ? typed : "") + Character.toLowerCase(key);
        lastKeyTime = now;
        for (boolean prefix : new boolean[]{true, false}) {
            for (int i = 0; i < model.getSize(); i++) {
                String text = textGetter.apply(model.getElementAt(i)).toLowerCase(Locale.ROOT);
                if (prefix ? text.startsWith(typed) : text.contains(typed)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
