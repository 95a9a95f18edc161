/*
 * Holds one recorded trip and converts it to and from JSON. toJson writes the scalar fields, then
 * times, parts and points as arrays, and fromJson reads the same layout back.
 */
package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.nav.LatLng
import org.json.JSONArray
import org.json.JSONObject

/**
 * One recorded trip.
 *
 * `times` (parallel to [points]) and [parts] are optional; [hasTimes]
 * tells whether there is one time for every point.
 */
data class Trip(
	val id: Long,
	val startAt: Long,
	var endAt: Long,
	var distanceM: Double,
	var startName: String,
	var endName: String,
	var destination: String,
	var note: String,
	var tag: String,
	val points: MutableList<LatLng>,
	var updatedAt: Long = endAt,
	var source: String = "",
	val times: MutableList<Long> = mutableListOf(),
	val parts: MutableList<Int> = mutableListOf(),
) {
	/**
	 * True only with at least two points and exactly one time per point, so an empty or
	 * single-point trip never reports times.
	 */
	val hasTimes: Boolean get() = times.size == points.size && points.size >= 2
	/**
	 * Milliseconds to seconds: startAt 0 and endAt 90000 give 90.0.
	 */
	val durationS: Double get() = (endAt - startAt) / 1000.0

	/**
	 * A NaN distance is left out because org.json rejects non-finite numbers; fromJson's optDouble
	 * turns the missing key back into NaN.
	 */
	fun toJson(): JSONObject = JSONObject()
		.put("id", id).put("startAt", startAt).put("endAt", endAt)
		.apply { if (!distanceM.isNaN()) put("distanceM", distanceM) }
		.put("startName", startName).put("endName", endName)
		.put("destination", destination).put("note", note).put("tag", tag)
		.put("updatedAt", updatedAt).put("source", source)
		.put("times", JSONArray().also { a -> times.forEach { a.put(it) } })
		.put("parts", JSONArray().also { a -> parts.forEach { a.put(it) } })
		.put("points", JSONArray().also { a ->
			points.forEach { p -> a.put(JSONArray().put(p.lat).put(p.lon)) }
		})

	companion object {
		fun fromJson(j: JSONObject): Trip {
			val arr = j.optJSONArray("points") ?: JSONArray()
			// id, startAt and endAt must be present or getLong throws; missing text fields become
			// empty strings, and a missing updatedAt falls back to endAt.
			return Trip(
				id = j.getLong("id"),
				startAt = j.getLong("startAt"),
				endAt = j.getLong("endAt"),
				distanceM = j.optDouble("distanceM"),
				startName = j.optString("startName"),
				endName = j.optString("endName"),
				destination = j.optString("destination"),
				note = j.optString("note"),
				tag = j.optString("tag"),
				points = (0 until arr.length()).map { i ->
					val p = arr.getJSONArray(i)
					// Each point is a two-element array, latitude first.
					LatLng(p.getDouble(0), p.getDouble(1))
				}.toMutableList(),
				updatedAt = j.optLong("updatedAt", j.getLong("endAt")),
				source = j.optString("source"),
				times = j.optJSONArray("times")?.let { a ->
					(0 until a.length()).map { a.getLong(it) }.toMutableList()
				} ?: mutableListOf(),
				parts = j.optJSONArray("parts")?.let { a ->
					(0 until a.length()).map { a.getInt(it) }.toMutableList()
				} ?: mutableListOf(),
			)
		}
	}
}
