/*
 * Turns rotation-vector sensor events into heading, pitch and roll. onSensorChanged stores the
 * rotation matrix and smooths its third row, the world up axis seen in phone coordinates, with a
 * fast and a slow average. It also records since when the two averages agree. The getters rotate
 * phone-frame vectors into world coordinates through rotate() and answer only for a reading under
 * 3 s old that has been settled for over 2 s. Learned forward and up vectors live in the
 * "attitude" preferences and are forgotten when the phone stays tilted away from up.
 */
package app.carlink.media;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Tracks the phone's orientation from rotation-vector sensor events and reports
 * heading, pitch and roll from learned forward and up axes kept in preferences.
 */
public final class AttitudeSensor implements SensorEventListener {
    public final CarLinkService service;
    public final SharedPreferences prefs;
    /**
     * Guarded by its own monitor, since sensor events write it while getters read it through
     * rotate().
     */
    public final float[] rotationMatrix = new float[9];

    // Fast EMA, slow EMA, and when they agreed.
    public double[] filteredFast;
    public double[] filteredSlow;

    // The two learned vectors: up, and the forward direction estimate around it.
    public double[] up;
    public double[] forward;

    /**
     * Time the fast and slow averages started agreeing; 0 while they disagree.
     */
    public volatile long stableSince;
    public int learnedCount;
    public long lastSaveTime;
    public volatile boolean hasSensorData;
    public volatile long lastSensorTime;
    /**
     * Start of the current off-angle period; 0 when the phone is not tilted away from up.
     */
    public long offAngleSince;
    public long forgetTime;
    public boolean learning;

    public AttitudeSensor(CarLinkService service) {
        this.service = service;
        this.prefs = service.getSharedPreferences("attitude", 0);
        forward = loadVector("forward");
        up = loadVector("up");
        // learned2 holds the learned-sample count that gates pitch, roll and heading.
        learnedCount = prefs.getInt("learned2", 0);
    }

    public final double[] loadVector(String key) {
        String s = prefs.getString(key, null);
        if (s != null) {
            Iterable iterable = StringsKt.split(s, new char[]{','}, false, 0);
            ArrayList arrayList = new ArrayList();
            for (String str : (Iterable<String>) iterable) {
                Double value = StringsKt.toDoubleOrNull(str);
                if (value != null) {
                    arrayList.add(value);
                }
            }
            // Unparsable parts are dropped before the count check: "0.1,x,0.2,0.9" still yields
            // three values, while "1,2" gives null.
            if (arrayList.size() != 3) {
                arrayList = null;
            }
            if (arrayList != null) {
                double[] array = new double[arrayList.size()];
                int i = 0;
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    array[i] = ((Number) it.next()).doubleValue();
                    i++;
                }
                return array;
            }
        }
        return null;
    }

    public final void save() {
        // The save time is recorded even when nothing is written because a vector is missing.
        lastSaveTime = SystemClock.elapsedRealtime();
        double[] dArr = this.forward;
        double[] dArr2 = this.up;
        if (dArr == null || dArr2 == null) {
            return;
        }
        prefs.edit().putString("forward", ArraysKt.joinToString(dArr, ",", "", "", -1, "...", null)).putString("up", ArraysKt.joinToString(dArr2, ",", "", "", -1, "...", null)).putInt("learned2", learnedCount).apply();
    }

    public final void forget(String reason) {
        forward = null;
        up = null;
        learnedCount = 0;
        offAngleSince = 0L;
        forgetTime = 0L;
        // Preferences are cleared as well, so the next start learns from scratch.
        prefs.edit().remove("forward").remove("up").putInt("learned2", 0).apply();
        Log.i("CarAttitude", "forgotten: ".concat(reason));
    }

    public final boolean hasFreshReading() {
        return hasSensorData && SystemClock.elapsedRealtime() - lastSensorTime < 3000;
    }

    /** How long the phone must sit still. */
    private static final long SETTLE_MS = 2000;

    /** Fast and slow filters closer than this many degrees count as settled. */
    private static final double SETTLED_OFFSET_DEG = 4.0;

    /** How far the phone may lean before being judged moved at another angle. */
    private static final double MIST_ANGLE_DEG = 15.0;

    public static boolean isStableLongEnough(AttitudeSensor sensor) {
        long now = SystemClock.elapsedRealtime();
        // Settled for more than SETTLE_MS, 2000 ms, without a break.
        long since = sensor.stableSince;
        return since != 0 && now - since > SETTLE_MS;
    }

    /**
     * Pitch in degrees above horizontal. Positive means the nose is up.
     */
    public final Float getPitch() {
        double[] forward = this.forward;
        if (forward == null || !hasFreshReading() || !isStableLongEnough(this) || learnedCount < 40) {
            return null;
        }
        // The world z part of the forward axis is the sine of its elevation; it passes through
        // coerceIn with bounds -1 and 1 before asin. A z of 0.5 gives 30 degrees.
        return (float) Math.toDegrees(Math.asin(RangesKt.coerceIn(rotate(forward)[2], -1.0, 1.0)));
    }

    /**
     * Roll in degrees, from the learned forward and up axes; null until 40 samples
     * have been learned or without a fresh, settled reading.
     */
    public final Float getRoll() {
        double[] forward = this.forward;
        if (forward == null) {
            return null;
        }
        double[] up = this.up;
        if (up == null || !hasFreshReading() || !isStableLongEnough(this) || learnedCount < 40) {
            return null;
        }

        // forward x up
        double dot1 = forward[1] * up[2] - forward[2] * up[1];
        double dot2 = forward[2] * up[0] - forward[0] * up[2];
        double dot3 = forward[0] * up[1] - forward[1] * up[0];

        // The cross product is a sideways axis; it is normalised so its world z is the sine of the
        // tilt.
        double[] normalized = normalize(new double[]{dot1, dot2, dot3});

        // Negated, so a side axis with world z -0.5 reads as 30 degrees.
        return (float) Math.toDegrees(Math.asin(RangesKt.coerceIn(-rotate(normalized)[2], -1.0, 1.0)));
    }

    /**
     * Compass bearing in degrees of the display's upper edge for the current screen
     * rotation, or of the screen's back normal when that is more horizontal; null
     * without a fresh, settled reading.
     */
    public final Float getScreenHeading() {
        if (!hasFreshReading() || !isStableLongEnough(this)) {
            return null;
        }

        // If the rotation cannot be read, 0 (ROTATION_0) stays and the phone's +y axis is taken as
        // the top edge.
        int rotation = 0;
        try {
            rotation = service.getSystemService(WindowManager.class).getDefaultDisplay().getRotation();
        } catch (Exception ignored) {
        }

        double[] topEdge = switch (rotation) {
            case Surface.ROTATION_90 -> new double[]{1, 0, 0};
            case Surface.ROTATION_180 -> new double[]{0, -1, 0};
            case Surface.ROTATION_270 -> new double[]{-1, 0, 0};
            default -> new double[]{0, 1, 0};
        };

        double[] rotatedTopEdge = rotate(topEdge);

        // Use the back normal instead when it has the larger horizontal part.
        double[] useNormal = rotate(new double[]{0, 0, -1});
        // Lying flat, the top edge is horizontal and wins; standing upright it points up, so the
        // back normal's bearing is used.
        if (useNormal[0] * useNormal[0] + useNormal[1] * useNormal[1] > rotatedTopEdge[0] * rotatedTopEdge[0] + rotatedTopEdge[1] * rotatedTopEdge[1]) {
            rotatedTopEdge = useNormal;
        }

        // atan2(x, y) measures clockwise from world y toward world x, which the platform rotation
        // matrix makes north and east: (1, 0) gives 90, and (-1, 0) gives -90 + 360 = 270.
        return (float) ((Math.toDegrees(Math.atan2(rotatedTopEdge[0], rotatedTopEdge[1])) + 360) % 360);
    }

    /** Compass bearing of the learned forward axis, once at least 15 samples have been learned. */
    public final Float getHeading() {
        double[] forward = this.forward;
        if (forward == null || !hasFreshReading() || !isStableLongEnough(this) || learnedCount < 15) {
            return null;
        }
        double[] forwardWorld = rotate(forward);
        // A horizontal length under 0.3 means forward is within about 17.5 degrees, asin(0.3), of
        // vertical.
        if (Math.sqrt(forwardWorld[0] * forwardWorld[0] + forwardWorld[1] * forwardWorld[1]) < 0.3) {
            return null; // Pitched too far up for a ground bearing.
        }
        double heading = Math.toDegrees(Math.atan2(forwardWorld[0], forwardWorld[1]));
        return (float) ((heading + 360) % 360);
    }

    /** Multiplies v by the current rotation matrix, turning a phone-frame vector into world coordinates. */
    public final double[] rotate(double[] v) {
        double[] result;
        synchronized (rotationMatrix) {
            float[] matrix = rotationMatrix;
            // Row i of the matrix dotted with v gives world component i, since the platform matrix
            // maps device to world coordinates.
            double x = matrix[0] * v[0] + matrix[1] * v[1] + matrix[2] * v[2];
            double y = matrix[3] * v[0] + matrix[4] * v[1] + matrix[5] * v[2];
            double z = matrix[6] * v[0] + matrix[7] * v[1] + matrix[8] * v[2];
            result = new double[]{x, y, z};
        }
        return result;
    }

    public static double angleBetween(double[] v1, double[] v2) {
        double dot = v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
        // Expects unit vectors, so the dot product is the cosine; it passes through
        // coerceIn with bounds -1 and 1 before acos.
        return Math.toDegrees(Math.acos(RangesKt.coerceIn(dot, -1.0, 1.0)));
    }

    public static double[] normalize(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Near-zero vectors come back as the same array, unscaled.
        Double safeLen = (len > 1E-9d) ? len : null;
        if (safeLen != null) {
            double l = safeLen;
            double[] result = new double[3];
            for (int i = 0; i < 3; i++) {
                result[i] = v[i] / l;
            }
            return result;
        }
        return v;
    }

    @Override
    public final void onAccuracyChanged(Sensor p0, int p1) {
    }

    @Override
    public final void onSensorChanged(SensorEvent e) {
        synchronized (rotationMatrix) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values);
        }

        hasSensorData = true;
        long now = SystemClock.elapsedRealtime();
        lastSensorTime = now;

        double[] raw;
        synchronized (rotationMatrix) {
            // Third row of the matrix: world up expressed in phone coordinates.
            raw = new double[]{rotationMatrix[6], rotationMatrix[7], rotationMatrix[8]};
        }

        // The gravity axis is smoothed by a fast and a slow average; the phone counts
        // as settled while the two agree.
        double[] oldFast = filteredFast;
        // The first event seeds both averages with the raw axis. After that the fast one takes 30%
        // of each new sample and the slow one 5%, and both are renormalised to unit length.
        double[] fast = (oldFast != null)
                ? normalize(new double[]{0.7 * oldFast[0] + 0.3 * raw[0], 0.7 * oldFast[1] + 0.3 * raw[1], 0.7 * oldFast[2] + 0.3 * raw[2]})
                : raw;
        filteredFast = fast;
        double[] slow = filteredSlow;
        if (slow != null) {
            slow = normalize(new double[]{0.95 * slow[0] + 0.05 * raw[0], 0.95 * slow[1] + 0.05 * raw[1], 0.95 * slow[2] + 0.05 * raw[2]});
        } else {
            slow = raw;
        }
        filteredSlow = slow;

        boolean settled = angleBetween(fast, slow) < SETTLED_OFFSET_DEG;
        // stableSince keeps the first settled time and falls to 0 on any event where the averages
        // differ by 4 degrees or more.
        stableSince = settled ? (stableSince != 0L ? stableSince : now) : 0L;

        // Settled, yet off the learned up axis for more than 3 s: the phone was moved.
        double[] knownUp = up;
        // Needs a known up axis, over 2000 ms of settling, and a fast axis more than 15 degrees
        // from up.
        if (knownUp != null && stableSince != 0L && now - stableSince > 2000L && angleBetween(fast, knownUp) > MIST_ANGLE_DEG) {
            if (offAngleSince == 0L) {
                offAngleSince = now;
            }
            // forget clears up, so the following events take the else branch until up is set
            // again.
            if (now - offAngleSince > 3000L) {
                forget("phone lies at another angle");
            }
        } else {
            // Any event that breaks the condition restarts the 3 s count.
            offAngleSince = 0L;
        }
    }

}
