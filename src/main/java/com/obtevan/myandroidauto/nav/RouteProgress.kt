package com.obtevan.myandroidauto.nav

/** Live guidance state computed from a position + route. */
data class RouteProgress(
  val nextStep: RouteStep,
  val distanceToStepM: Double,  // along the route, to the next maneuver
  val remainingDistanceM: Double,
  val remainingTimeS: Double,
  val offRouteM: Double,        // cross-track distance to the polyline
  val arrived: Boolean,
  val segmentIndex: Int = 0,    // nearest route segment
) {
  companion object {
    const val ARRIVAL_M = 30.0

    /** Snaps [position] onto the nearest segment of the whole route and derives the guidance state. */
    fun compute(route: Route, position: LatLng): RouteProgress {
      val n = route.points.size
      val last = n - 1

      var bestIdx = 0
      var bestDist = Double.MAX_VALUE
      // The route needs at least two points for this loop to find a segment and for the
      // cumulativeM[bestIdx + 1] lookup below. parseOne rejects shorter routes.
      for (j in 0 until last) {
        val d = Geo.distanceToSegmentM(position, route.points[j], route.points[j + 1])
        if (d < bestDist) { bestIdx = j; bestDist = d }
      }
      val offRoute = bestDist
      // The straight distance from the segment start is capped at the segment length, so the
      // result never passes the next vertex. For a segment spanning 100–250 m, a point 180 m from
      // its start gives 250.
      val distAlong = route.cumulativeM[bestIdx] +
        Geo.distanceM(route.points[bestIdx], position).coerceAtMost(
          route.cumulativeM[bestIdx + 1] - route.cumulativeM[bestIdx])

      val totalRemaining = (route.cumulativeM.last() - distAlong).coerceAtLeast(0.0)
      // Time left is the route duration scaled by the share of distance left: 600 s × 2500 / 10000
      // m gives 150 s.
      val remainingTime = if (route.cumulativeM.last() > 0)
        route.durationS * totalRemaining / route.cumulativeM.last() else 0.0

      // Next maneuver = the step after the last one at or before our segment.
      val stepIdx = route.steps.indexOfLast { it.pointIndex <= bestIdx }.coerceAtLeast(0)
      // Past the final step, this keeps returning the last step.
      val nextStep = route.steps.getOrNull(stepIdx + 1) ?: route.steps.last()
      val distToStep = (route.cumulativeM[nextStep.pointIndex] - distAlong).coerceAtLeast(0.0)

      val arrived = totalRemaining < ARRIVAL_M && Geo.distanceM(position, route.points.last()) < ARRIVAL_M * 2

      return RouteProgress(nextStep, distToStep, totalRemaining, remainingTime, offRoute, arrived, bestIdx)
    }
  }
}
