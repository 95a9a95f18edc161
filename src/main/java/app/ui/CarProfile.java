/*
 * An engine-sound car of CarCatalog: the label the engine-car chooser lists, its sound layers and,
 * for five of the eight cars, four tuning values (kept in the order the catalog gives them). The
 * chooser's position in CarCatalog.cars is what the session stores as "engineCar".
 */
package app.ui;

import java.util.List;

public final class CarProfile {
    public final String label;
    public final List<ProfileLayer> layers;
    /** The four values of the longer constructor; empty for the cars built without them. */
    public final double[] tuning;

    public CarProfile(String label, List<ProfileLayer> layers, double a, double b, double c, double d) {
        this.label = label;
        this.layers = layers;
        this.tuning = new double[]{a, b, c, d};
    }

    public CarProfile(String label, List<ProfileLayer> layers) {
        this.label = label;
        this.layers = layers;
        this.tuning = new double[0];
    }
}
