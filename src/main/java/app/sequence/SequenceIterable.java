/*
 * Adapts a ZipSequence to Iterable for use in for-each loops, wrapping the same source in a new
 * MatchIterator on every iterator call.
 */
package app.sequence;

import app.streams.ZipSequence;
import app.text.MatchIterator;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public final class SequenceIterable implements Iterable, KMappedMarker {
    public final ZipSequence source;

    public SequenceIterable(ZipSequence source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        ZipSequence source = this.source;
        return new MatchIterator(source);
    }
}
