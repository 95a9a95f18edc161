package com.obtevan.myandroidauto.nav

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Projects GPS positions onto a route polyline and yields progress along it. Segment search is
 * incremental (windowed around the last match) so the continuous feed stays cheap on long routes.
 */
class RouteFollower(val points: List<LatLng>) {

    class Fix(val index: Int, val alongM: Double, val offM: Double)

    /** Local flat-earth meters-per-degree of longitude at the polyline latitude. */
    private val kx = M_PER_DEGREE * cos(Math.toRadians(points.firstOrNull()?.lat ?: 0.0))
    /**
     * Equirectangular projection scaled at the first point's latitude, so distances drift on
     * routes far from it.
     */
    private val xs = DoubleArray(points.size) { points[it].lon * kx }
    private val ys = DoubleArray(points.size) { points[it].lat * M_PER_DEGREE }
    /**
     * Arc length in meters from the first point to each point; index 0 is 0.
     */
    private val cumulative: DoubleArray = DoubleArray(points.size).also { c ->
        for (i in 1 until points.size) {
            c[i] = c[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
        }
    }

    val lengthM: Double get() = cumulative.lastOrNull() ?: 0.0
    private var lastIndex = 0

    fun locate(p: LatLng): Fix? {
        // Fewer than two points give no segment to project onto.
        if (points.size < 2) return null
        val px = p.lon * kx
        val py = p.lat * M_PER_DEGREE
        val lastSeg = points.size - 2
        // Window runs 30 segments behind the last match to 300 ahead, clamped to the route.
        var fix = search(px, py, max(0, lastIndex - 30), min(lastSeg, lastIndex + 300))
        // Lost the line? Retry globally unless the window already covered the whole route.
        if (fix.offM > 60.0 && (lastIndex > 30 || lastSeg > lastIndex + 300)) {
            val global = search(px, py, 0, lastSeg)
            // The global result replaces the windowed one only if strictly closer.
            if (global.offM < fix.offM) fix = global
        }
        // The next call's window centers on this segment.
        lastIndex = fix.index
        return fix
    }

    private fun search(px: Double, py: Double, from: Int, to: Int): Fix {
        var bestDist = Double.MAX_VALUE
        var bestIdx = from
        var bestT = 0.0
        for (i in from..to) {
            val dx = xs[i + 1] - xs[i]
            val dy = ys[i + 1] - ys[i]
            val len2 = dx * dx + dy * dy
            // Projection clamped to the segment; a zero-length segment uses its start point.
            val t = if (len2 == 0.0) 0.0
            else (((px - xs[i]) * dx + (py - ys[i]) * dy) / len2).coerceIn(0.0, 1.0)
            val d = hypot(px - (xs[i] + t * dx), py - (ys[i] + t * dy))
            // Strict comparison keeps the earliest segment on ties, such as where the route
            // doubles back.
            if (d < bestDist) {
                bestDist = d
                bestIdx = i
                bestT = t
            }
        }
        val bestAlong = cumulative[bestIdx] + bestT * (cumulative[bestIdx + 1] - cumulative[bestIdx])
        return Fix(bestIdx, bestAlong, bestDist)
    }

    /**
     * Bearing from the route point at [alongM] to the route point [aheadM] further along. Null if the
     * polyline is too short or the two points are too close to measure with.
     */
    fun headingAhead(alongM: Double, aheadM: Double): Float? {
        if (points.size < 2) return null
        val (x1, y1) = pointAt(alongM)
        val (x2, y2) = pointAt(alongM + aheadM)
        val dx = x2 - x1
        val dy = y2 - y1
        // Near the route end both points clamp to lengthM, fall under 1 m apart and give null.
        if (hypot(dx, dy) < 1.0) return null
        // atan2(east, north) gives degrees clockwise from north: dx=1, dy=0 gives 90.
        return ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
    }

    /** Bearing of the route segment at [index] (clamped to a valid segment). */
    fun segmentBearing(index: Int): Float {
        // Needs at least two points; otherwise the range is empty and coerceIn throws.
        val i = index.coerceIn(0, points.size - 2)
        val dx = xs[i + 1] - xs[i]
        val dy = ys[i + 1] - ys[i]
        return ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
    }

    // Interpolated (x, y) in local meters at arc length [along], found by binary search.
    private fun pointAt(along: Double): Pair<Double, Double> {
        val a = along.coerceIn(0.0, lengthM)
        var lo = 0
        var hi = points.size - 1
        // Keeps cumulative[lo] <= a; ends with hi = lo + 1, the segment holding a.
        while (hi - lo > 1) {
            val mid = (lo + hi) ushr 1
            if (cumulative[mid] <= a) lo = mid else hi = mid
        }
        val span = cumulative[hi] - cumulative[lo]
        // Repeated points give zero span and use the lower point.
        val t = if (span > 0) ((a - cumulative[lo]) / span) else 0.0
        return xs[lo] + t * (xs[hi] - xs[lo]) to ys[lo] + t * (ys[hi] - ys[lo])
    }

    private companion object {
        const val M_PER_DEGREE = 111_320.0
    }
}
