/*
 * Keeps the device position from GPS and network updates, turns a chosen Place into a route, and
 * matches the position against that route to update the next step, the distances and the remaining
 * time. requestRoute and reroute hand their fetches to BackgroundTasks and get results back
 * through handlers that AsyncScheduler runs. updateNavigation is the matching pass: it reads
 * pendingRoute, startRoute and the strike counters, and it may trigger reroute. startNavigation
 * needs a loaded pendingRoute, because it copies that route into startRoute and resets the ETA
 * accumulators. Each state change ends with notifyListeners, so NavEngine.Listener listeners re-read
 * the public fields.
 */
package app.geo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.b_2
import androidx.core.content.ContextCompat
import app.media.AsyncScheduler
import app.ui.BackgroundTask
import com.obtevan.myandroidauto.Io
import app.ui.ResultHandler
import app.drive.DriveRecorderController
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.nav.NavEngine
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Position tracker and route follower.
 *
 * Responsibilities:
 *   1. Track current position via LocationManager (1 s updates from GPS and network).
 *   2. Accept a destination and request a route in the background.
 *   3. Match the position to the route and derive step, distances, ETA and reroutes.
 */
class GpsTracker(@JvmField val service: CarLinkService) {

    // ─── Public state ────────────────────────────────────────────────────────

    @JvmField
    var currentPosition: LatLng? = null

    /** Bearing of travel in degrees, or null if unknown. */
    @JvmField
    var bearing: Float? = null

    /** Current speed. */
    @JvmField
    var speed: Float = 0f

    /** Loaded route, or null. */
    @JvmField
    var pendingRoute: Route? = null

    /** The route options of the last request (the loaded route is one of them). */
    @JvmField
    var routeOptions: List<Route> = emptyList()

    /** Original Place selected by the user; kept after startNavigation() so we can reroute. */
    @JvmField
    var requestedRoute: Place? = null

    /** True while the user is actively navigating (started, not just previewing). */
    @JvmField
    var navigating: Boolean = false

    /** Off-route flag from the latest route match. */
    @JvmField
    var offRoute: Boolean = false

    /** True while a background reroute fetch is in flight. */
    @JvmField
    var rerouteRequested: Boolean = false

    /**
     * Counts consecutive updates beyond the off-route threshold (strikeCount) or heading more than
     * 120 degrees away from the route segment (turnStrikes); reroute zeroes both and stamps
     * lastRerouteTime with elapsedRealtime.
     */
    @JvmField
    var strikeCount: Int = 0
    @JvmField
    var turnStrikes: Int = 0
    @JvmField
    var lastRerouteTime: Long = 0L
    @JvmField
    var lastCheckTime: Long = 0L

    @JvmField
    var lastFixTime: Long = 0L
    @JvmField
    var lastGpsFixTime: Long = 0L
    @JvmField
    var lastNetworkFixTime: Long = 0L
    @JvmField
    var altitude: Double? = null
    @JvmField
    var fixCount: Int = 0

    // ── Off-route threshold ──────────────────────────────────────────────────
    // Off-route strikes are counted beyond max(60, baseSpeed + 40) m; baseSpeed
    // is reset once the position is back within 60 m of the route.
    // A lastSpeed above 35 suppresses off-route and heading strikes.
    @JvmField
    var lastSpeed: Float = 0f
    @JvmField
    var baseSpeed: Double = 0.0

    // How far along the start route we are (meters from its origin).
    @JvmField
    var progress: Double = 0.0

    /** Route the navigation session was started on. */
    @JvmField
    var startRoute: Route? = null

    @JvmField
    var currentStep: RouteStep? = null

    /** Meters remaining to the next manoeuvre. */
    @JvmField
    var remaining: Double = 0.0

    /** Total meters remaining on this route. */
    @JvmField
    var totalDistance: Double = 0.0

    /** Estimated seconds remaining. */
    @JvmField
    var speedEstimate: Double = 0.0

    /** Short status string. */
    @JvmField
    var status: String = ""

    // ─── Listeners ────────────────────────────────────────────────────────────

    @JvmField
    val routeListeners = CopyOnWriteArrayList<NavEngine.Listener>()

    @SuppressLint("MissingPermission")
    @JvmField
    var locationListening = false

    // ─── Internals ────────────────────────────────────────────────────────────

    val locationManager =
        service.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @JvmField
    val locationListener = LocationRouter(0, this)

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
     * during its callback without breaking this loop.
     */
    fun notifyListeners() {
        routeListeners.forEach { it.onNavStateChanged() }
    }

    // ─── Location updates ────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // The flag is set before registering, so a second call never registers the listener twice;
        // without permission the flag stays false and a later call can try again.
        if (locationListening || !hasLocationPermission()) return
        locationListening = true

        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in locationManager.allProviders) {
                // Seeds from a last known fix only while no position is known yet, and GPS is
                // tried before network.
                if (currentPosition == null) {
                    val last = locationManager.getLastKnownLocation(provider)
                    if (last != null) locationListener.onLocationChanged(last)
                }
                // Asks for updates at most every 1000 ms with no minimum distance, delivered on
                // the main looper.
                locationManager.requestLocationUpdates(
                    provider,
                    1000L,
                    0f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }
        }
    }

    // ─── Routing ─────────────────────────────────────────────────────────────

    /** Drops the loaded route; ignored while navigating. */
    fun clearRoute() {
        // While navigating, the active route is kept, so a clear request cannot remove the route
        // from under a running session.
        if (navigating) return
        pendingRoute   = null
        requestedRoute = null
        routeOptions  = emptyList()
        offRoute       = false
        notifyListeners()
    }

    /**
     * Fetch a route asynchronously; the result is delivered to a ResultHandler.
     * Without a current position the callback gets an error message instead.
     */
    fun requestRoute(destination: Place, callback: (Route?, String?) -> Unit) {
        // Without a position nothing is fetched, and the callback gets the no-GPS message with a
        // null Place.
        val pos = currentPosition ?: run {
            callback(null, service.getString(R.string.err_no_gps))
            return
        }
        requestedRoute = destination
        pendingRoute   = null
        navigating     = false
        offRoute       = false
        // Listeners are notified before routeOptions is emptied, so during this call they still
        // see the previous points.
        notifyListeners()
        routeOptions  = emptyList()

        val future = Io.run(BackgroundTask(pos, destination, 7))
        AsyncScheduler.addCallback(future, service, ResultHandler(this, destination, callback))
    }

    /**
     * Fetch an alternate route from [position] in the background.
     * Repeated off-route or wrong-heading strikes trigger this.
     */
    fun reroute(position: LatLng, ignoreStartRoute: Boolean) {
        val dest = requestedRoute ?: return
        // Set before the fetch so that updateNavigation skips recovery and strike checks while
        // this request is in flight.
        rerouteRequested = true
        strikeCount      = 0
        turnStrikes      = 0
        lastRerouteTime = SystemClock.elapsedRealtime()
        notifyListeners()

        // Only inject a heading if the driver is actually moving.
        val heading = bearing
        // For example, a bearing of 90 at speed 8 sends no heading, while at speed 12 it sends 90.
        val forHeading = if (heading != null && speed > 10f) heading else null

        val previousRoute = pendingRoute
        // ignoreStartRoute withholds startRoute from the task; progress is passed either way.
        val fromRoute = if (!ignoreStartRoute) startRoute else null
        val future = Io.run(
            RerouteTask(fromRoute, position, dest, forHeading, this, progress)
        )
        AsyncScheduler.addCallback(
            future,
            service,
            RouteResultHandler(this, dest, ignoreStartRoute, previousRoute),
        )
    }

    // ─── Navigation session ───────────────────────────────────────────────────

    fun startNavigation() {
        if (pendingRoute == null) return
        // Resets the ETA accumulators before the first updateNavigation, so the first pass has no
        // previous reading and adds no distance.
        startTime        = SystemClock.elapsedRealtime()
        accumulatedDelta = 0.0
        lastProgress     = -1.0
        lastRoute        = null
        // startRoute stays as the session's reference for forward recovery and rerouting, while
        // pendingRoute may change later.
        startRoute       = pendingRoute
        progress         = 0.0
        routeOptions    = emptyList()
        navigating = true
        offRoute = false
        strikeCount = 0
        baseSpeed = 0.0
        updateNavigation()
        notifyListeners()
    }

    fun stopNavigation() {
        startRoute       = null
        navigating       = false
        offRoute         = false
        rerouteRequested = false
        pendingRoute     = null
        requestedRoute   = null
        currentStep      = null
        notifyListeners()
    }

    // ─── Internal match ───────────────────────────────────────────────────────

    @JvmField
    var lastRoute: Route? = null
    /**
     * A value of -1 means there is no previous reading, so the first pass of a session records
     * travelled without adding a delta.
     */
    @JvmField
    var lastProgress: Double = -1.0
    /** Elapsed-realtime timestamp when the current navigation session started. */
    @JvmField
    var startTime: Long = 0L
    /** Meters covered along the route since navigation started. */
    @JvmField
    var accumulatedDelta: Double = 0.0

    /**
     * Matches the position on pendingRoute with b_2.matchPositionToRoute, copies the step and distances, and
     * refreshes speedEstimate. While actively navigating it then runs forward recovery, the
     * off-route strike check and the heading check, in that order; any of these may call reroute
     * or recurse once.
     */
    fun updateNavigation() {
        val route = pendingRoute ?: return
        val pos   = currentPosition ?: return

        val match = b_2.matchPositionToRoute(route, pos)
        currentStep    = match.nextStep
        remaining      = match.distanceToStepM
        totalDistance  = match.remainingDistanceM

        if (navigating && startTime != 0L) {
            // ETA correction: blend the observed seconds per meter with the route's
            // own estimate, trusting the observed value more as distance accumulates.
            val travelled = route.cumulativeM.last() - match.remainingDistanceM
            // Only accumulate small forward steps along the same route.
            if (lastRoute === route && lastProgress >= 0.0) {
                val delta = travelled - lastProgress
                // A backward move, or a jump of 1000 m or more in one pass, is dropped, so only
                // plausible forward movement feeds the observed pace.
                if (delta > 0.0 && delta < 1000.0) {  // sane per-tick movement
                    accumulatedDelta += delta
                }
            }
            lastRoute    = route
            lastProgress = travelled
            val elapsedSec = (SystemClock.elapsedRealtime() - startTime) / 1000.0
            val ad = accumulatedDelta
            // The observed pace is used only after 500 m and 60 s of a session; with no distance
            // left, the route's own time is kept.
            if (ad < 500.0 || elapsedSec < 60.0 || match.remainingDistanceM <= 0.0) {
                speedEstimate = match.remainingTimeS  // not enough data — use the route's estimate
            } else {
                // distWeight grows 0→0.7 with accumulated distance (0.7 from 3.5 km on).
                val distWeight = (ad / 5000.0).coerceIn(0.0, 0.7)
                // Example: 2000 m in 400 s gives 0.2 s/m and a weight of 0.4. With 6000 m and 600
                // s left on the route (0.1 s/m), the blend is 0.08 + 0.06 = 0.14 s/m, so 840 s.
                val avgRatio = elapsedSec / ad
                val newRatio = avgRatio * distWeight + (1 - distWeight) * (match.remainingTimeS / match.remainingDistanceM)
                speedEstimate = newRatio * match.remainingDistanceM
            }
        } else {
            speedEstimate = match.remainingTimeS
        }

        offRoute = match.offRouteM > 60.0

        // Previewing, or waiting on a reroute, stops here, so recovery and strikes never act while
        // a new route is being fetched.
        if (!navigating || rerouteRequested) return

        /* ── GPS-position forward recovery ────────────────────────────────
           While the position matches the start route within 60 m, progress
           along the start route advances with it. */
        val start = startRoute
        if (start != null) {
            val startMatch = if (start === route) match else b_2.matchPositionToRoute(start, pos)
            if (startMatch.offRouteM <= 60.0) {
                val gpsProgress = start.cumulativeM.last() - startMatch.remainingDistanceM
                // Progress only moves forward. On the start route itself a jump of 1500 m or more
                // is ignored, for example progress 1000 with gpsProgress 2600; on a different
                // route any forward gain is accepted.
                if (gpsProgress > progress &&
                    (gpsProgress - progress < 1500.0 || start !== route)) {
                    progress = gpsProgress
                }
                // Position matches startRoute but is off the current route — switch back to startRoute.
                if (start !== route && match.offRouteM > 60.0) {
                    // After the switch, the recursive call has start === route, so this branch
                    // cannot fire again and recursion stops after one level.
                    pendingRoute = start
                    strikeCount  = 0
                    updateNavigation()
                    return
                }
            }
        }

        // No reroute fires within 8 s of the last one or within 15 s of lastCheckTime. Strikes
        // still count during the cooldown, so a third strike reroutes on the first pass after it
        // ends.
        val cooldown      = SystemClock.elapsedRealtime() - lastRerouteTime < 8000L ||
                            SystemClock.elapsedRealtime() - lastCheckTime   < 15_000L
        val highwaySpeed  = lastSpeed > 35f

        if (match.offRouteM <= 60.0) {
            baseSpeed = 0.0
        }
        // With baseSpeed at 0 this is max(60, 40) = 60 m.
        val offRouteThreshold = maxOf(60.0, baseSpeed + 40)

        // Strikes need consecutive passes beyond the threshold; any pass within it, or with
        // lastSpeed above 35, resets the count to 0.
        if (!highwaySpeed && match.offRouteM > offRouteThreshold) {
            strikeCount++
            if (strikeCount >= 3 && !cooldown) {
                reroute(pos, false)
            }
        } else {
            strikeCount = 0
        }

        // ── Heading penalty ────────────────────────────────────────────
        val heading = bearing
        if (heading != null && !highwaySpeed && speed > 15f && match.offRouteM <= 60.0) {
            // The clamp keeps segIdx + 1 a valid point index, and this range needs the route to
            // have at least two points.
            val segIdx    = match.segmentIndex.coerceIn(0, route.points.size - 2)
            val segBearing = DriveRecorderController.bearingBetween(route.points[segIdx], route.points[segIdx + 1])
            // Normalises to -180..180. Heading 10 against 350 gives -340 % 360 = -340, +540 = 200,
            // % 360 = 200, -180 = 20. Heading 200 against 10 gives -170, which counts as a strike.
            val delta     = (((heading - segBearing) % 360 + 540) % 360 - 180)
            val absDelta  = abs(delta)
            if (absDelta > 120.0) {
                turnStrikes++
                if (turnStrikes >= 4 && !cooldown) { reroute(pos, false); return }
            } else {
                turnStrikes = 0
            }
        }

    }

}
