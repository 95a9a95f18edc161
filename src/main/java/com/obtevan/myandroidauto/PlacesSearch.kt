/*
 * Wraps a place query as a callable: an empty where searches near the point, otherwise within
 * where, still passing near.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.nav.Places

private class PlacesSearch(private val where: String, private val q: String, private val near: LatLng) :
    () -> List<Place> {
    override fun invoke(): List<Place> = if (where.isEmpty()) Places.search(q, near) else Places.searchIn(q, where, near)
}
