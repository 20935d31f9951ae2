/*
 * States of a mock rule; only DISABLED maps to enabled false.
 */
package com.altenex.flowix.server.data;

public enum MockState {
    ON_FLY,
    DISABLED,
    CORRUPTED
}
