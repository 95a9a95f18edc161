/*
 * Holds three fixed tone patterns picked by kind. invoke() builds the sample arrays for ALERT and CHIME
 * from Beeper.synthesizeTone, and returns Unit.INSTANCE for NONE or any other kind.
 */
package app.obd;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BeepSequence extends Lambda implements Function0 {
    public static final BeepSequence ALERT;

    public static final BeepSequence CHIME;

    public static final BeepSequence NONE;

    public final int kind;

    static {
        BeepSequence alert = new BeepSequence(0);
        ALERT = alert;
        BeepSequence chime = new BeepSequence(1);
        CHIME = chime;
        BeepSequence none = new BeepSequence(2);
        NONE = none;
    }

    public BeepSequence(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Passes two 1400 Hz tones of 1984 samples each to ArraysKt.plus, with 1543 zero
                // samples (0.07 s at 22050 Hz) as the middle argument.
                return ArraysKt.plus(ArraysKt.plus(Beeper.synthesizeTone(1400.0d, 0.09d), new short[(int) (22050 * 0.07d)]), Beeper.synthesizeTone(1400.0d, 0.09d));
            case 1:
                // Passes 660 Hz for 2646 samples, then 661 zero samples, then 880 Hz for 3969
                // samples, in that argument order.
                return ArraysKt.plus(ArraysKt.plus(Beeper.synthesizeTone(660.0d, 0.12d), new short[(int) (22050 * 0.03d)]), Beeper.synthesizeTone(880.0d, 0.18d));
            default:
                return Unit.INSTANCE;
        }
    }
}
