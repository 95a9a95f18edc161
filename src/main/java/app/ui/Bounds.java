/*
 * Holds a rotation, x and y extents and per-axis scale as mutable floats.
 */
package app.ui;

public final class Bounds {
    public float rotation;
    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
    public float scaleX;
    public float scaleY;
}
