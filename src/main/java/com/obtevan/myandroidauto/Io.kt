/*
 * Runs blocks on three shared background threads, returning a future completed with each block's
 * value or its thrown error.
 */
package com.obtevan.myandroidauto

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors

/** Small thread pool for background work. */
object Io {
    private val executor = Executors.newFixedThreadPool(3)

    @JvmStatic
    fun <T> run(block: () -> T): ListenableFuture<T> {
        val future = SettableFuture.create<T>()
        executor.execute {
            // Catching Throwable, not just Exception, ensures every future completes.
            try {
                future.set(block())
            } catch (t: Throwable) {
                future.setException(t)
            }
        }
        return future
    }
}
