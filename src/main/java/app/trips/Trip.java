/*
 * Holds one recorded drive: its route as parallel points and times lists, part indices,
 * timestamps, distance and place names, with value equality over every field. The short
 * constructor fills source with an empty string and parts with a new empty list, then delegates.
 * toJson() flattens everything into a JSONObject with points as [lat, lon] pairs, and isValid()
 * checks that each point has a matching time.
 */
package app.trips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.geo.LatLng;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Trip {
    /**
     * Route positions; index i pairs with times.get(i), as isValid() requires.
     */
    public final ArrayList<LatLng> points;
    public final List<Long> times;
    /**
     * Integer entries serialized under "parts"; the short constructor always starts this list
     * empty.
     */
    public final ArrayList<Integer> parts;
    public final long startAt;
    public final long id;

    public String tag;

    public String note;
    public long endAt;
    public long updatedAt;

    public String destination;

    public String endName;

    public final String source;
    public double distanceM;

    public String startName;

    // Bit 0x400 of mask takes endAt as updatedAt, bit 0x1000 starts with an empty times list
    public Trip(long id, long startAt, long endAt, double distanceM, String startName, String endName, String destination, String note, String tag, ArrayList points, long updatedAt, ArrayList times, int mask) {
        // Example: mask 0x1400 sets both bits, so updatedAt equals endAt and the passed times list
        // is replaced by a new empty ArrayList.
        this(id, startAt, endAt, distanceM, startName, endName, destination, note, tag, points, (mask & 1024) != 0 ? endAt : updatedAt, "", (mask & 4096) != 0 ? new ArrayList() : times, new ArrayList());
    }

    public Trip(long id, long startAt, long endAt, double distanceM, String startName, String endName, String destination, String note, String tag, ArrayList<LatLng> points, long updatedAt, String source, List<Long> times, ArrayList<Integer> parts) {
        // startName, endName, destination, note, tag, source and times are each passed to Intrinsics.checkNotNullParameter
        // with their names before any field is set; points and parts are not.
        Intrinsics.checkNotNullParameter(startName, "startName");
        Intrinsics.checkNotNullParameter(endName, "endName");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Intrinsics.checkNotNullParameter(note, "note");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(times, "times");
        this.id = id;
        this.startAt = startAt;
        this.endAt = endAt;
        this.distanceM = distanceM;
        this.startName = startName;
        this.endName = endName;
        this.destination = destination;
        this.note = note;
        this.tag = tag;
        this.points = points;
        this.updatedAt = updatedAt;
        this.source = source;
        this.times = times;
        this.parts = parts;
    }

    public final double durationSeconds() {
        // Timestamps are in milliseconds, so endAt 90500 with startAt 0 gives 90.5 seconds. If
        // endAt precedes startAt, the result is negative and is returned as is.
        return (this.endAt - this.startAt) / 1000.0d;
    }

    public final boolean isValid() {
        // A trip with fewer than two points, or with times and points of different lengths, is
        // invalid; 2 points with 2 times passes.
        return this.times.size() == this.points.size() && this.points.size() >= 2;
    }

    public final JSONObject toJson() {
        try {
            // Scalar fields are written first; times, parts and points follow as arrays built in
            // list order.
            JSONObject json = new JSONObject().put("id", this.id).put("startAt", this.startAt).put("endAt", this.endAt).put("distanceM", this.distanceM).put("startName", this.startName).put("endName", this.endName).put("destination", this.destination).put("note", this.note).put("tag", this.tag).put("updatedAt", this.updatedAt).put("source", this.source);
            JSONArray timesArray = new JSONArray();
            Iterator<Long> timesIterator = this.times.iterator();
            while (timesIterator.hasNext()) {
                timesArray.put(((Number) timesIterator.next()).longValue());
            }
            JSONObject withTimes = json.put("times", timesArray);
            JSONArray partsArray = new JSONArray();
            Iterator<Integer> partsIterator = this.parts.iterator();
            while (partsIterator.hasNext()) {
                partsArray.put(((Number) partsIterator.next()).intValue());
            }
            JSONObject withParts = withTimes.put("parts", partsArray);
            JSONArray pointsArray = new JSONArray();
            for (LatLng point : this.points) {
                pointsArray.put(new JSONArray().put(point.lat).put(point.lon));
            }
            JSONObject result = withParts.put("points", pointsArray);
            Intrinsics.checkNotNullExpressionValue(result, "put(...)");
            return result;
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException; rethrow passes it on unchanged
            // instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Trip) {
                Trip other = (Trip) o;
                // distanceM uses Double.compare, so two NaN distances count as equal while 0.0 and
                // -0.0 do not. The remaining fields are checked in declaration order, and the
                // first mismatch ends the test.
                if (this.id == other.id && this.startAt == other.startAt && this.endAt == other.endAt
                        && Double.compare(this.distanceM, other.distanceM) == 0
                        && Intrinsics.areEqual(this.startName, other.startName) && Intrinsics.areEqual(this.endName, other.endName)
                        && Intrinsics.areEqual(this.destination, other.destination) && Intrinsics.areEqual(this.note, other.note)
                        && Intrinsics.areEqual(this.tag, other.tag) && Intrinsics.areEqual(this.points, other.points)
                        && this.updatedAt == other.updatedAt && Intrinsics.areEqual(this.source, other.source)
                        && Intrinsics.areEqual(this.times, other.times) && Intrinsics.areEqual(this.parts, other.parts)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field that equals() checks is folded in, with a multiply by 31 at each step, so
        // equal trips hash equally. Names, note, tag, distance and the lists are mutable, so
        // editing them changes the hash of a trip already stored in a hashed collection.
        int result = Long.hashCode(this.id) * 31;
        result = (Long.hashCode(this.startAt) + result) * 31;
        result = (Long.hashCode(this.endAt) + result) * 31;
        result = (Double.hashCode(this.distanceM) + result) * 31;
        result = (this.startName.hashCode() + result) * 31;
        result = (this.endName.hashCode() + result) * 31;
        result = (this.destination.hashCode() + result) * 31;
        result = (this.note.hashCode() + result) * 31;
        result = (this.tag.hashCode() + result) * 31;
        result = (this.points.hashCode() + result) * 31;
        result = (Long.hashCode(this.updatedAt) + result) * 31;
        result = (this.source.hashCode() + result) * 31;
        result = (this.times.hashCode() + result) * 31;
        return this.parts.hashCode() + result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Trip(id=");
        sb.append(this.id);
        sb.append(", startAt=");
        sb.append(this.startAt);
        sb.append(", endAt=");
        sb.append(this.endAt);
        sb.append(", distanceM=");
        sb.append(this.distanceM);
        sb.append(", startName=");
        sb.append(this.startName);
        sb.append(", endName=");
        sb.append(this.endName);
        sb.append(", destination=");
        sb.append(this.destination);
        sb.append(", note=");
        sb.append(this.note);
        sb.append(", tag=");
        sb.append(this.tag);
        sb.append(", points=");
        sb.append(this.points);
        sb.append(", updatedAt=");
        sb.append(this.updatedAt);
        sb.append(", source=");
        sb.append(this.source);
        sb.append(", times=");
        sb.append(this.times);
        sb.append(", parts=");
        sb.append(this.parts);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original Throwable propagates without a ClassCastException. The RuntimeException return
        // type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
