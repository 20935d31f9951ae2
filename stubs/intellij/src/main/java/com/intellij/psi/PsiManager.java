// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiFileImpl;
import org.jetbrains.yaml.psi.impl.YAMLParser;

/** Builds the syntax tree of a file from its current text: YAML for .yaml/.yml, plain text otherwise. */
public class PsiManager {
    public PsiManager(Project project) {
    }

    public static PsiManager getInstance(Project project) {
        return project.getService(PsiManager.class);
    }

    /** The file's tree, or null for a folder or a missing file. */
    public PsiFile findFile(VirtualFile file) {
        var document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) {
            return null;
        }
        String text = document.getText();
        String name = file.getName();
        PsiElement[] children = name.endsWith(".yaml") || name.endsWith(".yml")
                ? YAMLParser.parseDocuments(text) : new PsiElement[0];
        return new PsiFileImpl(file, text, children);
    }
}
