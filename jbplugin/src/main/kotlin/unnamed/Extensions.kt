/*
 * Declares no-op extension stubs and a helper that calls the platform's withExtensionFilter by
 * reflection, using the one-string overload for a single extension and the string-plus-array
 * overload otherwise.
 */
package unnamed

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.fileChooser.FileChooserDescriptor

// No-op stubs.
fun FileChooserDescriptor.withExtensionFilter(vararg ignored: String) {}
fun ActionToolbar.updateActionsAsync() {}

// Calls the platform's withExtensionFilter reflectively; returns the descriptor unchanged when it is missing.
fun FileChooserDescriptor.withExtensionFilterCompat(vararg extensions: String): FileChooserDescriptor {
    return try {
        if (extensions.size == 1) {
            val method = FileChooserDescriptor::class.java.getMethod("withExtensionFilter", String::class.java)
            method.invoke(this, extensions[0]) as FileChooserDescriptor
        } else {
            val method = FileChooserDescriptor::class.java.getMethod("withExtensionFilter", String::class.java, Array<String>::class.java)
            // For "json", "yaml", "yml" this passes "json" and the array ["yaml", "yml"]; at least
            // one extension is needed because extensions[0] is always read.
            method.invoke(this, extensions[0], extensions.copyOfRange(1, extensions.size)) as FileChooserDescriptor
        }
    } catch (e: NoSuchMethodException) {
        this
    }
}
