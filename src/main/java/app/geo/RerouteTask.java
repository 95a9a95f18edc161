/*
 * Computes a replacement route from origin as a function object. With a current route, it snaps
 * origin onto it and picks a rejoin point 400 m beyond the further of that progress and minOffset.
 * It then asks OsrmRouter for a detour to that point and splices the detour onto the rest of the
 * old route, shifting step indexes and recomputing distances. With no route, a rejoin point too
 * near the end, or a failed detour, it routes straight to the destination.
 */
package app.geo;

import java.util.ArrayList;
import java.util.Iterator;

import com.obtevan.myandroidauto.nav.RouteFollower;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import app.drive.DriveRecorderController;

/** Reroutes from origin: rejoins the current route ahead when possible, else routes to the destination. */
public final class RerouteTask implements Function0<Object> {

	public final Route route;
	public final LatLng origin;
	public final Place destination;
	public final Float heading;
	public final GpsTracker navigation;
	public final double minOffset;

	public RerouteTask(Route route, LatLng origin, Place destination, Float heading, GpsTracker navigation, double minOffset) {
		this.route = route;
		this.origin = origin;
		this.destination = destination;
		this.heading = heading;
		this.navigation = navigation;
		this.minOffset = minOffset;
	}

	@Override
	public final Object invoke() {
		Route route = this.route;
		LatLng origin = this.origin;
		Float heading = this.heading;
		Route patched = null;
		if (route != null) {
			ArrayList<LatLng> points = route.points;
			RouteFollower.Fix snapped = (new RouteSnapper(points)).snapToRoute(origin);
			// An origin that cannot be snapped counts as progress 0, so minOffset alone sets the
			// rejoin distance.
			double offset = snapped != null ? snapped.getAlongM() : 0.0D;
			double[] cumulative = route.cumulativeM;
			double total = ArraysKt.last(cumulative);
			// Rejoin 400 m past the progress along the route
			double from = Math.max(this.minOffset, offset) + 400.0D;
			// Total 5000 m and progress 1000 m give from 1400 m, below 4600 m, so a rejoin is
			// tried. Once progress passes total minus 800 m, no rejoin is made.
			boolean valid = from > total - 400.0D;
			if (!valid) {
				int mergeIdx = -1;
				int len = cumulative.length;
				for (int i = 0; i < len; i++) {
					double v = cumulative[i];
					if (v >= from) {
						mergeIdx = i;
						break;
					}
				}
				// Index 0 and the last point are excluded, so the rejoin point always has old
				// points after it.
				if (mergeIdx > 0 && mergeIdx < points.size() - 1) {
					// Move the rejoin point past points that carry a step
					while (true) {
						ArrayList<RouteStep> steps = route.steps;
						boolean stepAtMerge = false;
						if (!steps.isEmpty()) {
							Iterator<RouteStep> iterator = steps.iterator();
							do {
								if (!iterator.hasNext()) {
									break;
								}

								RouteStep step = iterator.next();
								if (step.pointIndex == mergeIdx) {
									stepAtMerge = true;
									break;
								}

							} while(true);
						}

						if (!stepAtMerge) {
							break;
						}

						if (mergeIdx >= points.size() - 2) {
							break;
						}

						++mergeIdx;
					}

					Route detour;
					try {
						detour = (Route) CollectionsKt.first(OsrmRouter.fetchRoutes(origin, (LatLng) points.get(mergeIdx), heading, false));
					} catch (Exception e) {
						detour = null;
					}

					if (detour != null) {
						int capacity = points.size() + detour.points.size() - mergeIdx;
						ArrayList<LatLng> newPoints = new ArrayList<>(capacity);
						newPoints.addAll(detour.points);
						newPoints.addAll(points.subList(mergeIdx + 1, points.size()));
						// Old index i lands at i + shift: with 10 detour points and mergeIdx 50
						// the shift is -41, so old index 51 becomes 10, the first appended
						// position.
						int indexShift = detour.points.size() - 1 - mergeIdx;

						ArrayList<RouteStep> kept = new ArrayList<>();
						for (RouteStep step : detour.steps) {
							// The detour's arrive step is dropped because the old route continues
							// past the rejoin point.
							if (!step.type.equals("arrive")) {
								kept.add(step);
							}
						}

						ArrayList<RouteStep> remaining = new ArrayList<>();
						for (RouteStep step : route.steps) {
							// Only steps strictly after the rejoin index survive, matching the
							// points appended above.
							if (step.pointIndex > mergeIdx) {
								remaining.add(step);
							}
						}

						ArrayList<RouteStep> remainingShifted = new ArrayList<>(remaining.size());
						for (RouteStep step : remaining) {
							remainingShifted.add(new RouteStep(step.type, step.modifier, step.exit, step.drivingSide,
									step.road, step.location, step.pointIndex + indexShift));
						}

						ArrayList<RouteStep> newSteps = new ArrayList<>(kept.size() + remainingShifted.size());
						newSteps.addAll(kept);
						newSteps.addAll(remainingShifted);

						// Cumulative distances are rebuilt over the spliced points, starting at 0
						// for index 0.
						double[] cumToMerge = new double[newPoints.size()];
						int size = newPoints.size();
						for (int i = 1; i < size; i++) {
							LatLng prev = newPoints.get(i - 1);
							LatLng next = newPoints.get(i);
							cumToMerge[i] = DriveRecorderController.distanceMeters(prev, next) + cumToMerge[i - 1];
						}

						double remainingM = total - cumulative[mergeIdx];
						// The remaining old duration is prorated by distance: total 10000 m, 600 s
						// and 4000 m left give 240 s.
						double durS = total > 0.0D ? route.durationS * remainingM / total : 0.0D;

						patched = new Route(newPoints, newSteps, detour.distanceM + remainingM, detour.durationS + durS, cumToMerge);
					}
				}
			}

			if (patched != null) {
				return patched;
			}
		}

		LatLng loc = destination.location;
		// Exceptions here, or an empty list passed to first, propagate to the caller.
		return (Route) CollectionsKt.first(OsrmRouter.fetchRoutes(origin, loc, heading, false));
	}
}
