/*
 * Pure math over latitude/longitude pairs with no stored state: spherical distance and initial
 * bearing, conversion between degrees and Web-Mercator world pixels at an integer zoom, and
 * point-to-segment distance. worldX/worldY and lonFromWorldX/latFromWorldY are inverse pairs built
 * on worldSize, so a pixel value only maps back to the right coordinate at the zoom it was
 * computed with.
 */
package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/** Web-Mercator world-pixel math and distance helpers (no Android deps). */
object Geo {

    /**
     * Mean Earth radius; every meter result scales linearly with it.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0
    const val TILE_SIZE = 256

    /** Haversine distance in meters. */
    fun distanceM(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        // 2·R·asin(√h) turns the haversine term into arc length, e.g. one degree of latitude gives
        // about 111.2 km.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    /** Great-circle initial bearing a→b in degrees (0 = north). */
    fun bearing(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking the remainder maps it into [0, 360), so
        // -90 becomes 270 (due west).
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    // --- Web-Mercator world pixels at the given zoom ---

    fun worldSize(zoom: Int): Double = TILE_SIZE * 2.0.pow(zoom)

    fun worldX(lon: Double, zoom: Int): Double =
        (lon + 180.0) / 360.0 * worldSize(zoom)

    fun worldY(lat: Double, zoom: Int): Double {
        // Clamping to ±85.0511 keeps tan and 1/cos finite near the poles; latitude 0 at zoom 0
        // gives y = 128, the vertical middle of the 256-pixel world.
        val latRad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val y = (1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2
        return y * worldSize(zoom)
    }

    fun lonFromWorldX(x: Double, zoom: Int): Double =
        x / worldSize(zoom) * 360.0 - 180.0

    fun latFromWorldY(y: Double, zoom: Int): Double {
        // Inverse of worldY: n is the Mercator y in radians, and atan(sinh(n)) recovers latitude.
        val n = PI - 2 * PI * y / worldSize(zoom)
        return Math.toDegrees(atan(sinh(n)))
    }

    /** Distance from a point to a segment, in meters (equirectangular, fine at city scale). */
    fun distanceToSegmentM(p: LatLng, a: LatLng, b: LatLng): Double {
        // Project around p using local meter planes.
        fun mx(ll: LatLng) = Math.toRadians(ll.lon) * cos(Math.toRadians(p.lat))
        fun my(ll: LatLng) = Math.toRadians(ll.lat)
        val ax = mx(a) - mx(p); val ay = my(a) - my(p)
        val bx = mx(b) - mx(p); val by = my(b) - my(p)
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is where the perpendicular from p meets the segment, clamped to the segment; a
        // zero-length segment uses endpoint a.
        val t = if (len2 == 0.0) 0.0 else ((-ax * dx + -ay * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        // Offsets are in radians, so multiplying by the radius yields meters.
        return hypot(cx, cy) * EARTH_RADIUS_M
    }

}
