/*
 * Base for int generators; subclasses supply nextBits and nextInt, and nextIntInRange builds
 * unbiased bounded values from them.
 */
package app.random;

public abstract class AbstractRandom {

	public static final JavaRandomBase DEFAULT_RANDOM;

	static {
		Integer sdkInt = E1.a_2.a;
		// PerThreadRandom is chosen only when E1.a_2.a is set and below 34; a null value picks
		// M1.a_2.
		DEFAULT_RANDOM = (sdkInt != null && sdkInt < 34)
			? new PerThreadRandom() : new M1.a_2();
	}

	public AbstractRandom() {
	}

	public abstract int nextBits(int bitCount);
	public abstract int nextInt();

	/**
	 * Returns a value in [from, until). A power-of-two span uses only the top bits, so a span of 8
	 * takes nextBits(3). Other spans reject draws that would bias the modulo, and spans too wide
	 * for an int draw until the value falls inside.
	 */
	public int nextIntInRange(int from, int until) {
		if (until <= from) {
			Integer fromObj = from;
			Integer untilObj = until;
			throw new IllegalArgumentException("Random range is empty: ["
				+ fromObj + ", " + untilObj + ").");
		}
		int rawRange = until - from;
		// A span of exactly 2^31 overflows to Integer.MIN_VALUE, still counts as a power of two,
		// and takes nextBits(31).
		if (rawRange > 0 || rawRange == Integer.MIN_VALUE) {
			if ((-rawRange & rawRange) == rawRange) {
				int leadingZeros = Integer.numberOfLeadingZeros(rawRange);
				int bitCount = 31 - leadingZeros;
				return from + nextBits(bitCount);
			}
			while (true) {
				int rand = nextInt() >>> 1;
				int offset = rand % rawRange;
				if ((rawRange - 1) + (rand - offset) < 0) {
					continue;
				}
				return from + offset;
			}
		} else {
			while (true) {
				int rand = nextInt();
				if (from > rand || rand >= until) {
					continue;
				}
				return rand;
			}
		}
	}

	// The argument is ignored
	public AbstractRandom(int unused) {
	}
}
