/*
 * Adapts a java.util.Random, which subclasses supply through getRandom, to the AbstractRandom
 * methods.
 */
package app.random;

import java.util.Random;

public abstract class JavaRandomBase extends AbstractRandom {
	public abstract Random getRandom();
	@Override
	public int nextBits(int bitCount) {
		// All ones when bitCount is positive and zero when it is 0, so nextBits(0) returns 0.
		int shift = (-bitCount) >> 31;
		int raw = getRandom().nextInt();
		int unsigned = raw >>> (32 - bitCount);
		return shift & unsigned;
	}
	@Override
	public int nextInt() {
		return getRandom().nextInt();
	}

	public int nextIntBelow(int upperBound) {
		return getRandom().nextInt(upperBound);
	}

	public JavaRandomBase() {
		super(0);
	}
}
