package com.altenex.flowix.jbplugin.internal

enum class TemporalKind {
    DATE,
    TIME,
    DATE_TIME,

    /**
     * The separate semicolon ends the constant list so members may follow.
     */
    ;
}
