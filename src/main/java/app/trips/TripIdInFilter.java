/*
 * Predicate that answers Boolean.TRUE when a Trip's id is in the given collection; both mode
 * values run the same test.
 */
package app.trips;

import java.util.Collection;
import kotlin.jvm.internal.Intrinsics;

public final class TripIdInFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Collection ids;
    public final int mode;

    public TripIdInFilter(int i, Collection collection) {
        super(1);
        this.mode = i;
        this.ids = collection;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                Trip trip = (Trip) obj;
                Intrinsics.checkNotNullParameter(trip, "it");
                // The id is boxed to Long before contains(), so a collection holding Integer
                // values never matches.
                return Boolean.valueOf(this.ids.contains(Long.valueOf(trip.id)));
            default:
                Trip trip2 = (Trip) obj;
                Intrinsics.checkNotNullParameter(trip2, "it");
                return Boolean.valueOf(this.ids.contains(Long.valueOf(trip2.id)));
        }
    }
}
