/*
 * Presents bytes pushed from the adapter side as a blocking stream for the reader. A read waits up
 * to 5 s for the first byte, then takes only bytes already queued. close only sets a flag, so
 * bytes still queued can be read after it.
 */
package com.obtevan.myandroidauto.obd

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Byte queue exposed as a blocking InputStream for the synthetic adapter. */
class QueueInputStream : InputStream() {
    private val queue = LinkedBlockingQueue<Byte>()
    @Volatile var closed = false

    fun push(bytes: ByteArray) = bytes.forEach { queue.put(it) }

    override fun read(): Int {
        val b = queue.poll(5, TimeUnit.SECONDS) ?: return -1
        // The mask makes a 0xFF byte read as 255 rather than -1, the end-of-stream value.
        return b.toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // A timeout while open returns 0, so the caller can poll again; -1 comes only after close.
        val first = queue.poll(5, TimeUnit.SECONDS) ?: return if (closed) -1 else 0
        b[off] = first
        var n = 1
        while (n < len) {
            val next = queue.poll() ?: break
            b[off + n] = next
            n++
        }
        return n
    }

    override fun available(): Int {
        // Once closed and drained, this throws instead of returning 0.
        if (closed && queue.isEmpty()) throw IOException("adapter link closed")
        return queue.size
    }

    override fun close() {
        closed = true
    }
}
