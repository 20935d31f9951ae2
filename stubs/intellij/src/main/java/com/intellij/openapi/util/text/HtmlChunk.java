// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.util.text;

/** A piece of HTML; {@link #text} holds plain text, escaped when written out. */
public final class HtmlChunk {
    private final String html;

    private HtmlChunk(String html) {
        this.html = html;
    }

    public static HtmlChunk text(String text) {
        return new HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br/>"));
    }

    @Override
    public String toString() {
        return html;
    }
}
