// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.vfs.newvfs.events;

public class VFileCreateEvent extends VFileEvent {
    public VFileCreateEvent(String path) {
        super(path);
    }
}
