/*
 * Starts navigation on the session once a route arrives; a null route is ignored, whatever the
 * problem text.
 */
package com.obtevan.myandroidauto.carlink

import app.carlink.media.CarSession
import app.geo.Route

internal class NearestFuelCallback(private val session: CarSession) : (Route?, String?) -> Unit {
    override fun invoke(route: Route?, problem: String?) {
        if (route != null) session.navigator.startNavigation()
    }
}
