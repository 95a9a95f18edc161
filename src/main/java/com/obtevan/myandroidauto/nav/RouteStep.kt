package com.obtevan.myandroidauto.nav

/** A maneuver with its instruction data. */
data class RouteStep(
  val type: String,            // turn, end of road, roundabout, arrive, depart, continue...
  val modifier: String?,       // left, right, slight left, sharp right, uturn, straight...
  val exit: Int,               // roundabout exit number (0 if none given)
  val drivingSide: String,     // "right"/"left" of the road
  val road: String,
  val location: LatLng,
  val pointIndex: Int,         // index on the route polyline where this maneuver occurs
)
