/*
 * Single-argument function whose behavior is chosen by kind, with two shared instances for the two
 * behaviors.
 */
package app.sequence;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Kind 0 returns its argument; any other kind tells whether the argument is null.
public final class NullCheck extends Lambda implements Function1 {
    public final int kind;
    public NullCheck(int kind) {
        // Passing 1 to Lambda declares the function's arity as one argument.
        super(1);
        this.kind = kind;
    }
    /**
     * IDENTITY is the key selector DistinctIterator uses, so keys are the elements themselves.
     */
    public static final NullCheck IDENTITY = new NullCheck(0);
    public static final NullCheck IS_NULL = new NullCheck(1);

    @Override
    public Object invoke(Object p1) {
        switch (kind) {
            case 0:
                return p1;
            default:
                // The comparison result is returned boxed as a Boolean.
                return p1 == null;
        }
    }
}
