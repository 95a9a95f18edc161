/*
 * Lazily filters the source of a FilteringSequence, caching at most one element ahead in nextItem
 * and state. Both hasNext and next call advance only when nothing is cached. Repeated hasNext
 * calls therefore consume at most one source element.
 */
package app.sequence;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates the owner's source, keeping the elements whose predicate result equals the expected value.
public final class FilteredIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public Object nextItem;
    // -1: not computed yet, 0: no more elements, 1: nextItem is ready.
    public int state = -1;
    public final FilteringSequence owner;

    public FilteredIterator(FilteringSequence owner) {
        this.owner = owner;
        this.iterator =  owner.source.iterator();
    }

    public final void advance() {
        while(iterator.hasNext()) {
            Object element = iterator.next();
            // The predicate's result is cast to Boolean and unboxed against expected, so a null
            // result throws and an expected value of false keeps the elements the predicate
            // rejects.
            if (((Boolean) ((Function1) owner.predicate).invoke(element)) == owner.expected) {
                nextItem = element;
                state = 1;
                return;
            }
        }

        state = 0;
    }

    @Override
    public boolean hasNext() {
        if (state == -1) {
            advance();
        }

        return state == 1;
    }

    @Override
    public Object next() {
        if (state == -1) {
            advance();
        }

        if (state == 0) {
            throw new NoSuchElementException();
        } else {
            Object next = nextItem;
            // Clearing the cache releases the handed-out element, and resetting to -1 makes the
            // next call look ahead again.
            this.nextItem = null;
            this.state = -1;
            return next;
        }
    }

    @Override
    public void remove() {
        // The iterator is read-only, so removal is always refused.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
