// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Parent/child tree of disposables: disposing a parent disposes its children first, latest first. */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();

    private Disposer() {
    }

    public static Disposable newDisposable() {
        return new Disposable() {
            @Override
            public void dispose() {
            }
        };
    }

    /**
     * No disposed state is kept, so a child registered under an already disposed parent is
     * accepted silently, unlike the platform's Disposer, which throws for that parent.
     */
    public static synchronized void register(Disposable parent, Disposable child) {
        Disposable old = PARENT.put(child, parent);
        if (old != null) {
            CHILDREN.get(old).remove(child);
        }
        CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            children = CHILDREN.remove(disposable);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null && CHILDREN.containsKey(parent)) {
                CHILDREN.get(parent).remove(disposable);
            }
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }
}
