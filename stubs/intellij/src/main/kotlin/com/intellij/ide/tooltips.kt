// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.ide

import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

/** Sets the tooltip from HTML, or removes it for null. */
fun JComponent.setToolTipText(text: HtmlChunk?) {
    toolTipText = text?.let { "<html><body>$it</body></html>" }
}
