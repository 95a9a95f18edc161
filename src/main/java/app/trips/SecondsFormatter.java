/*
 * Formats a millisecond count as whole seconds, truncating toward zero: 1999 becomes "1".
 */
package app.trips;

public final class SecondsFormatter extends I1.e_2 implements H1.l_2 {
    public static final SecondsFormatter INSTANCE = new SecondsFormatter();

    @Override
    public final Object c(Object obj) {
        return String.valueOf(((Number) obj).longValue() / 1000);
    }
}
