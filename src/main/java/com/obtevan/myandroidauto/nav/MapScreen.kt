/*
 * Drives a car navigation screen whose map and template both come from NavEngine state. Each
 * engine update goes through engineListener to syncMap, which copies location, bearing, route and
 * destination into MapRenderer. The listener then redraws and calls invalidate, so the host asks
 * onGetTemplate for a new template. The shared `following` flag decides whether syncMap moves the
 * map center and forces the navigation zoom; scrolling and showRoute clear it, and recenter sets
 * it. onGetTemplate picks one navigation-info state in a fixed priority order: rerouting, active
 * route, missing permission, no location fix, then the idle prompt.
 */
package com.obtevan.myandroidauto.nav

import android.Manifest
import android.graphics.Rect
import androidx.car.app.AppManager
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.CarContext
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R
import java.util.TimeZone

/**
 * The head-unit map screen.
 *
 * - The map is drawn by [MapRenderer] onto the surface provided through a [SurfaceCallback].
 *   Scroll gestures pan the map and stop following the location; pinch gestures accumulate
 *   and zoom in discrete steps.
 * - The [NavigationTemplate] shows the current maneuver and distance, the remaining
 *   time/distance, the RoutingInfo `loading` flag while re-routing, or a status message.
 * - Map-area buttons: Pan, zoom in/out and re-center.
 *
 * Lifecycle: the engine listener and surface callback are attached in onCreate and
 * detached in onDestroy.
 */
class MapScreen(
    carContext: CarContext,
    private val engine: NavEngine,
) : Screen(carContext), DefaultLifecycleObserver {

    private val map = MapRenderer(carContext)
    /**
     * While true, every syncMap moves the map center to the engine location and, during
     * navigation, resets the zoom to NAVIGATION_ZOOM, which overrides any manual zoom.
     */
    private var following = true
    /**
     * Running product of pinch factors since the last zoom step; it is reset to 1 after each step.
     */
    private var scaleAccumulator = 1f

    /**
     * Map state must be synced before drawing, and invalidate makes the host rebuild the template
     * so the step and ETA text follow the engine.
     */
    private val engineListener = NavEngine.Listener {
        syncMap()
        map.draw()
        invalidate()
    }

    private val surfaceCallback = object : SurfaceCallback {
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            // Surface and size are stored before syncMap and draw, so the first frame is drawn
            // with the right dimensions.
            map.surface = surfaceContainer.surface
            map.width = surfaceContainer.width
            map.height = surfaceContainer.height
            syncMap()
            map.draw()
        }

        override fun onVisibleAreaChanged(visibleArea: Rect) {
            map.visibleArea = visibleArea
            map.draw()
        }

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            map.surface = null
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            // Following is turned off here; otherwise the next engine update would snap the center
            // back to the current location.
            following = false
            map.panBy(distanceX, distanceY)
            map.draw()
        }

        // Pinch factors accumulate until they pass a threshold, then zoom by one level.
        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            // Example: factors 1.2 then 1.2 give 1.44, which is above 1.4, so the map zooms in one
            // level and the product resets. Factors 0.8 then 0.8 give 0.64, so it zooms out. A
            // product between 0.7 and 1.4 carries over to the next gesture event.
            scaleAccumulator *= scaleFactor
            when {
                scaleAccumulator > 1.4f -> { zoomBy(+1); scaleAccumulator = 1f }
                scaleAccumulator < 0.7f -> { zoomBy(-1); scaleAccumulator = 1f }
            }
        }

        override fun onStableAreaChanged(stableArea: Rect) {
        }
    }

    init {
        // Registering in init lets this screen receive its own onCreate and onDestroy callbacks.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
        engine.addListener(engineListener)
        ensureLocationPermission()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Detaching both here stops a destroyed screen from getting engine updates or surface and
        // gesture events.
        engine.removeListener(engineListener)
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
    }

    private fun ensureLocationPermission() {
        // The engine is started only once a location permission is held; if it is already granted,
        // it starts at once.
        if (engine.hasLocationPermission()) {
            engine.start()
            return
        }
        val manifestPermissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // The granted list holds the accepted permissions, so granting either fine or coarse
        // location alone is enough to start the engine.
        carContext.requestPermissions(manifestPermissions) { granted, _ ->
            if (granted.isNotEmpty()) {
                engine.start()
            } else {
                CarToast.makeText(carContext, R.string.location_needed, CarToast.LENGTH_LONG).show()
            }
            // Invalidate runs after either outcome so the template re-checks the permission
            // branch.
            invalidate()
        }
    }

    private fun syncMap() {
        map.location = engine.location
        map.bearing = engine.bearing
        map.route = engine.route?.points
        map.destination = engine.destination?.location
        if (following) {
            // A null location leaves the center where it is. When not navigating the zoom is left
            // unchanged; recenter applies IDLE_ZOOM itself.
            engine.location?.let { map.center = it }
            if (engine.navigating) map.zoom = NAVIGATION_ZOOM
        }
    }

    private fun zoomBy(delta: Int) {
        // The zoom is clamped to 3..18, so zooming in from 18 stays at 18.
        map.zoom = (map.zoom + delta).coerceIn(3, 18)
        map.draw()
    }

    fun recenter() {
        following = true
        // While navigating, the zoom is not set here because syncMap applies NAVIGATION_ZOOM once
        // following is true.
        if (!engine.navigating) map.zoom = IDLE_ZOOM
        syncMap()
        map.draw()
    }

    /** Frames the whole route and stops following the current location. */
    fun showRoute(points: List<LatLng>) {
        // Following is cleared before syncMap, so the center and zoom set by fit are kept and
        // syncMap only updates the markers and route.
        following = false
        map.fit(points)
        syncMap()
        map.draw()
    }

    override fun onGetTemplate(): Template {
        val builder = NavigationTemplate.Builder()

        val strip = ActionStrip.Builder()
        // The primary action is Stop while navigating, which stops the engine and recenters.
        // Otherwise it is Search, which pushes SearchScreen and passes this screen along.
        if (engine.navigating) {
            strip.addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.stop))
                    .setOnClickListener {
                        engine.stopNavigation()
                        recenter()
                    }
                    .build(),
            )
        } else {
            strip.addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.search))
                    .setOnClickListener { screenManager.push(SearchScreen(carContext, engine, this)) }
                    .build(),
            )
        }
        builder.setActionStrip(strip.build())

        builder.setMapActionStrip(
            ActionStrip.Builder()
                .addAction(Action.PAN)
                .addAction(iconAction(com.obtevan.myandroidauto.core.R.drawable.ic_zoom_in) { zoomBy(+1) })
                .addAction(iconAction(com.obtevan.myandroidauto.core.R.drawable.ic_zoom_out) { zoomBy(-1) })
                .addAction(iconAction(com.obtevan.myandroidauto.core.R.drawable.ic_recenter) { recenter() })
                .build(),
        )
        // Leaving pan mode goes back to following the location.
        builder.setPanModeListener { enabled -> if (!enabled) recenter() }

        val step = engine.nextStep
        // Branches are tried in order. Rerouting wins even during navigation. The route display
        // needs navigating, a route and a next step; if any is missing, the status messages
        // follow.
        when {
            engine.rerouting -> builder.setNavigationInfo(
                RoutingInfo.Builder().setLoading(true).build(),
            )
            engine.navigating && engine.route != null && step != null -> {
                // After arrival the message replaces the maneuver, but the travel estimate below
                // is still set.
                if (engine.arrived) {
                    builder.setNavigationInfo(
                        MessageInfo.Builder(carContext.getString(R.string.arrived)).build(),
                    )
                } else {
                    builder.setNavigationInfo(
                        RoutingInfo.Builder()
                            .setCurrentStep(
                                Maneuvers.step(carContext, step),
                                Maneuvers.distance(engine.distanceToStepM),
                            )
                            .build(),
                    )
                }
                // ETA is now plus the remaining seconds in the device's default time zone; for
                // example, remainingTimeS of 90 adds 90000 ms.
                val eta = DateTimeWithZone.create(
                    System.currentTimeMillis() + (engine.remainingTimeS * 1000).toLong(),
                    TimeZone.getDefault(),
                )
                builder.setDestinationTravelEstimate(
                    TravelEstimate.Builder(
                        Maneuvers.distance(engine.remainingDistanceM),
                        eta,
                    )
                        .setRemainingTimeSeconds(engine.remainingTimeS.toLong())
                        .build(),
                )
            }
            !engine.hasLocationPermission() -> builder.setNavigationInfo(
                MessageInfo.Builder(carContext.getString(R.string.location_needed)).build(),
            )
            engine.location == null -> builder.setNavigationInfo(
                MessageInfo.Builder(carContext.getString(R.string.waiting_for_gps)).build(),
            )
            else -> builder.setNavigationInfo(
                MessageInfo.Builder(carContext.getString(R.string.where_to))
                    .setText(carContext.getString(R.string.where_to_hint))
                    .build(),
            )
        }
        return builder.build()
    }

    /**
     * Builds an icon-only action from a drawable resource for the map action strip.
     */
    private fun iconAction(icon: Int, onClick: () -> Unit): Action =
        Action.Builder()
            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, icon)).build())
            .setOnClickListener { onClick() }
            .build()

    private companion object {
        // IDLE_ZOOM is used by recenter when not navigating; NAVIGATION_ZOOM is applied by syncMap
        // while following during navigation.
        const val IDLE_ZOOM = 15
        const val NAVIGATION_ZOOM = 16
    }
}
