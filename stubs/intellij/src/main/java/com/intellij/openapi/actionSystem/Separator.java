// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
