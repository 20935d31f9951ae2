// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.psi.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** A file with its text and top-level elements (none for a plain text file). */
public class PsiFileImpl implements PsiFile {
    private final VirtualFile file;
    private final String text;
    private final PsiElement[] children;

    public PsiFileImpl(VirtualFile file, String text, PsiElement[] children) {
        this.file = file;
        this.text = text;
        this.children = children;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public PsiElement[] getChildren() {
        return children.clone();
    }

    @Override
    public int getTextOffset() {
        return 0;
    }

    @Override
    public String getText() {
        return text;
    }
}
