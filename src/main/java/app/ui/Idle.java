/*
 * A single shared no-argument action that returns Unit and has no other effect, for use where a
 * callback is required but nothing should happen.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Shared action that does nothing.
public final class Idle extends Lambda implements Function0 {
    public static final Idle INSTANCE = new Idle();

    public Idle() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
