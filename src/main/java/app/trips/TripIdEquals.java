/*
 * Predicate that returns Boolean.TRUE exactly when the Trip's id equals the id fixed at
 * construction.
 */
package app.trips;

public final class TripIdEquals extends I1.e_2 implements H1.l_2 {
    public final long tripId;

    public TripIdEquals(long tripId) {
        super();
        this.tripId = tripId;
    }

    @Override
    public final Object c(Object obj) {
        Trip trip = (Trip) obj;
        I1.d.f(trip, "it");
        return Boolean.valueOf(trip.id == this.tripId);
    }
}
