/*
 * Sequence that keeps source elements whose predicate result equals expected. Each iterator call
 * builds a fresh FilteredIterator over a fresh source iterator, so it can be walked again whenever
 * the source can.
 */
package app.sequence;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Iterator;

public final class FilteringSequence implements Sequence {
    public final Sequence source;
    public final boolean expected;
    public final Lambda predicate;

    public FilteringSequence(Sequence source, boolean expected, Function1 predicate) {
        this.source = source;
        this.expected = expected;
        // A Function1 that is not a Lambda fails this cast at construction.
        this.predicate = (Lambda) predicate;
    }

    @Override
    public Iterator iterator() {
        return new FilteredIterator(this);
    }
}
