/*
 * Stand-in for androidx.car.app's Distance: a distance as the host shows it, a number in a display unit (metres,
 * kilometres, or kilometres with one decimal).
 */
package androidx.car.app.model;

import java.util.Locale;

public final class Distance {
    public static final int UNIT_METERS = 1;
    public static final int UNIT_KILOMETERS = 2;
    public static final int UNIT_KILOMETERS_P1 = 3;

    private final double displayDistance;
    private final int displayUnit;

    private Distance(double displayDistance, int displayUnit) {
        this.displayDistance = displayDistance;
        this.displayUnit = displayUnit;
    }

    public static Distance create(double displayDistance, int displayUnit) {
        return new Distance(displayDistance, displayUnit);
    }

    public double getDisplayDistance() {
        return displayDistance;
    }

    public int getDisplayUnit() {
        return displayUnit;
    }

    /** As the host shows it, e.g. "250 m", "3.4 km", "12 km". */
    @Override
    public String toString() {
        switch (displayUnit) {
            case UNIT_METERS:
                return String.format(Locale.US, "%.0f m", displayDistance);
            case UNIT_KILOMETERS_P1:
                return String.format(Locale.US, "%.1f km", displayDistance);
            case UNIT_KILOMETERS:
                return String.format(Locale.US, "%.0f km", displayDistance);
            default:
                return displayDistance + " (unit " + displayUnit + ")";
        }
    }
}
