/*
 * A callback that applies the bar's current progress to the CarSession it is given: mode 0 seeks
 * to that position, and any other mode sets the volume to it. Progress is read when the callback
 * runs, so the latest slider position is the one sent.
 */
package app.ui;

import android.widget.SeekBar;

import app.carlink.media.CarSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SeekBarLambda extends Lambda implements Function1 {
    public final int mode;
    public final SeekBar bar;
    public SeekBarLambda(SeekBar bar, int mode) {
        super(1);
        this.mode = mode;
        this.bar = bar;
    }

    @Override
    public final Object invoke(Object object) {
        switch (mode) {
            case 0: {
                CarSession carSession = (CarSession) object;
                Intrinsics.checkNotNullParameter(carSession, "it");
                carSession.seek(bar.getProgress());
                return Unit.INSTANCE;
            }
            default: {
                CarSession carSession = (CarSession) object;
                Intrinsics.checkNotNullParameter(carSession, "it");
                carSession.setVolume(bar.getProgress());
                return Unit.INSTANCE;
            }
        }
    }
}
