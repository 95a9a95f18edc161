/*
 * Stand-in for androidx.car.app's TravelEstimate: the distance and time left to a destination and the arrival time.
 */
package androidx.car.app.navigation.model;

import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;

public final class TravelEstimate {
    private final Distance remainingDistance;
    private final DateTimeWithZone arrivalTimeAtDestination;
    private final long remainingTimeSeconds;

    private TravelEstimate(Builder builder) {
        this.remainingDistance = builder.remainingDistance;
        this.arrivalTimeAtDestination = builder.arrivalTimeAtDestination;
        this.remainingTimeSeconds = builder.remainingTimeSeconds;
    }

    public Distance getRemainingDistance() {
        return remainingDistance;
    }

    public DateTimeWithZone getArrivalTimeAtDestination() {
        return arrivalTimeAtDestination;
    }

    public long getRemainingTimeSeconds() {
        return remainingTimeSeconds;
    }

    @Override
    public String toString() {
        return "[remaining: " + remainingDistance + ", " + remainingTimeSeconds + " s]";
    }

    public static final class Builder {
        private final Distance remainingDistance;
        private final DateTimeWithZone arrivalTimeAtDestination;
        private long remainingTimeSeconds = -1;

        public Builder(Distance remainingDistance, DateTimeWithZone arrivalTimeAtDestination) {
            if (remainingDistance == null || arrivalTimeAtDestination == null) {
                throw new NullPointerException("remainingDistance and arrivalTimeAtDestination");
            }
            this.remainingDistance = remainingDistance;
            this.arrivalTimeAtDestination = arrivalTimeAtDestination;
        }

        public Builder setRemainingTimeSeconds(long remainingTimeSeconds) {
            if (remainingTimeSeconds < -1) {
                throw new IllegalArgumentException("Remaining time must be a non-negative value or -1 for unknown");
            }
            this.remainingTimeSeconds = remainingTimeSeconds;
            return this;
        }

        public TravelEstimate build() {
            return new TravelEstimate(this);
        }
    }
}
