/*
 * Callback for a finished route request. Results are applied only while navigation is still active
 * for the same destination object. The outcome becomes the status: failed, same as the previous
 * route, or new. Applied results also advance the retry counter and reroute time. Listeners are
 * notified in every case.
 */
package app.geo;

import android.os.SystemClock;

import java.util.Iterator;

import com.obtevan.myandroidauto.nav.RouteFollower;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import app.drive.DriveRecorderController;

public final class RouteResultHandler implements Function2<Route, Throwable, Object> {

	public final GpsTracker navigation;
	public final Place destination;
	public final boolean checkSimilarity;
	public final Route previousRoute;

	public RouteResultHandler(GpsTracker navigation, Place destination, boolean checkSimilarity, Route route) {
		this.navigation = navigation;
		this.destination = destination;
		this.checkSimilarity = checkSimilarity;
		this.previousRoute = route;
	}

	@Override
	public final Object invoke(Route result, Throwable error) {
		// Cleared before any check, so it is reset even for stale or failed results.
		this.navigation.rerouteRequested = false;
		GpsTracker navigation = this.navigation;
		String status;
		// The destination is compared by identity, so an equal but different Place is treated as
		// stale.
		if (navigation.navigating && navigation.requestedRoute == this.destination) {
			if (result == null) {
				status = "failed";
			} else {
				boolean skip = false;
				if (this.checkSimilarity && this.previousRoute != null) {
					// Same route when its first 3 km stay within 25 m of the previous one
					RouteSnapper snapper = new RouteSnapper(this.previousRoute.points);
					double total = 0.0D;
					LatLng prev = null;
					Iterator<LatLng> points = result.points.iterator();

					// Walks the new points summing distance. The first point within 3 km that
					// cannot be snapped, or lies over 25 m off the old route, ends the walk with
					// skip still false.
					while (true) {
						if (points.hasNext()) {
							LatLng point = points.next();
							if (prev != null) {
								total += DriveRecorderController.distanceMeters(prev, point);
							}
							if (!(total > 3000.0D)) {
								RouteFollower.Fix sr = snapper.snapToRoute(point);
								if (sr == null || sr.getOffM() > 25.0D) {
									break;
								}
								prev = point;
								continue;
							}
						}

						// Reached when the points run out or 3 km is passed, so a route shorter
						// than 3 km that stays close throughout also counts as the same.
						skip = true;
						break;
					}
				}

				if (skip) {
					status = "same";
				} else {
					LatLng position = navigation.currentPosition;
					// 0 when there is no current position.
					this.navigation.baseSpeed = position != null
							? android.support.v4.media.session.b_2.matchPositionToRoute(result, position).offRouteM
							: 0.0D;

					this.navigation.pendingRoute = result;
					// Only requests that asked for the similarity check reset startRoute and
					// progress.
					if (this.checkSimilarity) {
						this.navigation.startRoute = result;
						this.navigation.progress = 0.0D;
					}

					this.navigation.updateNavigation();
					status = "new";
				}
			}

			this.navigation.status = status;
			navigation = this.navigation;
			++navigation.fixCount;
			navigation.lastRerouteTime = SystemClock.elapsedRealtime();
		}

		this.navigation.notifyListeners();
		return Unit.INSTANCE;
	}
}
