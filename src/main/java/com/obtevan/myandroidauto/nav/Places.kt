package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject

/** Place search and nearby POI lookup over Photon and OpenStreetMap Nominatim. */
object Places {
    const val NEARBY_RADIUS_M = 10000.0

    /** Case-insensitive cache (Nominatim bbox per area name; null = not found). */
    private val areaBoxes = HashMap<String, DoubleArray?>()

    /** Nearby categories: (label, word, Photon OSM tag). */
    val NEARBY_KINDS = listOf(
        Triple("Fuel", "fuel", "amenity:fuel"),
        Triple("CNG", "cng", "amenity:fuel"),
        Triple("Mosque", "mosque", "amenity:place_of_worship"),
        Triple("ATM", "atm", "amenity:atm"),
        Triple("Food", "restaurant", "amenity:restaurant"),
        Triple("Hospital", "hospital", "amenity:hospital"),
        Triple("Parking", "parking", "amenity:parking")
    )

    /** Word → Photon search words for that category. */
    private val NEARBY_WORDS = mapOf(
        "fuel" to listOf("petrol","fuel","pump","bunk","indian","bharat","hp","reliance","essar","shell","station"),
        "cng" to listOf("cng","gas"),
        "mosque" to listOf("masjid","mosque","jama","jamia"),
        "atm" to listOf("atm","bank"),
        "restaurant" to listOf("restaurant","hotel","food","biryani","cafe"),
        "hospital" to listOf("hospital","clinic","nursing"),
        "parking" to listOf("parking")
    )

    /** Word → Nominatim queries for that category. */
    private val NOMINATIM_QUERIES = mapOf(
        "fuel" to listOf("[amenity=fuel]"),
        "cng" to listOf("cng"),
        "mosque" to listOf("masjid", "mosque"),
        "atm" to listOf("[amenity=atm]"),
        "restaurant" to listOf("[amenity=restaurant]"),
        "hospital" to listOf("[amenity=hospital]"),
        "parking" to listOf("[amenity=parking]")
    )

    /** Global search via photon. Falls back to Nominatim when Photon can't be reached. */
    fun search(query: String, near: LatLng?): List<Place> {
        var url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(query, "UTF-8")}&limit=8"
        if (near != null) url += "&lat=${near.lat}&lon=${near.lon}"
        // Only IOException falls back; a malformed Photon body still throws from parse.
        val body = try { Http.get(url) } catch (_: IOException) { return nominatim(query) }
        return parse(body)
    }

    /** Tries progressively shorter suffixes of the comma parts (dropping leading
        parts) and returns the first match plus the number of parts dropped —
        search(query, near) first and, if that finds nothing, nominatim. */
    fun geocodeAddress(address: String, near: LatLng?): Pair<List<Place>, Int> {
        val parts = address.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // At least one pass, so empty input ends at the blank check and returns an empty list with
        // 0 dropped.
        val n = parts.size.coerceAtLeast(1)
        for (drop in 0 until n) {
            val q = parts.drop(drop).joinToString(", ")
            if (q.isBlank()) break
            // Don't retry with a single leftover part once something was dropped.
            if (parts.size - drop < 2 && drop > 0) break
            // A failure of one candidate just moves on to the next shorter one.
            val found = try { search(q, near) } catch (_: Exception) { emptyList() }
            if (found.isNotEmpty()) return found to drop
            val fallback = try { nominatim(q) } catch (_: Exception) { emptyList() }
            if (fallback.isNotEmpty()) return fallback to drop
        }
        // With no match, the drop count equals the number of parts.
        return emptyList<Place>() to parts.size
    }

    /** OpenStreetMap Nominatim search; the name is the first part of display_name. */
    fun nominatim(query: String): List<Place> {
        val url = "https://nominatim.openstreetmap.org/search?format=json&limit=5&q=" +
            URLEncoder.encode(query, "UTF-8")
        // Network and JSON errors propagate to the caller.
        val arr = JSONArray(Http.get(url))
        val out = ArrayList<Place>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val display = o.optString("display_name")
            val name = display.substringBefore(',').trim()
            if (name.isEmpty()) continue
            // The empty default gives an empty area when display_name has no comma, instead of
            // repeating the whole name.
            out.add(Place(name, display.substringAfter(',', "").trim(),
                LatLng(o.getDouble("lat"), o.getDouble("lon"))))
        }
        return out
    }

    /**
     * "hanuman nagar, Bhanpuri" — search the thing INSIDE the named area.
     * The area is geocoded to a bbox and the query searched inside it with
     * Photon; if the area can't be found, the combined text is searched instead.
     */
    fun searchIn(query: String, area: String, near: LatLng?): List<Place> {
        val box = areaBox(area)
            ?: return search("$query, $area", near)
        // areaBox already returns west,south,east,north, which is Photon's bbox order.
        val bbox = "${box[0]},${box[1]},${box[2]},${box[3]}"
        var url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(query, "UTF-8")}" +
            "&limit=8&bbox=$bbox"
        if (near != null) url += "&lat=${near.lat}&lon=${near.lon}"
        // Any Photon error counts as no result; errors from the Nominatim request below propagate.
        val inside = try { parse(Http.get(url)) } catch (_: Exception) { emptyList() }
        if (inside.isNotEmpty()) return inside
        // Photon found nothing in the area — fall back to Nominatim's bounded search.
        val nomUrl = "https://nominatim.openstreetmap.org/search?format=json&limit=8&bounded=1" +
            "&viewbox=${box[0]},${box[3]},${box[2]},${box[1]}" +  // minLon,maxLat,maxLon,minLat = w,n,e,s
            "&q=${URLEncoder.encode(query, "UTF-8")}"
        val ARR = JSONArray(Http.get(nomUrl))
        val out = ArrayList<Place>()
        for (i in 0 until ARR.length()) {
            val ob = ARR.getJSONObject(i)
            val display = ob.optString("display_name")
            val name = display.substringBefore(',').trim()
            if (name.isEmpty()) continue
            out.add(Place(name, display.substringAfter(',', "").trim(),
                LatLng(ob.getDouble("lat"), ob.getDouble("lon"))))
        }
        return out
    }

    /** Named area → [west, south, east, north] + a 10%-per-side buffer, so
        fringe places Nominatim tags just outside the drawn boundary still hit.
        Cached per name (null = not found, cached too). */
    private fun areaBox(area: String): DoubleArray? {
        val key = area.trim().lowercase(Locale.ROOT)
        // The lookup and the store are separate locked sections, so two threads may both fetch the
        // same area; the later store overwrites the earlier one.
        synchronized(areaBoxes) { if (key in areaBoxes) return areaBoxes[key] }
        val url = "https://nominatim.openstreetmap.org/search?format=json&limit=1&q=" +
            URLEncoder.encode(area, "UTF-8")
        val box = try {
            val o = JSONArray(Http.get(url)).optJSONObject(0)
            val bb = o?.optJSONArray("boundingbox") // [south, north, west, east]
            if (bb == null) null else {
                val s = bb.getString(0).toDouble(); val n = bb.getString(1).toDouble()
                val w = bb.getString(2).toDouble(); val e = bb.getString(3).toDouble()
                val dLat = (n - s) * 0.1; val dLon = (e - w) * 0.1
                // Worked example: bbox south 10.0, north 10.2, west 20.0, east 20.4 gives dLat
                // 0.02 and dLon 0.04, so the box is [19.96, 9.98, 20.44, 10.22].
                doubleArrayOf(w - dLon, s - dLat, e + dLon, n + dLat) // west, south, east, north
            }
        } catch (_: Exception) { return null } // don't cache failures
        // A null here means Nominatim answered with no match, so it is cached and the area is not
        // asked about again; thrown errors return before this line and are retried next call.
        synchronized(areaBoxes) { areaBoxes[key] = box }
        return box
    }

    /** Nearby POIs within 10 km, nearest-first: Nominatim bounded search first,
        Photon when Nominatim fails or finds nothing. */
    fun nearby(word: String, tag: String, near: LatLng): List<Place> {
        // null means Nominatim threw; an empty list means it answered with nothing.
        val first = try { nearbyNominatim(word, near) } catch (_: Exception) { null }
        if (!first.isNullOrEmpty()) return first
        // An empty Nominatim result is kept if Photon fails too; otherwise Photon's error is thrown.
        return try { nearbyPhoton(word, tag, near) } catch (e: Exception) { first ?: throw e }
    }

    /**
     * Nominatim bounded search for each category query, first in a 3 km box,
     * then in a 10 km box, waiting between requests for Nominatim's rate limit.
     */
    private fun nearbyNominatim(word: String, near: LatLng): List<Place> {
        val results = mutableListOf<Place>()
        var useSleep = false
        // A word with no entry is used as its own query.
        for (q in NOMINATIM_QUERIES[word] ?: listOf(word)) {
            for (radiusM in doubleArrayOf(3000.0, NEARBY_RADIUS_M)) {
                // Two radii per query mean fuel makes 2 requests with one 1.1 s wait; mosque makes
                // 4 requests and waits about 3.3 s.
                if (useSleep) Thread.sleep(1100)  // Nominatim policy: max 1 req/sec
                // One degree of latitude is about 111,320 m, so 3000 m ≈ 0.02695°.
                val dLat = radiusM / 111_320.0
                // The cosine floor of 0.1 caps the longitude widening at 10x near the poles. At
                // lat 60°, cos is 0.5, so 10000 m gives dLon ≈ 0.1797° against dLat ≈ 0.0898°.
                val dLon = radiusM / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1))
                // viewbox = west,north,east,south = left, top, right, bottom
                val viewbox = "${near.lon - dLon},${near.lat + dLat},${near.lon + dLon},${near.lat - dLat}"
                val url = "https://nominatim.openstreetmap.org/search?format=json&limit=40&bounded=1&viewbox=$viewbox&q=${URLEncoder.encode(q, "UTF-8")}"
                val arr = JSONArray(Http.get(url))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val display = o.optString("display_name")
                    // prefer the place's own `name` (so every instance gets its OWN name)
                    val nm = o.optString("name").ifEmpty { display.substringBefore(',').trim() }
                    if (nm.isNotEmpty()) results.add(Place(nm, display.substringAfter(',', "").trim(), LatLng(o.getDouble("lat"), o.getDouble("lon"))))
                }
                useSleep = true
            }
        }
        // unique per location, keep only ≤10km, NEAREST first
        return results.distinctBy { "%.4f,%.4f".format(Locale.US, it.location.lat, it.location.lon) }
            .filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
            .sortedBy { Geo.distanceM(near, it.location) }
    }

    /** Photon search of every category word in parallel inside the 10 km box. */
    private fun nearbyPhoton(word: String, tag: String, near: LatLng): List<Place> {
        val dLon = (NEARBY_RADIUS_M / (111_320.0 * cos(Math.toRadians(near.lat)).coerceAtLeast(0.1)))
        val dLat = (NEARBY_RADIUS_M / 111_320.0)
        // Photon's bbox is minLon,minLat,maxLon,maxLat, unlike Nominatim's west,north,east,south
        // viewbox.
        val bbox = "${near.lon - dLon},${near.lat - dLat},${near.lon + dLon},${near.lat + dLat}"
        // Fuel has 11 words, so four threads run them in waves. Each task swallows its own errors,
        // so get() only waits.
        val pool = Executors.newFixedThreadPool(4)
        try {
            val futures = (NEARBY_WORDS[word] ?: listOf(word)).map { q ->
                pool.submit(Callable {
                    val url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(q, "UTF-8")}&osm_tag=${URLEncoder.encode(tag, "UTF-8")}&limit=50&bbox=$bbox"
                    try { parse(Http.get(url)) } catch (_: Exception) { emptyList() }
                })
            }
            val all = ArrayList<Place>(); futures.forEach { all.addAll(it.get()) }
            return all.distinctBy { "%.4f,%.4f".format(Locale.US, it.location.lat, it.location.lon) }
                .filter { Geo.distanceM(near, it.location) <= NEARBY_RADIUS_M }
                .sortedBy { Geo.distanceM(near, it.location) }
                // Nothing at all: probe Photon once so a network failure surfaces as an exception.
                .also { if (it.isEmpty() && all.isEmpty()) Http.get("https://photon.komoot.io/api/?q=${URLEncoder.encode(NEARBY_WORDS[word]?.first() ?: word, "UTF-8")}&limit=1") }
        } finally { pool.shutdown() }
    }

    /** GeoJSON FeatureCollection → places. */
    fun parse(body: String): List<Place> {
        val features = JSONObject(body).optJSONArray("features") ?: return emptyList()
        val out = ArrayList<Place>()
        for (i in 0 until features.length()) {
            val f = features.getJSONObject(i)
            val p = f.optJSONObject("properties") ?: continue
            val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            // Falls back to "street housenumber"; a feature with neither is skipped.
            val name = p.propOrNull("name")
                ?: listOfNotNull(p.propOrNull("street"), p.propOrNull("housenumber"))
                    .joinToString(" ").ifEmpty { null }
                ?: continue
            val area = listOfNotNull(p.propOrNull("street"), p.propOrNull("city"),
                    p.propOrNull("state"), p.propOrNull("country"))
                .filter { it != name }.distinct().joinToString(", ")
            // GeoJSON coordinates are [lon, lat], so index 1 is the latitude.
            out.add(Place(name, area, LatLng(coords.getDouble(1), coords.getDouble(0))))
        }
        return out
    }

    private fun JSONObject.propOrNull(key: String): String? =
        optString(key).ifEmpty { null }
}
