/*
 * Holds a single label string set by either constructor; no other argument is stored.
 */
package app.ui;

import java.util.List;

public final class LabeledBounds {
    public final String label;

    public LabeledBounds(String str, List list) {
        this.label = str;
    }

    public LabeledBounds(String str, List list, double d, double d2, double d3, double d4) {
        this.label = str;
    }
}
