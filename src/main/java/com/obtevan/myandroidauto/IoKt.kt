/*
 * Runs a callback on the main thread of the given context once a ListenableFuture finishes,
 * passing its result or its failure.
 */
@file:JvmName("IoKt")

package com.obtevan.myandroidauto

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

fun <T> ListenableFuture<T>.onMain(context: Context, onResult: (T?, Throwable?) -> Unit) {
    Futures.addCallback(
        this,
        object : FutureCallback<T> {
            // Success passes (result, null) and failure (null, error), so a successful null result
            // arrives as both null.
            override fun onSuccess(result: T) = onResult(result, null)

            override fun onFailure(t: Throwable) = onResult(null, t)
        },
        ContextCompat.getMainExecutor(context),
    )
}
