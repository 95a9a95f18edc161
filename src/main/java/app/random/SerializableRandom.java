/*
 * Keeps no generator state of its own; every call is forwarded to the shared
 * AbstractRandom.DEFAULT_RANDOM, so a deserialized copy draws from that same source.
 */
package app.random;

import java.io.Serializable;

public final class SerializableRandom extends AbstractRandom implements Serializable {

    @Override
    public int nextBits(int bitCount) {
        return AbstractRandom.DEFAULT_RANDOM.nextBits(bitCount);
    }
    @Override
    public int nextInt() {
        return AbstractRandom.DEFAULT_RANDOM.nextInt();
    }
    @Override
    public int nextIntInRange(int lowerBound, int upperBound) {
        return AbstractRandom.DEFAULT_RANDOM.nextIntInRange(lowerBound, upperBound);
    }
}
