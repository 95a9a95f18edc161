/*
 * Writes a fixed integer, captured at construction, into the preferences of the CarSession passed
 * to invoke, under the key "engineCar".
 */
package app.ui;

import app.carlink.media.CarSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Stores the selected engine car in the session's preferences.
public final class EngineCarSetter extends Lambda implements Function1 {
    public final int value;

    public EngineCarSetter(int value) {
        super(1);
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        CarSession s = (CarSession) obj;
        Intrinsics.checkNotNullParameter(s, "s");
        // The session argument must be non-null, or the check above throws before anything is
        // written.
        s.prefs.edit().putInt("engineCar", this.value).apply();
        return Unit.INSTANCE;
    }
}
