/*
 * Turns rotation-vector sensor events into slope, roll and heading on a CompassView. Each event
 * fills rotationMatrix; when owner.getSensorTilt() is true, the matrix is remapped for the current
 * display rotation and slope and roll come from its bottom row. Heading is then taken from the
 * unremapped matrix unless fewer than 5 s have passed since owner.lastInputTime. Both matrices are
 * fields overwritten in place on every event, so events must reach the listener one at a time.
 */
package app.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.WindowManager;

import kotlin.Pair;

/**
 * Listener for rotation vector sensor.
 */
public final class OrientationListener implements SensorEventListener {

    public final CompassGlobeView owner;
    public final CarLinkBindingActivity context;

    public final float[] rotationMatrix = new float[9];
    public final float[] remappedMatrix = new float[9];

    public OrientationListener(CompassGlobeView owner, CarLinkBindingActivity context) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int n) {
    }

    @Override
    public final void onSensorChanged(final SensorEvent e) {
        final float[] values = e.values;
        final float[] rotationMatrix = this.rotationMatrix;
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        final CompassGlobeView owner = this.owner;
        if (owner.getSensorTilt()) {
            int rotation = 0;
            try {
                // If the display rotation cannot be read, rotation stays 0 and the axes for
                // natural orientation are used.
                rotation = this.context.getSystemService(WindowManager.class).getDefaultDisplay().getRotation();
            } catch (Exception ignored) {
            }

            // Axes for remapCoordinateSystem by display rotation (1 = X, 2 = Y, 129 = -X, 130 = -Y)
            Pair axes;
            if (rotation != 1) {
                if (rotation != 2) {
                    if (rotation != 3) {
                        axes = new Pair(1, 2);
                    } else {
                        axes = new Pair(130, 1);
                    }
                } else {
                    axes = new Pair(129, 130);
                }
            } else {
                axes = new Pair(2, 129);
            }
            int axisX = ((Number) axes.getFirst()).intValue();
            int axisY = ((Number) axes.getSecond()).intValue();
            final float[] remappedMatrix = this.remappedMatrix;
            SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
            // m6, m7 and m8 form the bottom row of the remapped matrix; slope uses whichever of m7
            // and m8 has the smaller magnitude, roll uses -m6, and each asin result is turned into
            // degrees.
            double m6 = remappedMatrix[6];
            double m7 = remappedMatrix[7];
            double m8 = remappedMatrix[8];
            owner.setSlope((float) Math.toDegrees(Math.asin(android.support.v4.media.session.b_2.coerceInDouble(
                    Math.abs(m7) > Math.abs(m8) ? m8 : m7, -1.0, 1.0))));
            owner.setRoll((float) Math.toDegrees(Math.asin(android.support.v4.media.session.b_2.coerceInDouble(-m6, -1.0, 1.0))));
        }

        // No heading updates within 5 s of lastInputTime
        if (SystemClock.elapsedRealtime() - owner.lastInputTime < 5000L) {
            return;
        }

        int defaultRotation2 = 0;
        try {
            defaultRotation2 = owner.getContext().getSystemService(WindowManager.class).getDefaultDisplay().getRotation();
        } catch (Exception ignored) {
        }
        float[] transformPointA;

        // The device axis passed to transformPoint depends on rotation: 0 uses +Y, 1 uses +X, 2
        // uses -Y and 3 uses -X; an unreadable rotation again counts as 0.
        if (defaultRotation2 != 1) {
            if (defaultRotation2 != 2) {
                if (defaultRotation2 != 3) {
                    transformPointA = CompassGlobeView.transformPoint(rotationMatrix, 0.0f, 1.0f, 0.0f);
                }
                else {
                    transformPointA = CompassGlobeView.transformPoint(rotationMatrix, -1.0f, 0.0f, 0.0f);
                }
            }
            else {
                transformPointA = CompassGlobeView.transformPoint(rotationMatrix, 0.0f, -1.0f, 0.0f);
            }
        }
        else {
            transformPointA = CompassGlobeView.transformPoint(rotationMatrix, 1.0f, 0.0f, 0.0f);
        }

        // (0, 0, -1) is the device axis pointing out of the back of the screen.
        float[] transformPointC = CompassGlobeView.transformPoint(rotationMatrix, 0.0f, 0.0f, -1.0f);

        // Use whichever vector has the larger horizontal component
        float cx = transformPointC[0];
        float cy = transformPointC[1];
        float ax = transformPointA[0];
        float ay = transformPointA[1];
        // A vector nearly parallel to gravity has tiny x and y, so atan2 on it would swing wildly;
        // taking the one with the larger horizontal length keeps the heading steady whether the
        // device lies flat or stands upright.
        float[] dominant = ((cy * cy + cx * cx > ay * ay + ax * ax) ? transformPointC : transformPointA);

        double degrees = Math.toDegrees(Math.atan2(dominant[0], dominant[1]));
        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it into [0,
        // 360), so -90 becomes 270 and 45 stays 45.
        float heading = (float) ((degrees + 360.0) % 360.0);
        owner.setHeading(heading);
    }
}
