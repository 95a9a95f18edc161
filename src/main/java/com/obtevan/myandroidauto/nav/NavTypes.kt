package com.obtevan.myandroidauto.nav

// The value types the nav files use: a coordinate is app.geo's LatLng; a place and a route keep the field order
// and names these files construct them with (app.geo's Place and Route take theirs in another order / untyped).
typealias LatLng = app.geo.LatLng

data class Place(val name: String, val address: String, val location: LatLng)

data class Route(val points: List<LatLng>, val steps: List<RouteStep>, val distanceM: Double, val durationS: Double, val cumulativeM: DoubleArray)
