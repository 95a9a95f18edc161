/*
 * Orders trips by start time, one comparator class for every trip sort, chosen by kind: kind 3
 * puts the newest trip first (the trips list), every other kind the oldest first (the stored
 * journal after a merge, an import or a sync, the trips of a merge, and the CSV export).
 */
package app.automotive;

import app.trips.Trip;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TripComparator implements Comparator {
    public final int kind;

    public TripComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 3:
                return ComparisonsKt.compareValues(((Trip) b).startAt, ((Trip) a).startAt);
            default:
                return ComparisonsKt.compareValues(((Trip) a).startAt, ((Trip) b).startAt);
        }
    }
}
