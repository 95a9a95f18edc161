/*
 * Stand-in for androidx.car.app's Step: one step of a route, its spoken/shown cue, its maneuver and its road.
 */
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

public final class Step {
    private final CarText cue;
    private final Maneuver maneuver;
    private final CarText road;

    private Step(CarText cue, Maneuver maneuver, CarText road) {
        this.cue = cue;
        this.maneuver = maneuver;
        this.road = road;
    }

    public CarText getCue() {
        return cue;
    }

    public Maneuver getManeuver() {
        return maneuver;
    }

    public CarText getRoad() {
        return road;
    }

    @Override
    public String toString() {
        return "[cue: " + cue + ", maneuver: " + maneuver + ", road: " + road + "]";
    }

    public static final class Builder {
        private final CarText cue;
        private Maneuver maneuver;
        private CarText road;

        public Builder(CharSequence cue) {
            this.cue = CarText.create(cue);
        }

        public Builder setManeuver(Maneuver maneuver) {
            this.maneuver = maneuver;
            return this;
        }

        public Builder setRoad(CharSequence road) {
            this.road = CarText.create(road);
            return this;
        }

        public Step build() {
            return new Step(cue, maneuver, road);
        }
    }
}
