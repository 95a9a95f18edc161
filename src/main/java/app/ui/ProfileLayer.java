/*
 * One sound layer of an engine-sound car profile. The catalog builds each layer with its default
 * values; a layer holds no parameters of its own.
 */
package app.ui;

public final class ProfileLayer {
    public ProfileLayer() {
    }
}
