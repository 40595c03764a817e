/*
 * Append-only byte buffer that grows its backing array as needed; toByteArray copies out exactly
 * the written bytes.
 */
package com.lorlanix.ui.exports.pdf

/** Growable byte sink for building the PDF body. */
class ByteSink(initial: Int = 64 * 1024) {
    private var buf = ByteArray(initial)
    var size = 0
        private set

    fun write(bytes: ByteArray) {
        if (size + bytes.size > buf.size) {
            var n = buf.size
            // Doubles the capacity until the write fits, e.g. capacity 65536 with 60000 used and
            // 10000 incoming grows to 131072.
            while (n < size + bytes.size) n *= 2
            buf = buf.copyOf(n)
        }
        bytes.copyInto(buf, size)
        size += bytes.size
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)
}
