/*
 * Builds car-app navigation Step objects from RouteStep, pairing the cue text and icon chosen by
 * Instructions with a numeric Maneuver type chosen in carType. distance uses the same thresholds
 * as Instructions.distanceText but passes kilometers unrounded with a one-decimal or
 * whole-kilometer unit instead of producing text.
 */
package com.obtevan.myandroidauto.nav

import androidx.car.app.CarContext
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.Step
import androidx.core.graphics.drawable.IconCompat

import kotlin.math.roundToInt

/** Converts our [RouteStep]s into androidx.car [Step]/[Maneuver] objects for the real map UI. */
object Maneuvers {

    /** Turn / maneuver-distance, snapped to a friendly step. */
    fun distance(meters: Double): Distance = when {
        // Same snapping as the text version: 347 → 350 meters.
        meters < 1000 -> Distance.create(((meters / 10).roundToInt() * 10).toDouble(), Distance.UNIT_METERS)
        meters < 10_000 -> Distance.create(meters / 1000, Distance.UNIT_KILOMETERS_P1)
        else -> Distance.create(meters / 1000, Distance.UNIT_KILOMETERS)
    }

    fun step(context: CarContext, s: RouteStep): Step {
        val type = carType(s)
        val maneuver = Maneuver.Builder(type).apply {
            // Roundabout maneuver types carry an exit number.
            if (type == 32 || type == 34) {
                // An exit of 0 or less is raised to 1, so the builder always receives a positive
                // exit number.
                setRoundaboutExitNumber(s.exit.coerceAtLeast(1))
            }
            // The icon comes from Instructions.iconFor, so icon and spoken cue are derived from
            // the same type and modifier.
            setIcon(CarIcon.Builder(IconCompat.createWithResource(context, Instructions.iconFor(s))).build())
        }.build()
        return Step.Builder(Instructions.cue(s)).setManeuver(maneuver).apply {
            // Road is optional; a blank name leaves it unset.
            if (s.road.isNotBlank()) setRoad(s.road)
        }.build()
    }

    /** Maps a route step to a raw [Maneuver] type value. */
    private fun carType(step: RouteStep): Int {
        val mod = step.modifier.orEmpty()
        // endsWith treats "slight" and "sharp" variants as their side; ramps and forks with
        // neither side take the right-hand value.
        val left = mod.endsWith("left")
        val right = mod.endsWith("right")
        // Only the exact value "left" selects the left-hand variant for roundabouts and U-turns;
        // any other value takes the other one.
        val leftSide = step.drivingSide == "left"
        return when (step.type) {
            "depart" -> 1
            "arrive" -> when { left -> 41; right -> 42; else -> 39 }
            "roundabout", "roundabout turn", "rotary" ->
                if (leftSide) 32 else 34
            "exit roundabout", "exit rotary" -> 36
            "off ramp" -> if (left) 23 else 24
            "on ramp" -> if (left) 15 else 16
            "fork" -> if (left) 25 else 26
            "merge" -> when { left -> 27; right -> 28; else -> 29 }
            else -> when (mod) {
                "left" -> 7
                "right" -> 8
                "sharp left" -> 9
                "sharp right" -> 10
                "slight left" -> 5
                "slight right" -> 6
                "uturn" -> if (leftSide) 12 else 11
                else -> 36
            }
        }
    }
}
