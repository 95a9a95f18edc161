/*
 * Shows a preview of the route to a place before navigation starts. Construction asks the engine
 * for a preview route; the callback stores the result, draws its points on the map screen and
 * calls invalidate so the host asks for a new template. onGetTemplate reads that stored state and
 * returns a loading template, a one-row route summary with a Start action, or a message template.
 * Destroying the screen clears the engine's preview.
 */
package com.obtevan.myandroidauto.nav

import androidx.car.app.CarContext
import androidx.car.app.Screen
import android.text.SpannableString
import androidx.car.app.model.Action
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R

/**
 * Previews the route to [place] before starting: a summary row, the first named road, and "Start".
 */
class RoutePreviewScreen(
    carContext: CarContext,
    private val engine: NavEngine,
    private val mapScreen: MapScreen,
    private val place: Place,
) : Screen(carContext), DefaultLifecycleObserver {

    private var route: Route? = null
    private var error: String? = null
    /**
     * Starts true, so every template requested before the callback runs is the loading preview.
     */
    private var loading = true

    init {
        lifecycle.addObserver(this)
        // loading is cleared before route and error are stored, so a callback with neither result
        // nor error falls through to the message template.
        engine.previewRoute(place) { result, err ->
            loading = false
            route = result
            error = err
            result?.let { mapScreen.showRoute(it.points) }
            invalidate()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        engine.clearPreview()
    }

    override fun onGetTemplate(): Template {
        val current = route
        // The preview template is used while loading or once a route exists; otherwise the message
        // template is used.
        if (loading || current != null) {
            val titleText = place.name
            val builder = RoutePreviewNavigationTemplate.Builder()
                .setTitle(titleText)
                .setHeaderAction(Action.BACK)
            if (current == null) return builder.setLoading(true).build()

            val summary = carContext.getString(
                R.string.route_summary,
                Instructions.distanceText(current.distanceM),
                Instructions.durationText(current.durationS),
            )
            // Summary row, with the first non-blank road name as the "via" text.
            val viaRoad = current.steps.map { it.road }.firstOrNull { it.isNotBlank() }
            val row = Row.Builder().setTitle(SpannableString(summary).apply {
                // A route row must carry a duration span (the host lays out the time): it marks the duration text.
                val at = summary.lastIndexOf(Instructions.durationText(current.durationS))
                // The span runs from the last match of the duration text to the end of the
                // summary; if there is no match, at is -1 and the span covers the whole summary.
                setSpan(DurationSpan.create(current.durationS.toLong()), maxOf(at, 0), length, 0)
            })
            viaRoad?.let { row.addText(carContext.getString(R.string.via, it)) }
            builder.setItemList(
                ItemList.Builder().setOnSelectedListener { }.addItem(row.build()).build(),
            )
            builder.setNavigateAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.start))
                    .setOnClickListener {
                        // Navigation is started, then the map is recentred, then every screen
                        // above the root is popped.
                        engine.startNavigation()
                        mapScreen.recenter()
                        screenManager.popToRoot()
                    }
                    .build(),
            )
            return builder.build()
        }

        // If there is no error string, the generic no-route text is shown instead.
        return MessageTemplate.Builder(error ?: carContext.getString(R.string.no_route))
            .setTitle(place.name)
            .setHeaderAction(Action.BACK)
            .build()
    }
}
