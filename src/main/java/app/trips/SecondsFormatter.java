/*
 * Formats a millisecond count as whole seconds, truncating toward zero: 1999 becomes "1".
 */
package app.trips;

public final class SecondsFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final SecondsFormatter INSTANCE = new SecondsFormatter();

    public SecondsFormatter() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return String.valueOf(((Number) obj).longValue() / 1000);
    }
}
