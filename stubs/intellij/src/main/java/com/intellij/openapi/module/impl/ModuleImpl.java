// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

public class ModuleImpl extends UserDataHolderBase implements Module {
    private final String name;
    private final VirtualFile contentRoot;

    public ModuleImpl(String name, VirtualFile contentRoot) {
        this.name = name;
        this.contentRoot = contentRoot;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualFile getContentRoot() {
        return contentRoot;
    }
}
