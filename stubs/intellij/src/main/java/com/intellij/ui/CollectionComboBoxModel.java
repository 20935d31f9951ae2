// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A combo box model over a list; without a given selection the first item is selected. */
public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
    private final List<T> items;
    private T selection;

    public CollectionComboBoxModel(List<T> items) {
        this(items, items.isEmpty() ? null : items.get(0));
    }

    public CollectionComboBoxModel(List<T> items, @Nullable T selection) {
        this.items = new ArrayList<>(items);
        this.selection = selection;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setSelectedItem(Object item) {
        if (!Objects.equals(selection, item)) {
            selection = (T) item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selection;
    }

    /** Puts these items in place of the present ones; the selection stays as it is. */
    public void replaceAll(List<? extends T> newItems) {
        int oldSize = items.size();
        items.clear();
        items.addAll(newItems);
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 0, items.size() - 1);
        }
    }
}
