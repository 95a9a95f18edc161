/*
 * Predicate that answers Boolean.TRUE when a Trip's id is in the given collection; both mode
 * values run the same test.
 */
package app.trips;

import java.util.Collection;

public final class TripIdInFilter extends I1.e_2 implements H1.l_2 {
    public final Collection ids;
    public final int mode;

    public TripIdInFilter(int i, Collection collection) {
        super();
        this.mode = i;
        this.ids = collection;
    }

    @Override
    public final Object c(Object obj) {
        switch (this.mode) {
            case 0:
                Trip trip = (Trip) obj;
                I1.d.f(trip, "it");
                // The id is boxed to Long before contains(), so a collection holding Integer
                // values never matches.
                return Boolean.valueOf(this.ids.contains(Long.valueOf(trip.id)));
            default:
                Trip trip2 = (Trip) obj;
                I1.d.f(trip2, "it");
                return Boolean.valueOf(this.ids.contains(Long.valueOf(trip2.id)));
        }
    }
}
