/*
 * Stand-in for androidx.car.app's Maneuver: what the driver does at a step, a type code (turn, ramp, roundabout
 * ...), a roundabout's exit number and an icon.
 */
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarIcon;

public final class Maneuver {
    private final int type;
    private final int roundaboutExitNumber;
    private final CarIcon icon;

    private Maneuver(int type, int roundaboutExitNumber, CarIcon icon) {
        this.type = type;
        this.roundaboutExitNumber = roundaboutExitNumber;
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public int getRoundaboutExitNumber() {
        return roundaboutExitNumber;
    }

    public CarIcon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "[type: " + type + ", exit: " + roundaboutExitNumber + "]";
    }

    public static final class Builder {
        private final int type;
        private int roundaboutExitNumber;
        private CarIcon icon;

        /**
         * Accepts any int as the type here. The library rejects an unknown type code, and its
         * build also requires an exit number for roundabout types.
         */
        public Builder(int type) {
            this.type = type;
        }

        public Builder setRoundaboutExitNumber(int roundaboutExitNumber) {
            if (roundaboutExitNumber < 1) {
                throw new IllegalArgumentException("Roundabout exit number must be greater than 0");
            }
            this.roundaboutExitNumber = roundaboutExitNumber;
            return this;
        }

        public Builder setIcon(CarIcon icon) {
            this.icon = icon;
            return this;
        }

        public Maneuver build() {
            return new Maneuver(type, roundaboutExitNumber, icon);
        }
    }
}
