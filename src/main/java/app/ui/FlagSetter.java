/*
 * Applies a boolean captured at construction to the CarSession passed to invoke. Id 0 sets only
 * the in-memory active field, while other ids set evenMode and also save the value under "even" in
 * the session's preferences.
 */
package app.ui;

import app.carlink.media.CarSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Sets a session flag: id 0 the active flag, otherwise the persisted even mode.
public final class FlagSetter extends Lambda implements Function1 {
    public final int id;
    public final boolean value;

    public FlagSetter(int i, boolean z) {
        super(1);
        this.id = i;
        this.value = z;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (id) {
            case 0:
                CarSession it = (CarSession) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                it.active = value;
                return Unit.INSTANCE;
            default:
                CarSession it2 = (CarSession) obj;
                Intrinsics.checkNotNullParameter(it2, "it");
                // The same value goes to the field and to preferences, so both agree after this
                // call.
                boolean z = this.value;
                it2.evenMode = z;
                it2.prefs.edit().putBoolean("even", z).apply();
                return Unit.INSTANCE;
        }
    }
}
