package com.obtevan.myandroidauto.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.core.R
import com.obtevan.myandroidauto.onMain
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the current position (own providers or fixes injected from the
 * car), previews routes to a destination and keeps turn-by-turn progress up
 * to date, rerouting when the car leaves the route or drives against it.
 * Registered [Listener]s are notified on every state change.
 *
 * Everything runs on the main thread; backend calls are dispatched to [Io].
 */
class NavEngine(private val context: Context) {

    fun interface Listener {
        fun onNavStateChanged()
    }

    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = CopyOnWriteArrayList<Listener>()

    var location: LatLng? = null
        private set
    var accuracyM: Float = 0f
        private set
    var altitudeM: Double? = null
        private set
    var speedKmh: Float = 0f
    var bearing: Float? = null
        private set

    var destination: Place? = null
        private set
    var route: Route? = null
        private set
    /** The full set of candidate routes to the current [destination] (the chosen one is [route]). */
    var alternatives: List<Route> = emptyList()
        private set
    var navigating: Boolean = false
        private set
    /** True once the progress along [route] reports the destination as reached. */
    var arrived: Boolean = false
        private set

    var nextStep: RouteStep? = null
        private set
    var distanceToStepM: Double = 0.0
        private set
    var remainingDistanceM: Double = 0.0
        private set
    var remainingTimeS: Double = 0.0
        private set

    private var offRouteCount = 0
    // Consecutive fixes heading against the route segment under the car.
    private var wrongWayCount = 0
    var rerouting = false
        private set
    private var lastRerouteAt = 0L
    private var listening = false

    // Last fix injected from the car's GPS; own fixes are ignored for a while
    // after it.
    private var lastCarGpsAt = 0L
    // Last own GPS fix; own network fixes are ignored while it is recent.
    private var lastGpsFixAt = 0L
    // Last own fix; non-GPS injected fixes are ignored for a while after it.
    private var lastOwnFixAt = 0L

    /**
     * Outcome of the last reroute: [REROUTE_NEW], [REROUTE_SAME] or
     * [REROUTE_FAILED]; [rerouteSeq] increases with every outcome.
     */
    var rerouteResult: String = ""
        private set
    var rerouteSeq: Int = 0
        private set

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            val since = SystemClock.elapsedRealtime()
            // The car's GPS feed takes precedence while it is active.
            if (since - lastCarGpsAt < 5_000L) return
            // Stamp the fix with its own time so an old cached fix does not count as recent.
            val fixAt = if (loc.elapsedRealtimeNanos > 0L) minOf(since, loc.elapsedRealtimeNanos / 1_000_000L) else since
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                lastGpsFixAt = fixAt
            } else if (since - lastGpsFixAt < 10_000L) {
                // A recent own GPS fix beats any other provider.
                return
            }
            location = LatLng(loc.latitude, loc.longitude)
            // Unknown accuracy is stored as 0, which never counts as a rough fix.
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else 0f
            altitudeM = if (loc.hasAltitude()) loc.altitude else null
            lastOwnFixAt = fixAt
            // For example, 10 m/s becomes 36 km/h.
            speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else 0f
            // Keep the last value when nearly stopped — GPS bearing is noise
            // at low speed, and the blue dot must keep pointing somewhere.
            if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1f) bearing = loc.bearing
            if (navigating) updateProgress()
            notifyChanged()
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Feeds a position from outside (e.g. the car). Non-GPS fixes are dropped
     * while an own fix is recent.
     */
    fun injectLocation(
        lat: Double,
        lon: Double,
        speedKmhIn: Float,
        bearingIn: Float?,
        altitude: Double? = null,
        accuracy: Float = 0f,
        fromGps: Boolean = true,
    ) {
        val now = SystemClock.elapsedRealtime()
        // Injected GPS fixes are always taken; other injected fixes wait 5 s after any own fix.
        if (!fromGps && now - lastOwnFixAt < OWN_FIX_HOLD_MS) return
        if (fromGps) lastCarGpsAt = now
        location = LatLng(lat, lon)
        accuracyM = accuracy
        altitudeM = altitude
        speedKmh = speedKmhIn
        // Injected bearing needs more than 3 km/h, close to the 1 m/s used for own fixes.
        if (bearingIn != null && speedKmhIn > 3f) bearing = bearingIn
        if (navigating) updateProgress()
        notifyChanged()
    }

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }
    /**
     * The copy-on-write list iterates a snapshot, so a listener may remove itself during
     * notification.
     */
    private fun notifyChanged() { listeners.forEach { it.onNavStateChanged() } }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start() {
        // Without permission, listening stays false, so a later call can still start.
        if (listening || !hasLocationPermission()) return
        listening = true
        // Listen on whichever of GPS and network exist, seeding the position
        // from a last known fix if there is none yet.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        for (provider in providers) {
            if (!locationManager.allProviders.contains(provider)) continue
            if (location == null) {
                // The seed goes through the listener so the usual provider precedence applies. GPS
                // comes first, so its last fix is preferred.
                locationManager.getLastKnownLocation(provider)?.let { locationListener.onLocationChanged(it) }
            }
            locationManager.requestLocationUpdates(
                provider, 1000L, 0f, locationListener, Looper.getMainLooper(),
            )
        }
    }

    fun stop() {
        if (!listening) return
        listening = false
        locationManager.removeUpdates(locationListener)
    }

    /** Request a route overview for [place] from the current location; does not start guidance. */
    fun previewRoute(place: Place, onDone: (Route?, String?) -> Unit) {
        // Without a fix nothing is changed; the caller only gets the error.
        val here = location ?: return onDone(null, context.getString(R.string.no_location_for_route))
        destination = place
        route = null
        navigating = false
        arrived = false
        notifyChanged()
        alternatives = emptyList()
        // The backend call runs off the main thread; the result is delivered on main.
        Io.run { Routing.routes(here, place.location) }.onMain(context) { candidates, error ->
            if (destination !== place) return@onMain // a newer selection superseded this one
            alternatives = candidates ?: emptyList()
            route = candidates?.firstOrNull()
            notifyChanged()
            onDone(route, if (route == null) context.getString(R.string.no_route) else null)
        }
    }

    /** Place search for the car's search screen, biased to the current position. */
    fun search(query: String): List<Place> = Places.search(query, location)

    /** Switch the active route to one of [alternatives] (used by the route-choice screen). */
    fun selectRoute(index: Int) {
        // The route is fixed once guidance runs.
        if (navigating) return
        val chosen = alternatives.getOrNull(index) ?: return
        route = chosen
        notifyChanged()
    }

    fun startNavigation() {
        if (route == null) return
        alternatives = emptyList()
        navigating = true
        arrived = false
        offRouteCount = 0
        wrongWayCount = 0
        offRouteBaselineM = 0.0
        updateProgress()
        notifyChanged()
    }

    /** Stop guidance entirely and forget the route and destination. */
    fun stopNavigation() {
        navigating = false
        arrived = false
        rerouting = false
        route = null
        destination = null
        nextStep = null
        notifyChanged()
    }

    /** Drop a previewed route and destination; ignored while guiding. */
    fun clearPreview() {
        if (navigating) return
        route = null
        destination = null
        alternatives = emptyList()
        arrived = false
        notifyChanged()
    }

    private fun updateProgress() {
        val r = route ?: return
        val here = location ?: return
        val p = RouteProgress.compute(r, here)
        nextStep = p.nextStep
        distanceToStepM = p.distanceToStepM
        remainingDistanceM = p.remainingDistanceM
        remainingTimeS = p.remainingTimeS
        arrived = p.arrived
        // Progress fields stay current during a reroute; only the deviation checks are skipped.
        if (!navigating || rerouting) return

        // Shortly after a reroute, deviations are still counted but don't
        // trigger another one.
        val justRerouted = SystemClock.elapsedRealtime() - lastRerouteAt < REROUTE_GAP_MS

        // Rough fixes never count as off route. After a reroute the threshold
        // starts from the new route's initial offset until the car is back
        // within range of it.
        val poorFix = accuracyM > ROUGH_FIX_M
        // Once the car is back within normal range, the post-reroute allowance is dropped for
        // good.
        if (p.offRouteM <= OFF_ROUTE_M) {
            offRouteBaselineM = 0.0
        }
        val baseline = offRouteBaselineM
        // With a baseline of 150 m the car may sit up to 190 m off before counting starts; with no
        // baseline the limit is 60 m.
        if (poorFix || p.offRouteM <= maxOf(OFF_ROUTE_M, baseline + 40)) {
            offRouteCount = 0
        } else {
            // Only consecutive deviating fixes count; one good or rough fix resets the count.
            offRouteCount++
            if (offRouteCount >= 3 && !justRerouted) reroute(here, manual = false)
        }

        // Wrong-way detection: heading against the segment under the car.
        val heading = bearing
        // Checked only on route, with a precise fix, above 15 km/h. When any check fails,
        // wrongWayCount keeps its value rather than resetting.
        if (heading != null && !poorFix && speedKmh > 15 && p.offRouteM <= OFF_ROUTE_M) {
            // Needs at least two route points; the clamp keeps i + 1 a valid index even when
            // segmentIndex is past the last segment.
            val i = p.segmentIndex.coerceIn(0, r.points.size - 2)
            val segHeading = Geo.bearing(r.points[i], r.points[i + 1])
            // Kotlin's % keeps the sign of the dividend, so adding 540 first keeps the result
            // positive, and diff lands in [-180, 180). For example, heading 10 against segment 350
            // gives (−340 + 540) % 360 − 180 = 20.
            val diff = ((heading - segHeading) % 360.0 + 540.0) % 360.0 - 180.0
            // More than 120° either way from the segment heading counts as driving against it.
            if (kotlin.math.abs(diff) > 120) {
                wrongWayCount++
                if (wrongWayCount >= 4 && !justRerouted) reroute(here, manual = false)
            } else {
                wrongWayCount = 0
            }
        }
    }

    /** Manual reroute (user asked to re-route from the menu). */
    fun rerouteNow() {
        if (!navigating || rerouting) return
        val here = location ?: run {
            rerouteResult = "failed"; rerouteSeq++; notifyChanged(); return
        }
        reroute(here, manual = true)
    }

    /** Offset of the position from the route adopted by the last reroute, at the time it was adopted. */
    private var offRouteBaselineM = 0.0

    private fun reroute(from: LatLng, manual: Boolean) {
        val dest = destination ?: return
        rerouting = true
        offRouteCount = 0
        wrongWayCount = 0
        lastRerouteAt = SystemClock.elapsedRealtime()
        notifyChanged()
        // The heading is passed on only when moving fast enough for it to mean something.
        val head = bearing?.takeIf { speedKmh > 10f }
        // Lets a manual reroute tell whether the answer is the same way again.
        val previousRoute = route
        Io.run { Routing.route(from, dest.location, head) }.onMain(context) { next, _ ->
            rerouting = false
            // A stale answer still clears rerouting and notifies, so listeners never stay in the
            // rerouting state.
            if (!navigating || destination !== dest) { notifyChanged(); return@onMain }
            rerouteResult = when {
                next == null -> REROUTE_FAILED
                // A same-way answer on a manual request leaves the current route and baseline
                // untouched.
                manual && previousRoute != null && sameWay(previousRoute, next) -> REROUTE_SAME
                else -> {
                    // The offset from the new route, measured now, becomes the allowance for the
                    // next off-route checks.
                    offRouteBaselineM = location?.let { RouteProgress.compute(next, it).offRouteM } ?: 0.0
                    route = next
                    updateProgress()
                    REROUTE_NEW
                }
            }
            rerouteSeq++
            lastRerouteAt = SystemClock.elapsedRealtime()
            notifyChanged()
        }
    }

    /**
     * Does [replacement] run along [current]? True if its first 3 km stay
     * within 25 m of [current].
     */
    private fun sameWay(current: Route, replacement: Route): Boolean {
        val old = RouteFollower(current.points)
        var covered = 0.0
        var previous: LatLng? = null
        for (point in replacement.points) {
            previous?.let { covered += Geo.distanceM(it, point) }
            previous = point
            // Distance is added before this check, so the first point beyond 3 km is not compared.
            // An empty replacement counts as the same way.
            if (covered > 3000.0) break
            val fix = old.locate(point) ?: return false
            if (fix.offM > 25.0) return false
        }
        return true
    }

    companion object {
        const val REROUTE_FAILED = "failed"
        const val REROUTE_SAME = "same"
        const val REROUTE_NEW = "new"
        private const val OFF_ROUTE_M = 60.0
        private const val ROUGH_FIX_M = 35f
        private const val OWN_FIX_HOLD_MS = 5_000L
        private const val REROUTE_GAP_MS = 8_000L
    }
}
