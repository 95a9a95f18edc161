/*
 * Predicate that returns Boolean.TRUE exactly when the Trip's id equals the id fixed at
 * construction.
 */
package app.trips;

import kotlin.jvm.internal.Intrinsics;

public final class TripIdEquals extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final long tripId;

    public TripIdEquals(long tripId) {
        super(1);
        this.tripId = tripId;
    }

    @Override
    public final Object invoke(Object obj) {
        Trip trip = (Trip) obj;
        Intrinsics.checkNotNullParameter(trip, "it");
        return Boolean.valueOf(trip.id == this.tripId);
    }
}
