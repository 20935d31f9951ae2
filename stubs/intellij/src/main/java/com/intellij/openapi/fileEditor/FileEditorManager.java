// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens files of a project in plain text windows, one per file. Ctrl+S saves all documents; closing a window
 * saves its document, as the IDE saves on leaving an editor.
 */
public class FileEditorManager {
    private final Project project;
    private final Map<VirtualFile, JFrame> windows = new LinkedHashMap<>();
    private final Map<JFrame, EditorImpl> editors = new LinkedHashMap<>();
    private EditorImpl selected;

    public FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    /** Shows the file's window (opening it first if needed) and makes it the selected editor. Folders are not opened. */
    public void openFile(VirtualFile file) {
        JFrame window = windows.get(file);
        if (window == null) {
            DocumentImpl document = (DocumentImpl) FileDocumentManager.getInstance().getDocument(file);
            if (document == null) {
                return;
            }
            EditorImpl editor = new EditorImpl(document);
            window = new JFrame(file.getPath() + " [" + project.getName() + "]");
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            window.add(new JScrollPane(editor.getContentComponent()));
            editor.getContentComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke("ctrl S"), "save");
            editor.getContentComponent().getActionMap().put("save", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FileDocumentManager.getInstance().saveAllDocuments();
                }
            });
            JFrame frame = window;
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    selected = editors.get(frame);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    FileDocumentManager.getInstance().saveDocument(document);
                    forget(file);
                }
            });
            window.setSize(800, 600);
            window.setLocationByPlatform(true);
            windows.put(file, window);
            editors.put(window, editor);
        }
        selected = editors.get(window);
        window.setVisible(true);
        window.toFront();
    }

    public void closeFile(VirtualFile file) {
        JFrame window = windows.get(file);
        if (window != null) {
            FileDocumentManager.getInstance().saveDocument(editors.get(window).getDocument());
            window.dispose();
            forget(file);
        }
    }

    /** The editor of the window used last, or null when none is open. */
    public Editor getSelectedTextEditor() {
        return selected;
    }

    private void forget(VirtualFile file) {
        JFrame window = windows.remove(file);
        if (window != null && editors.remove(window) == selected) {
            selected = editors.isEmpty() ? null : editors.values().iterator().next();
        }
    }
}
