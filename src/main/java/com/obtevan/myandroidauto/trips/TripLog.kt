/*
 * Keeps a journal of drives, stored as JSON in the app's files directory, and syncs it with a
 * server. GPS fixes go to onLocation, which opens a trip while recording is on and then extends
 * it; tick or stop closes it and writes it into the journal. Every read and write goes through
 * load and save, which share one parsed copy across instances under LOCK. Edits, deletions, merges
 * and CSV imports all end in syncLater, which exchanges changed trips and deletion tombstones with
 * the server; the newest updatedAt wins.
 */
package com.obtevan.myandroidauto.trips

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.video.YouTubeLinks
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Journals drives from the GPS fix stream and keeps the last [MAX_TRIPS] of
 * them on the phone as JSON. Start and end names come from reverse geocoding
 * the start/end points via Nominatim (best-effort; a trip without a name still
 * shows distance and duration).
 *
 * Driven from [onLocation] + [tick].
 */
class TripLog(private val context: Context) {

    private val file = File(context.filesDir, "trips.json")
    /**
     * Holds the sync state: the "removed" tombstone map, "sentUpTo" (the local cutoff for uploads)
     * and "since" (the server's cursor).
     */
    private val syncPrefs = context.getSharedPreferences("tripsync", Context.MODE_PRIVATE)

    /**
     * Newest first, unlike the stored list, which is kept oldest first.
     */
    @Synchronized fun all(): List<Trip> = synchronized(LOCK) { load().sortedByDescending { it.startAt } }

    @Synchronized fun get(id: Long): Trip? = synchronized(LOCK) { load().firstOrNull { it.id == id } }

    /**
     * The trip being recorded, which is not yet in the journal; it is appended only when finish
     * keeps it.
     */
    @Synchronized fun currentTrip(): Trip? = current

    private var current: Trip? = null
    private var lastLocation: LatLng? = null
    /**
     * Wall-clock time of the last accepted fix, used by the standstill filter.
     */
    private var lastPointAt = 0L
    /** When recording was last seen (elapsed clock). */
    private var recordingSeenAt = 0L

    /** A new fix: open a trip while recording, or extend the open one. */
    @Synchronized fun onLocation(location: LatLng, recording: Boolean, destination: String?) {
        // Trip times use the wall clock, while recordingSeenAt uses the monotonic elapsed clock,
        // so the end-of-trip timeout is unaffected by clock changes.
        val now = System.currentTimeMillis()
        if (recording) recordingSeenAt = SystemClock.elapsedRealtime()
        val trip = current
        if (trip == null) {
            // Fixes that arrive while not recording never open a trip, but they still extend one
            // that is already open.
            if (!recording) return
            // The id equals the start time, and times starts at [0] so that it lines up one-to-one
            // with points.
            val opened = Trip(
                id = now, startAt = now, endAt = now, distanceM = 0.0,
                startName = "", endName = "", destination = destination ?: "", note = "", tag = "",
                points = mutableListOf(location), source = "", times = mutableListOf(0L)
            )
            current = opened
            lastPointAt = now
            lastLocation = location
            // The trip is not in the journal yet, so the lookup can only stamp startName on this
            // object; finish later saves it with that name.
            nameLater(opened, location, asStart = true)
            return
        }
        // A missing last location gives a gap of 0.
        val prevLoc = lastLocation ?: location
        val gap = Geo.distanceM(prevLoc, location)
        // Ignore standstill jitter (fix noise at a red light).
        if (gap < 25 && now - lastPointAt < 10_000) return
        // A fix 500 m away is still added as a point but adds nothing to distanceM, while a 30 m
        // step adds 30.
        if (gap < 400) trip.distanceM += gap   // a >400 m jump is a gap, not road
        trip.points.add(location)
        // Only extend times while it is exactly one behind points; an unaligned array is left as is.
        if (trip.times.size == trip.points.size - 1) trip.times.add(now - trip.startAt)
        // This runs after the time is added, so points and times are the same length when thin
        // compares them.
        if (trip.points.size > MAX_POINTS) thin(trip)
        trip.endAt = now
        destination?.takeIf { it.isNotEmpty() }?.let { trip.destination = it }
        lastPointAt = now
        lastLocation = location
    }

    /** Periodic tick: close the trip once recording stopped for a while. */
    @Synchronized fun tick(recording: Boolean) {
        if (recording) recordingSeenAt = SystemClock.elapsedRealtime()
        val trip = current ?: return
        // Example: recording last seen at 1,000,000 ms elapsed; the trip closes on the first tick
        // after 1,120,000 ms without recording.
        if (!recording && SystemClock.elapsedRealtime() - recordingSeenAt > END_AFTER_MS) finish(trip)
    }

    @Synchronized fun stop() = current?.let(::finish) ?: Unit

    /**
     * Runs only under the instance lock, because tick and stop are synchronized.
     */
    private fun finish(trip: Trip): Unit = synchronized(LOCK) {
        current = null
        lastLocation = null
        // Drop trips that barely moved.
        if (trip.distanceM < 100 || trip.points.size < 2) return
        trip.points.lastOrNull()?.let { nameLater(trip, it, asStart = false) }
        trip.updatedAt = System.currentTimeMillis()
        val all = load()
        all.add(trip)
        // Trims from the front, which drops the oldest trips because the stored list is kept in
        // start-time order.
        while (all.size > MAX_TRIPS) all.removeAt(0)
        save(all)
        syncLater()
    }

    /** Reverse-geocode [at] off the caller's thread and stamp the name in. */
    private fun nameLater(trip: Trip, at: LatLng, asStart: Boolean) {
        // The work runs inside Io.run, and any network or parse error leaves the name empty.
        Io.run {
            try {
                val url = "https://nominatim.openstreetmap.org/reverse?format=json&zoom=16" +
                        "&lat=${at.lat}&lon=${at.lon}"
                val json = JSONObject(Http.get(url))
                val address = json.optJSONObject("address")
                // Builds a name from road, then area (suburb or else neighbourhood), then city
                // (city or else town). Parts that are empty or repeated are dropped, and if
                // nothing is left the first comma-separated piece of display_name is used.
                var name = address?.optString("road")?.takeIf { it.isNotEmpty() }
                val area = address?.optString("suburb")?.takeIf { it.isNotEmpty() }
                    ?: address?.optString("neighbourhood")?.takeIf { it.isNotEmpty() }
                val city = address?.optString("city")?.takeIf { it.isNotEmpty() }
                    ?: address?.optString("town")?.takeIf { it.isNotEmpty() }
                name = listOfNotNull(name, area, city).distinct().joinToString(", ")
                    .ifEmpty { json.optString("display_name").substringBefore(',') }
                // Locks LOCK, which every journal method holds, so this write-back cannot
                // interleave with them.
                synchronized(LOCK) {
                    // This writes to the shared Trip object, so a still-open trip gets the name in
                    // memory as well.
                    if (asStart) trip.startName = name else trip.endName = name
                    val all = load()
                    val idx = all.indexOfFirst { it.id == trip.id }
                    if (idx >= 0) { trip.updatedAt = System.currentTimeMillis(); all[idx] = trip; save(all); syncLater() }   // not yet appended ⇒ nothing to do
                }
            } catch (_: Exception) { }
        }
    }

    /** Strip every second point of an over-long trip so the array stays bounded. */
    private fun thin(trip: Trip) {
        // Keeps even indices plus the last one. Example: 601 points (last = 600) become indices 0,
        // 2, …, 600, which is 301 points.
        val last = trip.points.size - 1
        val pts = trip.points.filterIndexed { i, _ -> i % 2 == 0 || i == last }
        // times is thinned by the same indices only when it is aligned with points, so the pairs
        // stay matched.
        if (trip.times.size == trip.points.size) {
            val t = trip.times.filterIndexed { i, _ -> i % 2 == 0 || i == last }
            trip.times.clear(); trip.times.addAll(t)
        }
        trip.points.clear(); trip.points.addAll(pts)
    }

    /** Save edits to a trip and push them out. */
    @Synchronized fun update(trip: Trip) = synchronized(LOCK) {
        trip.updatedAt = System.currentTimeMillis()
        val all = load()
        val idx = all.indexOfFirst { it.id == trip.id }
        // A trip that has been deleted meanwhile is not brought back, but a sync still runs.
        if (idx >= 0) { all[idx] = trip; save(all) }        // dropped if already gone
        syncLater()
    }

    /** Delete a trip — here and, via the server's removal list, on the server. */
    @Synchronized fun delete(id: Long) = synchronized(LOCK) {
        val all = load()
        all.removeAll { it.id == id }
        save(all)
        // The tombstone carries the time of deletion, so the server can apply it to its own copy.
        markRemoved(listOf(id))
        syncLater()
    }

    /** Delete several trips at once (one removal-list entry each). */
    @Synchronized fun delete(ids: Collection<Long>) = synchronized(LOCK) {
        val all = load()
        all.removeAll { it.id in ids }
        save(all)
        markRemoved(ids.toList())
        syncLater()
    }

    /**
     * Merge [ids] (≥2) into one trip: the first one's name/start, the last one's
     * end. The original entries are removed (a sync tombstone) and the merged
     * trip is returned so callers can jump to it.
     */
    @Synchronized fun combine(ids: Collection<Long>): Trip? = synchronized(LOCK) {
        val all = load()
        // Unknown ids are ignored, so fewer than two matches returns null and changes nothing.
        val selected = all.filter { it.id in ids }.sortedBy { it.startAt }
        if (selected.size < 2) return null
        val first = selected.first()
        // Times are kept only if every trip has them; otherwise the merged trip has none.
        val keepTimes = selected.all { it.hasTimes }
        val pts = mutableListOf<LatLng>()
        val times = mutableListOf<Long>()
        val parts = mutableListOf<Int>()
        for (t in selected) {
            // Example: trip A has 3 points and trip B has 4 with parts [2]. Joining B adds
            // boundary 3, then 3 + 2 = 5, giving parts [3, 5].
            if (pts.isNotEmpty()) parts.add(pts.size)      // drive boundary at the join
            for (i in t.parts) parts.add(pts.size + i)     // offset this trip's own parts
            pts.addAll(t.points)
            // Offsets are moved to the first trip's start. A point 60,000 ms into a trip that
            // began 1 h later becomes 3,660,000.
            if (keepTimes) for (ts in t.times) times.add(ts + (t.startAt - first.startAt))
        }
        val merged = Trip(
            id = System.currentTimeMillis().let { id -> // a fresh id that won't clash
                val removed = removedIds()
                var n = id
                // Counts up from the current time past any id that is already in the journal or
                // tombstoned, so the new trip cannot collide with a deleted one.
                while (all.any { it.id == n } || removed.containsKey(n.toString())) n++
                n
            },
            startAt = first.startAt,
            endAt = selected.maxOf { it.endAt },
            distanceM = selected.sumOf { it.distanceM },
            startName = first.startName,
            endName = selected.last().endName,
            destination = selected.lastOrNull { it.destination.isNotEmpty() }?.destination ?: "",
            note = selected.map { it.note.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("; "),
            tag = selected.firstOrNull { it.tag.isNotBlank() }?.tag ?: "",
            points = pts,
            updatedAt = System.currentTimeMillis(),
            source = if (selected.all { it.source == "unit" }) "unit" else "",
            times = times,
            parts = parts
        )
        all.removeAll { it.id in ids }
        all.add(merged)
        if (all.size > 1) all.sortBy { it.startAt }        // keep the journal in time order
        save(all)
        // Only the trips that were actually found are tombstoned.
        markRemoved(selected.map { it.id }) // the originals are gone — tell the server to drop them too
        syncLater()
        return merged
    }

    /** Delete the whole journal — on the phone and (via the server's removed-list) on the server. */
    @Synchronized fun clear() = synchronized(LOCK) {
        val ids = load().map { it.id }
        // Tombstones are written before the file is emptied, so the server learns of every deleted
        // trip.
        markRemoved(ids)
        save(mutableListOf())
        syncLater()
    }

    // ---- sync with the server (last write wins) ----

    /** Local removals that the server should apply too: {tripId → when}. */
    private fun removedIds(): Map<String, Long> {
        // An unreadable value counts as no removals.
        val obj = try { JSONObject(syncPrefs.getString("removed", "{}")) } catch (_: Exception) { JSONObject() }
        return obj.keys().asSequence().associateWith { obj.optLong(it) }
    }

    private fun markRemoved(ids: List<Long>) {
        // Merges into the existing map. A repeated id just gets a newer time.
        val obj = JSONObject(removedIds() as Map<*, *>)
        val now = System.currentTimeMillis()
        ids.forEach { obj.put(it.toString(), now) }
        syncPrefs.edit().putString("removed", obj.toString()).apply()
    }

    /** Sync with the server on a thread of its own. */
    fun syncLater() {
        Thread {
            // A failure is only logged. The cursors are not advanced, so the same changes are sent
            // again on the next run.
            try { sync() } catch (e: Exception) { Log.w("TripLog", "Trip sync failed: ${e.message}") }
        }.start()
    }

    fun sync() {
        // With no server URL configured, sync does nothing.
        val base = YouTubeLinks.historyUrl().takeIf { it.isNotEmpty() } ?: return
        synchronized(SYNC_LOCK) {
            val sentUpTo = syncPrefs.getLong("sentUpTo", 0L)
            val since = syncPrefs.getLong("since", 0L)
            // The cutoff is taken before reading the journal, so a trip edited during the request
            // has a newer updatedAt and goes out next time.
            val sendTo = System.currentTimeMillis()
            val out = JSONArray()
            // Copies the journal under LOCK, so the slow network call below runs
            // without blocking other journal methods.
            synchronized(LOCK) { load().toList() }.forEach { if (it.updatedAt > sentUpTo) out.put(it.wire()) }
            val request = JSONObject().put("since", since).put("trips", out)
                .put("removed", JSONObject(removedIds() as Map<*, *>))
            val response = JSONObject(Http.post(base + "&list=trips", request.toString(), "application/json"))
            // Apply the server's trips and removals locally.
            synchronized(LOCK) {
                val all = load()
                val removed = response.optJSONObject("removed") ?: JSONObject()
                // Server tombstones remove matching local trips before incoming trips are merged.
                all.removeAll { removed.has(it.id.toString()) }
                val incoming = response.optJSONArray("trips") ?: JSONArray()
                for (i in 0 until incoming.length()) {
                    val t = Trip.fromWire(incoming.getJSONObject(i)) ?: continue
                    val idx = all.indexOfFirst { it.id == t.id }
                    // A new id is added. An existing trip is replaced only if the server copy has
                    // a strictly newer updatedAt, so on a tie the local copy stays.
                    if (idx < 0) all.add(t) else if (all[idx].updatedAt < t.updatedAt) all[idx] = t
                }
                // Drop a unit trip that overlaps a trip logged on the phone.
                all.removeAll { u -> u.source == "unit" && all.any { l -> l.source != "unit" && l.startAt < u.endAt && u.startAt < l.endAt } }
                if (all.size > 1) all.sortBy { it.startAt }   // keep time order
                save(all)
            }
            syncPrefs.edit()
                .putLong("sentUpTo", sendTo)
                .putLong("since", response.optLong("now", since))
                .apply()
        }
    }

    private fun Trip.wire() = JSONObject()
        .put("id", id).put("startAt", startAt).put("endAt", endAt).put("distanceM", distanceM)
        .put("startName", startName).put("endName", endName)
        .put("destination", destination).put("note", note).put("tag", tag)
        .put("updatedAt", updatedAt)
        .put("source", source)
        .put("path", encodePath(points))
        .put("times", if (hasTimes) times.joinToString(",") { (it / 1000).toString() } else "")
        .put("parts", parts.joinToString(","))

    /**
     * A missing or non-numeric id, startAt or endAt makes the entry null and sync skips it. Other
     * fields fall back to the org.json defaults (NaN for distanceM, empty strings).
     */
    private fun Trip.Companion.fromWire(j: JSONObject): Trip? = try {
        Trip(
            id = j.getLong("id"), startAt = j.getLong("startAt"),
            endAt = j.getLong("endAt"), distanceM = j.optDouble("distanceM"),
            startName = j.optString("startName"), endName = j.optString("endName"),
            destination = j.optString("destination"), note = j.optString("note"),
            tag = j.optString("tag"),
            points = decodePath(j.optString("path")),
            updatedAt = j.optLong("updatedAt"),
            source = j.optString("source"),
            times = j.optString("times").split(',').mapNotNull { it.trim().toLongOrNull()?.times(1000) }.toMutableList(),
            parts = j.optString("parts").split(',').mapNotNull { it.trim().toIntOrNull() }.toMutableList()
        )
    } catch (_: Exception) { null }

    /** Google encoded-polyline, 1e5 precision (~1 m). */
    private fun encodePath(points: List<LatLng>): String = StringBuilder().apply {
        // Each coordinate is written as its difference from the previous point, so consecutive
        // fixes need only a few characters.
        var pLat = 0L; var pLon = 0L
        for (p in points) {
            val lat = Math.round(p.lat * 1e5); val lon = Math.round(p.lon * 1e5)
            encodeValue(lat - pLat); encodeValue(lon - pLon); pLat = lat; pLon = lon
        }
    }.toString()

    private fun StringBuilder.encodeValue(value: Long) {
        // Zig-zag step: a negative value is shifted left and inverted, so its lowest bit marks the
        // sign. Example: -1 → -2 → 1, written as '@'.
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        // Writes 5-bit chunks, lowest first, with 0x20 set on every chunk except the last.
        // Example: 17 → 34 gives 'a' (2 | 32, plus 63), then '@' for the remaining 1.
        while (v >= 0x20) { append((((v and 0x1f).toInt() or 0x20) + 63).toChar()); v = v shr 5 }
        append((v.toInt() + 63).toChar())
    }

    private fun decodePath(encoded: String): MutableList<LatLng> {
        val out = mutableListOf<LatLng>()
        var index = 0; var lat = 0L; var lon = 0L
        // Reads one varint from the current index and undoes the zig-zag step, using the low bit
        // as the sign.
        fun next(): Long {
            var shift = 0; var result = 0L; var byte: Int
            while (index < encoded.length) {
                byte = encoded[index++].code - 63; result = result or ((byte and 0x1f).toLong() shl shift); shift += 5
                if (byte < 0x20) break
            }
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        // Values alternate latitude, longitude, and each is a running sum of the deltas, divided
        // by 1e5 to get degrees.
        while (index < encoded.length) {
            lat += next(); if (index > encoded.length) break
            lon += next()
            out.add(LatLng(lat / 1e5, lon / 1e5))
        }
        return out
    }

    /** Tags with at least one trip. */
    @Synchronized fun tags(): List<String> = synchronized(LOCK) { load().mapNotNull { it.tag.takeIf(String::isNotBlank) }.distinct().sorted() }

    data class Totals(val trips: Int, val distanceM: Double, val durationS: Double)

    /** Summary of trips starting at/after [since]. */
    fun totals(since: Long, list: List<Trip> = all()): Totals {
        // Filters on start time only, so a trip that began before since is left out entirely.
        val period = list.filter { it.startAt >= since }
        return Totals(period.size, period.sumOf { it.distanceM }, period.sumOf { it.durationS })
    }

    /** The given trips as CSV for export, oldest first. */
    fun csv(list: List<Trip> = all()): String {
        // Minute precision. importCsv reads the same format and matches trips by that minute.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return buildString {
            append("Start,End,From,To,Destination,Distance km,Duration min,Tag,Note\n")
            for (trip in list.sortedBy { it.startAt }) {
                append(timeFormat.format(Date(trip.startAt))).append(',')
                append(timeFormat.format(Date(trip.endAt))).append(',')
                append(csvCell(trip.startName)).append(',')
                append(csvCell(trip.endName)).append(',')
                append(csvCell(trip.destination)).append(',')
                append(String.format(Locale.US, "%.2f", trip.distanceM / 1000)).append(',')
                // Whole minutes, truncated: 359 s becomes 5.
                append((trip.durationS / 60).toInt()).append(',')
                append(csvCell(trip.tag)).append(',')
                append(csvCell(trip.note)).append('\n')
            }
        }
    }

    /**
     * Every text cell is quoted, with inner quotes doubled, so commas and line breaks in notes
     * survive a round trip through parseCsv.
     */
    private fun csvCell(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Import a CSV exported by [csv].
     *
     * Rows are matched to existing trips by start time and skipped when that minute is already taken.
     * Returns (imported, skipped).
     */
    @Synchronized
    @Throws(ParseException::class)
    fun importCsv(text: String): Pair<Int, Int> = synchronized(LOCK) {
        // Blank lines parse as rows of empty cells and are dropped here.
        val rows = parseCsv(text).filter { it.any(String::isNotBlank) }
        require(rows.isNotEmpty() && rows[0].getOrElse(0) { "" }.trim()
            .equals("Start", ignoreCase = true)) {
            "This is not a trips file exported from this app (its first line should start with \"Start,End,From,To\")."
        }
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val all = load().toMutableList()
        // Existing trips are keyed by the start minute. Two imported rows with the same minute
        // keep only the first.
        val taken = all.map { it.startAt / 60_000 }.toMutableSet()
        var added = 0
        var skipped = 0
        for ((n, row) in rows.drop(1).withIndex()) {
            // Seven columns are required. Tag and note (columns 8 and 9) are optional and default
            // to empty.
            if (row.size < 7)
                throw IllegalArgumentException("Line ${n + 2} has ${row.size} columns; a trips file has 9.")
            val startAt = timeFormat.parse(row[0].trim())?.time
                ?: throw IllegalArgumentException("Line ${n + 2}: unreadable start time \"${row[0]}\".")
            // An unreadable end time falls back to the start time, giving a zero-length trip.
            val endAt = try { timeFormat.parse(row[1].trim())?.time } catch (_: ParseException) { null } ?: startAt
            if (startAt / 60_000 in taken) { skipped++; continue }
            taken.add(startAt / 60_000)
            var id = startAt
            // Usually startAt itself, counted upward past any id already in use.
            while (all.any { it.id == id }) id++
            all.add(Trip(
                id = id, startAt = startAt, endAt = endAt,
                distanceM = (row[5].trim().toDoubleOrNull() ?: 0.0) * 1000,
                startName = row[2], endName = row[3], destination = row[4],
                note = if (8 <= row.lastIndex) row[8] else "",
                tag = if (7 <= row.lastIndex) row[7] else "",
                points = mutableListOf(),
                updatedAt = System.currentTimeMillis()
            ))
            added++
        }
        if (all.size > 1) all.sortBy { it.startAt }
        // Trims the oldest trips after sorting, so an import can push earlier trips out of the
        // journal.
        while (all.size > MAX_TRIPS) all.removeAt(0)
        save(all)
        syncLater()
        return added to skipped
    }

    /** RFC 4180 state machine: quotes protect separators, "" is a literal quote. */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        // Strips a leading byte-order mark, so the "Start" header check still matches.
        val body = text.removePrefix("\uFEFF")
        while (i < body.length) {
            val c = body[i]
            when {
                // Inside quotes, a doubled quote is one literal quote; the extra index step skips
                // its second half.
                quoted && c == '"' && i + 1 < body.length && body[i + 1] == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row.add(cell.toString()); cell.setLength(0) }
                !quoted && (c == '\n' || c == '\r') -> {
                    // CRLF counts as a single line break, and a lone CR or LF also ends a row.
                    if (c == '\r' && i + 1 < body.length && body[i + 1] == '\n') i++
                    row.add(cell.toString()); cell.setLength(0)
                    rows.add(row); row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // A last line without a trailing newline is still kept as a row.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows
    }

    // One parsed in-memory copy of the journal, shared by all instances; reads and writes go through LOCK.
    private fun load(): MutableList<Trip> = synchronized(LOCK) {
        // After the first read, every call returns the same list object, so the shared copy is
        // what callers edit in place.
        cache?.let { return@synchronized it }
        val loaded: MutableList<Trip> = try {
            val raw = if (file.exists()) file.readText() else "[]"
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { try { Trip.fromJson(arr.getJSONObject(it)) } catch (_: Exception) { null } }.toMutableList()
        } catch (e: Exception) { throw IllegalStateException("Trips file could not be read", e) }
        cache = loaded
        loaded
    }
    private fun save(trips: MutableList<Trip>) = synchronized(LOCK) {
        cache = trips
        // The whole journal is rewritten on every save.
        file.writeText(JSONArray(trips.map { it.toJson() }).toString())
    }

    companion object {
        /** Which recording sources are on; all default on except [REC_NO_CAR]. */
        const val REC_NAVIGATING = "recNav"
        const val REC_CAR = "recCar"
        const val REC_UNIT = "recUnit"
        const val REC_NO_CAR = "recNoCar"

        fun records(context: Context, which: String) =
            context.getSharedPreferences("trips", Context.MODE_PRIVATE)
                .getBoolean(which, which != REC_NO_CAR)          // recNoCar defaults off

        fun setRecords(context: Context, which: String, on: Boolean) =
            context.getSharedPreferences("trips", Context.MODE_PRIVATE)
                .edit().putBoolean(which, on).apply()

        /** End a trip this long after recording was last seen. */
        private const val END_AFTER_MS = 120_000L
        private val LOCK = Object()
        /** Serialises whole sync() runs. */
        private val SYNC_LOCK = Object()
        /**
         * Shared by every TripLog instance and guarded by LOCK. Null until the first load.
         */
        private var cache: MutableList<Trip>? = null
        const val MAX_TRIPS = 300
        /** Beyond this a trip's points are thinned so arrays stay bounded. */
        const val MAX_POINTS = 600

        /** Midnight at the start of the current week (the locale's first day). */
        fun startOfWeek(): Long {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            // Steps back to the locale's first weekday. Example: Wednesday (4) with weeks starting
            // Sunday (1) gives (4 − 1 + 7) % 7 = 3 days back; with Monday (2) first, it gives 2.
            c.add(
                Calendar.DAY_OF_YEAR,
                -((c.get(Calendar.DAY_OF_WEEK) - c.firstDayOfWeek + 7) % 7)
            )
            return c.timeInMillis
        }

        /** Midnight at the start of the current month. */
        fun startOfMonth(): Long {
            val c = Calendar.getInstance()
            // Moves to day 1 of the current month, then clears the time of day, giving local
            // midnight.
            c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
    }
}
