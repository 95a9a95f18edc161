/*
 * Turns a route step's type and modifier strings into a spoken cue and a drawable resource id, and
 * formats distances and durations as text. Types not listed fall back to modifier-based wording or
 * icon, and modifiers not listed fall back to straight ahead. side and turnWord serve only cue.
 * Locale.US keeps the decimal separator a dot whatever the device locale.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.core.R

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Converts route maneuvers into short, voice-friendly cues and drawable icons.
 */
object Instructions {

    /** Distance to the next maneuver, snapped to a spoken-friendly step. */
    fun distanceText(meters: Double): String = when {
        // Rounds to the nearest 10 m: 347 → 35 → "350 m"; 996 rounds to "1000 m" because the
        // branch is chosen before rounding.
        meters < 1000 -> "${(meters / 10).roundToInt() * 10} m"
        // One decimal between 1 and 10 km: 2345 → "2.3 km".
        meters < 10_000 -> "%.1f km".format(Locale.US, meters / 1000)
        else -> "${(meters / 1000).roundToInt()} km"
    }

    /** Spoken/plain duration, e.g. "5 min" or "1 h 20 min". */
    fun durationText(seconds: Double): String {
        // Anything under 30 seconds still reads "1 min"; 4500 s → 75 min → "1 h 15 min".
        val mins = (seconds / 60).roundToInt().coerceAtLeast(1)
        return if (mins < 60) "$mins min" else "${mins / 60} h ${mins % 60} min"
    }

    fun iconFor(s: RouteStep): Int = iconFor(s.type, s.modifier)

    fun iconFor(type: String, modifier: String?): Int {
        val mod = modifier.orEmpty()
        // A null or empty modifier counts as right-hand, so ramps, forks and merges without a side
        // get the slight-right icon.
        val rightSide = !mod.endsWith("left")
        return when (type) {
            "arrive" -> R.drawable.ic_destination
            "depart" -> R.drawable.ic_depart
            "roundabout", "roundabout turn", "rotary" -> R.drawable.ic_roundabout
            "exit roundabout", "exit rotary" -> R.drawable.ic_straight
            "off ramp", "on ramp", "fork", "merge" ->
                if (rightSide) R.drawable.ic_slight_right else R.drawable.ic_slight_left
            else -> when (mod) {
                "left" -> R.drawable.ic_turn_left
                "right" -> R.drawable.ic_turn_right
                "sharp left" -> R.drawable.ic_turn_left
                "sharp right" -> R.drawable.ic_turn_right
                "slight left" -> R.drawable.ic_slight_left
                "slight right" -> R.drawable.ic_slight_right
                "straight" -> R.drawable.ic_straight
                "uturn" -> R.drawable.ic_uturn
                else -> R.drawable.ic_straight
            }
        }
    }

    /** A short spoken cue, e.g. "Turn left onto Fire Street". */
    fun cue(s: RouteStep): String {
        val onto = if (s.road.isNotBlank()) " onto ${s.road}" else ""
        val mod = s.modifier.orEmpty()
        return when (s.type) {
            "depart" -> if (s.road.isNotBlank()) "Start on ${s.road}" else "Start"
            "arrive" -> when {
                // endsWith also matches "slight left" and "sharp left".
                mod.endsWith("left") -> "Arrive at your destination, on the left"
                mod.endsWith("right") -> "Arrive at your destination, on the right"
                else -> "Arrive at your destination"
            }
            "roundabout", "roundabout turn", "rotary" -> {
                // An exit of 0 or less gives the entry phrasing with no exit number.
                if (s.exit > 0) "At the roundabout, take exit ${s.exit}${onto}"
                else "Enter the roundabout${onto}"
            }
            "exit roundabout", "exit rotary" -> "Exit the roundabout${onto}"
            "off ramp" -> "Take the exit ${side(mod)}${onto}"
            "on ramp" -> "Take the ramp ${side(mod)}${onto}"
            "fork" -> "Keep ${side(mod)}${onto}"
            "merge" -> "Merge ${side(mod)}${onto}"
            "new name", "continue" -> if (mod.isEmpty() || mod == "straight") "Continue straight${onto}"
                else "Continue ${turnWord(mod)}${onto}"
            "end of road" -> "At the end of the road, turn ${side(mod)}${onto}"
            else -> when (mod) {
                "straight", "" -> "Continue straight${onto}"
                "uturn" -> "Make a U-turn${onto}"
                else -> "Turn ${turnWord(mod)}${onto}"
            }
        }
    }

    /**
     * Modifiers ending in neither side, such as "straight" or an empty one, give "ahead".
     */
    private fun side(mod: String): String = when {
        mod.endsWith("left") -> "left"
        mod.endsWith("right") -> "right"
        else -> "ahead"
    }

    /**
     * "slight left" becomes "slightly left"; others such as "sharp right" pass through unchanged.
     */
    private fun turnWord(mod: String): String = mod.replace("slight", "slightly")
}
