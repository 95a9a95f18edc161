/*
 * The trip sync's filter over the journal it captured: a trip recorded by the car's unit is
 * dropped when its time span overlaps a trip recorded on the phone, since both describe one drive.
 */
package app.trips;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UnitTripOverlapsPhoneTrip extends Lambda implements Function1 {
    public final List trips;

    public UnitTripOverlapsPhoneTrip(List trips) {
        super(1);
        this.trips = trips;
    }

    @Override
    public final Object invoke(Object arg) {
        Trip unit = (Trip) arg;
        if (!"unit".equals(unit.source)) {
            return Boolean.FALSE;
        }
        for (Object item : this.trips) {
            Trip phone = (Trip) item;
            // Spans that only touch (one ends when the other starts) do not overlap.
            if (!"unit".equals(phone.source) && phone.startAt < unit.endAt && unit.startAt < phone.endAt) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
