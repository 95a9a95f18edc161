/*
 * Lazily removes repeats from an iterator using the AbstractIterator protocol. computeNext pulls
 * source elements until one has an unseen key and passes it to setNext, or calls done when the
 * source runs out. The key selector is always NullCheck.IDENTITY, so elements are compared by
 * their own equals and hashCode.
 */
package app.sequence;

import kotlin.collections.AbstractIterator;

import java.util.HashSet;
import java.util.Iterator;

// Yields each element of the source once, skipping elements whose key was already seen.
public final class DistinctIterator extends AbstractIterator {

    /**
     * Every distinct key is kept for the life of the iterator.
     */
    public final HashSet seen;
    public final Iterator source;
    public final NullCheck keySelector;
    public DistinctIterator(Iterator source) {
        super();
        NullCheck identity = NullCheck.IDENTITY;
        this.source = source;
        this.keySelector = identity;
        seen = new HashSet();
    }

    @Override
    public final void computeNext() {
        while (this.source.hasNext()) {
            Object element = this.source.next();
            Object key = this.keySelector.invoke(element);
            // HashSet.add returns false for a key already present, which is how repeats are
            // skipped.
            if (this.seen.add(key)) {
                this.setNext(element);
                return;
            }
        }
        this.done();

    }
}
