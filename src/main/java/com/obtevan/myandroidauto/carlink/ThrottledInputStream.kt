/*
 * Wraps another stream and slows reads to a fixed byte rate measured from construction: each read
 * adds to a running byte count, then sleeps the calling thread if the count has run ahead of the
 * allowed pace.
 */
package com.obtevan.myandroidauto.carlink

import android.os.SystemClock
import java.io.InputStream

/**
 * Okumayı [bytesPerSecond] hızıyla sınırlayan akış. İlk [burstBytes] bayt beklemeden verilir,
 * sonrasında gerekli süre dolana kadar okuyan thread uyutulur.
 */
class ThrottledInputStream(
    private val inner: InputStream,
    private val bytesPerSecond: Int = 256 * 1024,
    private val burstBytes: Long = 384 * 1024L,
) : InputStream() {

    private val startAt = SystemClock.elapsedRealtime()
    private var sent = 0L

    override fun read(): Int {
        val b = inner.read()
        if (b >= 0) { sent += 1; pace() }
        return b
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Caps each bulk read at an eighth of the per-second rate (32768 bytes with the defaults),
        // so one call cannot get far ahead of the pace.
        val chunk = Math.min(length, bytesPerSecond / 8)
        val n = inner.read(buffer, offset, chunk)
        if (n > 0) { sent += n; pace() }
        return n
    }

    private fun pace() {
        val over = sent - burstBytes
        if (over <= 0) return
        // Computes when the bytes past the burst are due. For example, 262144 bytes over the burst
        // at 262144 bytes/s are due at 1000 ms; if only 400 ms have passed, the thread sleeps 600
        // ms.
        val dueMs = over * 1000 / bytesPerSecond
        val nowMs = SystemClock.elapsedRealtime() - startAt
        if (dueMs > nowMs) {
            try { Thread.sleep(dueMs - nowMs) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    override fun skip(n: Long) = inner.skip(n)
    override fun available() = inner.available()
    override fun close() = inner.close()
}
