/*
 * Passes a route lookup's route and problem text to a thread waiting on the latch.
 */
package com.obtevan.myandroidauto.carlink

import app.geo.Route
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class PreviewCallback(
    private val found: Ref.ObjectRef<Route?>,
    private val problem: Ref.ObjectRef<String?>,
    private val latch: CountDownLatch
) : (Route?, String?) -> Unit {
    override fun invoke(route: Route?, thrown: String?) {
        found.element = route
        problem.element = thrown
        // Counted down last, so the waiter reads both values already set.
        latch.countDown()
    }
}
