// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final String description;
    private final String[] extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, false, false, false, false, false);
        setTitle(title);
        this.description = description;
        this.extensions = extensions;
    }

    public String getDescription() {
        return description;
    }

    public String[] getFileExtensions() {
        return extensions;
    }
}
