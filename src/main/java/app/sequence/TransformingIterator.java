/*
 * Maps each element of a ZipSequence's inner sequence through its transformer, one call per next.
 * hasNext forwards directly, so the mapping is only as lazy as the inner iterator.
 */
package app.sequence;

import app.streams.ZipSequence;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public final class TransformingIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public final ZipSequence source;

    public TransformingIterator(ZipSequence source) {
        this.source = source;
        // The inner iterator is created once at construction, so each TransformingIterator makes a
        // single pass.
        this.iterator = ((Sequence)((Sequence)this.source.sequence)).iterator();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public Object next() {
        // The transformer runs on every next call, and its result is not cached.
        return ((Function1) (Lambda) this.source.transformer).invoke(this.iterator.next());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
