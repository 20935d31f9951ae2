// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Moves this file to target, creating target's folder and replacing an existing target. */
fun Path.move(target: Path): Path {
    target.parent?.let { Files.createDirectories(it) }
    return Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
}
