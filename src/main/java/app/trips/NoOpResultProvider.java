/*
 * Shared instance whose invoke() only returns Unit.INSTANCE, with no other effect.
 */
package app.trips;

public final class NoOpResultProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final NoOpResultProvider INSTANCE = new NoOpResultProvider();

    public NoOpResultProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return kotlin.Unit.INSTANCE;
    }
}
