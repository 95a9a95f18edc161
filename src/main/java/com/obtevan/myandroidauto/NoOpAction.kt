/*
 * A zero-argument action that does nothing, for use where a callback is required.
 */
package com.obtevan.myandroidauto

internal object NoOpAction : () -> Unit {
    override fun invoke() {

    }
}
