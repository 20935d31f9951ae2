/*
 * Holds a process id and a key together as one immutable value.
 */
package com.altenex.flowix.server.postgresql;

public record BackendKeyData(int pid, int key) {
}
