// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.fileChooser.ex;

import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.io.File;
import java.nio.file.Path;

/** A Swing save dialog; a name without one of the descriptor's extensions gets the first one added. */
public class FileSaverDialogImpl {
    private final FileSaverDescriptor descriptor;

    public FileSaverDialogImpl(FileSaverDescriptor descriptor, Project project) {
        this.descriptor = descriptor;
    }

    /** @return the chosen file, or null when cancelled */
    public VirtualFileWrapper save(Path baseDir, String filename) {
        JFileChooser chooser = new JFileChooser(baseDir != null ? baseDir.toFile() : null);
        chooser.setDialogTitle(descriptor.getTitle());
        String[] extensions = descriptor.getFileExtensions();
        if (extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(descriptor.getDescription(), extensions));
        }
        if (filename != null) {
            chooser.setSelectedFile(baseDir != null ? baseDir.resolve(filename).toFile() : new File(filename));
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (extensions.length > 0 && java.util.Arrays.stream(extensions).noneMatch(e -> file.getName().endsWith("." + e))) {
            return new VirtualFileWrapper(new File(file.getPath() + "." + extensions[0]));
        }
        return new VirtualFileWrapper(file);
    }
}
