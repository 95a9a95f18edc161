/*
 * Shared instance whose a() only returns z1.f_2.a, with no other effect.
 */
package app.trips;

public final class NoOpResultProvider extends I1.e_2 implements H1.a_2 {
    public static final NoOpResultProvider INSTANCE = new NoOpResultProvider();

    @Override
    public final Object a() {
        return z1.f_2.a;
    }
}
