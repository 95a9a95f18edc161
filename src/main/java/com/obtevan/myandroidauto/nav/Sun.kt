package com.obtevan.myandroidauto.nav

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Sun position math for day/night map style. No dependencies. */
object Sun {
    private const val RAD = PI / 180

    fun elevation(lat: Double, lon: Double, timeMs: Long = System.currentTimeMillis()): Double {
        // Days since 2000-01-01 12:00 UTC; for example, timeMs 946728000000 gives 10957.5 -
        // 10957.5 = 0.0.
        val d = timeMs / 86_400_000.0 - 10957.5 // 2000-01-01 12:00 UTC == d 0.0
        val g = (357.529 + 0.98560028 * d) * RAD
        val q = (280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.020 * sin(2 * g)) * RAD
        val e = (23.439 - 0.00000036 * d) * RAD
        val ra = atan2(cos(e) * sin(q), cos(q))
        val dec = asin(sin(e) * sin(q))
        // Sidereal time in hours; for times before 2000 the % result is negative, which cos
        // tolerates.
        val lst = (18.697374558 + 24.06570982441908 * d) % 24
        // Hours times 15 gives degrees; adding east longitude gives the local hour angle.
        val ha = (lst * 15 + lon) * RAD - ra
        val latR = lat * RAD
        // Returns degrees, from -90 to 90.
        return asin(sin(latR) * sin(dec) + cos(latR) * cos(dec) * cos(ha)) / RAD
    }

    /** True when the sun is more than 4 degrees below the horizon. */
    fun isNight(lat: Double, lon: Double, timeMs: Long = System.currentTimeMillis()): Boolean =
        elevation(lat, lon, timeMs) < -4.0
}
