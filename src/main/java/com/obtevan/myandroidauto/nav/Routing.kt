/*
 * Fetches driving routes from public OSRM servers and turns each JSON reply into Route objects
 * holding polyline points, cumulative distances and maneuvers. routes builds one request path,
 * tries each server in order, first with a bearing hint when a heading is given and then without,
 * and rethrows the last failure if no server answers. parseAll checks the reply's status code and
 * maps every route entry through parseOne, which sums distances along the polyline and snaps each
 * maneuver to a point index.
 */
package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.io.IOException
import org.json.JSONObject

object Routing {
  // OSRM servers, tried in order; the first one that answers wins.
  private val SERVERS = listOf(
    "https://router.project-osrm.org/route/v1/driving/",
    "https://routing.openstreetmap.de/routed-car/route/v1/driving/",
  )

  /**
   * [headingDeg] (the driver's direction of travel, when known) is passed to OSRM as a bearing so the
   * start is snapped onto the road matching that direction.
   */
  fun route(from: LatLng, to: LatLng, headingDeg: Float? = null): Route =
    routes(from, to, headingDeg, alternatives = false).first()

  /** OSRM returns the fastest route, plus alternatives when [alternatives] is set. */
  fun routes(from: LatLng, to: LatLng, headingDeg: Float? = null, alternatives: Boolean = true): List<Route> {
    // OSRM takes coordinates as lon,lat pairs separated by semicolons.
    val coords = "${from.lon},${from.lat};${to.lon},${to.lat}"
    val path = "$coords?overview=full&geometries=geojson&steps=true" + if (alternatives) "&alternatives=3" else ""
    var last: Exception? = null
    for (base in SERVERS) {
      val url = base + path
      if (headingDeg != null) {
        // Wraps any heading into 0..359, e.g. -90 gives (-90 + 360) % 360 = 270 and 370 gives 10.
        val b = ((headingDeg.toInt() % 360) + 360) % 360
        // The bearing has a 60 degree tolerance and applies to the start only, because the slot
        // after the semicolon is empty.
        try { return parseAll(Http.get("$url&bearings=$b,60;")) } catch (e: Exception) { /* retry without bearings */ }
      }
      try { return parseAll(Http.get(url)) } catch (e: Exception) { last = e }
    }
    // last stays null only if no server was tried.
    throw last ?: IOException("no route")
  }

  fun parse(body: String): Route = parseAll(body).first()

  fun parseAll(body: String): List<Route> {
    val json = JSONObject(body)
    if (json.optString("code") != "Ok")
      error("OSRM: ${json.optString("message", json.optString("code"))}")
    val routes = json.getJSONArray("routes")
    return (0 until routes.length()).map { parseOne(routes.getJSONObject(it)) }
  }

  private fun parseOne(r: JSONObject): Route {
    val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
    val pts = (0 until coords.length()).map {
      // GeoJSON stores each coordinate as [lon, lat].
      val c = coords.getJSONArray(it); LatLng(c.getDouble(1), c.getDouble(0))
    }
    if (pts.size < 2) error("OSRM: empty route")

    val cum = DoubleArray(pts.size)
    // cum[0] stays 0, so cum[i] is the metres along the polyline up to point i.
    for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distanceM(pts[i - 1], pts[i])

    val steps = mutableListOf<RouteStep>()
    val legs = r.getJSONArray("legs")
    // Maneuvers come in route order, so each search starts at the previous maneuver's point.
    var from = 0
    for (l in 0 until legs.length()) {
      val ss = legs.getJSONObject(l).getJSONArray("steps")
      for (s in 0 until ss.length()) {
        val step = ss.getJSONObject(s)
        val man = step.getJSONObject("maneuver")
        val loc = man.getJSONArray("location")
        val mPt = LatLng(loc.getDouble(1), loc.getDouble(0))
        var idx = from
        var best = Double.MAX_VALUE
        // Searching only from the previous match keeps pointIndex non-decreasing, so a route that
        // passes the same spot twice still snaps later maneuvers to the later pass.
        for (i in from until pts.size) {
          val d = Geo.distanceM(pts[i], mPt)
          if (d < best) { best = d; idx = i }
        }
        steps += RouteStep(
          type = man.optString("type"),
          modifier = man.optString("modifier").ifEmpty { null },
          exit = man.optInt("exit", 0),
          drivingSide = step.optString("driving_side", "right"),
          road = step.optString("name"),
          location = mPt,
          pointIndex = idx,
        )
        from = idx
      }
    }
    return Route(
      points = pts,
      steps = steps,
      distanceM = r.optDouble("distance", cum.last()),
      durationS = r.optDouble("duration", 0.0),
      cumulativeM = cum,
    )
  }
}
