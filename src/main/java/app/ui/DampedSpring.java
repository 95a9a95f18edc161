/*
 * Moves a float value toward a target like an underdamped spring, advanced by the exact solution
 * for each time step rather than by numeric integration, and tests whether it has settled within
 * fixed tolerances.
 */
package app.ui;

// Underdamped spring that follows a target value.
public final class DampedSpring {
    public float position;
    public float velocity;
    // Decay rate (damping ratio * frequency) and damped angular frequency.
    public final double decayRate;
    public final double dampedFrequency;

    public DampedSpring(float frequency, float dampingRatio) {
        this.decayRate = dampingRatio * frequency;
        // Requires dampingRatio below 1 so the square root is positive, because step divides by
        // dampedFreq.
        this.dampedFrequency = frequency * (float) Math.sqrt(1.0f - dampingRatio * dampingRatio);
    }

    // Closed-form damped oscillator step towards target over timeStep.
    public final void step(float target, float timeStep) {
        // The state is expressed as an offset from the target, so the target may change between
        // steps.
        double m = this.position - target;
        double m2 = this.velocity;
        double c = this.decayRate;
        double d2 = timeStep;
        double cdt = Math.exp(-c * d2);
        double fwd = this.dampedFrequency;
        double e = d2 * fwd;
        double cos = Math.cos(e);
        double sin = Math.sin(e);
        // a0 is the sine coefficient set by the starting velocity; at a time step of 0 the
        // formulas return the current offset m and velocity m2 unchanged.
        double a0 = (c * m + m2) / fwd;
        velocity = (float) (((a0 * fwd - m * c) * cos - (a0 * c + m * fwd) * sin) * cdt);
        position = target + (float) ((a0 * sin + m * cos) * cdt);
    }

    public final boolean isAt(float target) {
        return Math.abs(target - this.position) <= 0.03f && Math.abs(this.velocity) <= 0.05f;
    }

    /** Angle variant (yaw/pitch): shortest-path error. */
    public final boolean isAtAngle(float target) {
        // Wraps the difference into the range -180 to 180; for example, target 10 and p 350 give
        // (-340 % 360 + 540) % 360 - 180 = 20.
        float d = (((target - this.position) % 360.0f) + 540.0f) % 360.0f - 180.0f;
        return Math.abs(d) <= 0.03f && Math.abs(this.velocity) <= 0.05f;
    }
}
