// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import java.awt.Component;

/** Data contexts: data is looked up from the component up through its parents (and a popup's invoker). */
public class DataManager {
    private static final String PROVIDER = "DataManager.DataProvider";
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public static void registerDataProvider(JComponent component, DataProvider provider) {
        component.putClientProperty(PROVIDER, provider);
    }

    public DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c instanceof JPopupMenu popup ? popup.getInvoker() : c.getParent()) {
                DataProvider provider = c instanceof DataProvider p ? p
                        : c instanceof JComponent j ? (DataProvider) j.getClientProperty(PROVIDER) : null;
                Object data = provider == null ? null : provider.getData(dataId);
                if (data != null) {
                    return data;
                }
            }
            return null;
        };
    }
}
