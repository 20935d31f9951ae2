// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import java.awt.Font;
import java.awt.Rectangle;

/** A plain text area over a document. */
public class EditorImpl implements Editor {
    private final DocumentImpl document;
    private final JTextArea textArea;

    public EditorImpl(DocumentImpl document) {
        this.document = document;
        this.textArea = new JTextArea(document.getSwingDocument());
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        textArea.setTabSize(4);
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public JComponent getContentComponent() {
        return textArea;
    }

    @Override
    public CaretModel getCaretModel() {
        return new CaretModel() {
            @Override
            public void moveToOffset(int offset) {
                textArea.setCaretPosition(Math.max(0, Math.min(offset, textArea.getDocument().getLength())));
            }

            @Override
            public int getOffset() {
                return textArea.getCaretPosition();
            }
        };
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return scrollType -> {
            try {
                Rectangle caret = textArea.modelToView2D(textArea.getCaretPosition()).getBounds();
                // This stub treats CENTER_UP and CENTER_DOWN the same as CENTER, and RELATIVE the
                // same as MAKE_VISIBLE; in IntelliJ each of these scroll types behaves
                // differently.
                if (scrollType != ScrollType.MAKE_VISIBLE && scrollType != ScrollType.RELATIVE) {
                    Rectangle visible = textArea.getVisibleRect();
                    caret = new Rectangle(caret.x, Math.max(0, caret.y - visible.height / 2), caret.width, visible.height);
                }
                textArea.scrollRectToVisible(caret);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
