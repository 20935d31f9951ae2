package com.altenex.flowix.jbplugin.internal

/**
 * Writes value as 4 bytes, most significant first, at offset.
 */
fun ByteArray.int4(offset: Int, value: Int) {
    this[offset] = (value ushr 24).toByte()
    this[offset + 1] = (value ushr 16).toByte()
    this[offset + 2] = (value ushr 8).toByte()
    this[offset + 3] = value.toByte()
}
