// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** The text of a file, held in a Swing document that editors show; knows whether it differs from the disk. */
public class DocumentImpl implements Document {
    private final PlainDocument swingDocument = new PlainDocument();
    private boolean modified;

    public DocumentImpl(String text) {
        setText(text);
        modified = false;
        swingDocument.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public PlainDocument getSwingDocument() {
        return swingDocument;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public String getText() {
        try {
            return swingDocument.getText(0, swingDocument.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setText(CharSequence text) {
        try {
            swingDocument.replace(0, swingDocument.getLength(), text.toString(), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
