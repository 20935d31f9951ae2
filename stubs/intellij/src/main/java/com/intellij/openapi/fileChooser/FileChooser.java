// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import javax.swing.JFileChooser;
import java.awt.Component;
import java.io.File;

/** Picks a file with a Swing file chooser. */
public final class FileChooser {
    private FileChooser() {
    }

    /** Shows the chooser (at toSelect, else the project folder) and gives the chosen file to the consumer; nothing on cancel. */
    public static void chooseFile(FileChooserDescriptor descriptor, Project project, Component parent,
                                  VirtualFile toSelect, Consumer<? super VirtualFile> callback) {
        JFileChooser chooser = new JFileChooser(project != null ? project.getBasePath() : null);
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setFileSelectionMode(descriptor.isChooseFolders()
                ? (descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
                : JFileChooser.FILES_ONLY);
        if (toSelect != null) {
            File file = toSelect.toNioPath().toFile();
            if (file.isDirectory()) {
                chooser.setCurrentDirectory(file);
            } else {
                chooser.setSelectedFile(file);
            }
        }
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            VirtualFile chosen = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(chooser.getSelectedFile());
            if (chosen != null) {
                callback.consume(chosen);
            }
        }
    }
}
