// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    /** The descendants of element (not element itself) of the given type, in file order. */
    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> aClass) {
        List<T> found = new ArrayList<>();
        if (element != null) {
            collect(element, aClass, found);
        }
        return found;
    }

    private static <T extends PsiElement> void collect(PsiElement element, Class<? extends T> aClass, List<T> found) {
        for (PsiElement child : element.getChildren()) {
            if (aClass.isInstance(child)) {
                found.add(aClass.cast(child));
            }
            collect(child, aClass, found);
        }
    }
}
