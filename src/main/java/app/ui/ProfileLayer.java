/*
 * One sound layer of an engine-sound car profile. The catalog builds each layer with its default
 * values; the first commit keeps no parameters for it.
 */
package app.ui;

public final class ProfileLayer {
    public ProfileLayer() {
    }
}
