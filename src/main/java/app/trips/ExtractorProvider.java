/*
 * Supplies media3 extractor pieces chosen by an integer type fixed at construction. a() looks up
 * FLAC or MIDI extractor constructors by reflection, k() builds a one-element extractor array,
 * apply() converts its argument, and j() logs a warning. Each method switches on type, so one
 * instance answers differently depending on which interface call it receives.
 */
package app.trips;

import android.util.Log;

import androidx.car.app.y_2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ExtractorProvider implements m1.b_2, V.p_2, n1.e_2 {
    public final int type;

    public ExtractorProvider(int i) {
        this.type = i;
    }

    public Constructor a() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        switch (this.type) {
            case 1:
                // The FLAC constructor is returned only when FlacLibrary.isAvailable() yields
                // Boolean.TRUE; otherwise control breaks out of the switch and the method returns
                // null.
                if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable", new Class[0]).invoke(null, new Object[0]))) {
                    return Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(V.m_2.class).getConstructor(Integer.TYPE);
                }
                break;
            default:
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(V.m_2.class).getConstructor(new Class[0]);
        }
        return null;
    }

    @Override
    public Object apply(Object obj) {
        switch (this.type) {
            case 12:
                return (p0.q_2) obj;
            default:
                // Reads field b and maps the sentinel -9223372036854775807 (Long.MIN_VALUE + 1) to
                // 0 before boxing, so callers never see that sentinel.
                long value = ((s0.a_2) obj).b;
                return Long.valueOf(value == -9223372036854775807L ? 0L : value);
        }
    }

    @Override
    public void j(Exception e) {
        Log.w("DriveReceiver", "Vehicle detection refused", e);
    }

    @Override
    public V.m_2[] k() {
        switch (this.type) {
            case 3:
                return new V.m_2[]{new a0.b_2()};
            case 9:
                return new V.m_2[]{new b0.b_2()};
            case 13:
                return new V.m_2[]{new p0.m_2(s0.j_2.f, 16)};
            default:
                return new V.m_2[]{new q0.d()};
        }
    }

    public ExtractorProvider(int i, Object obj) {
        this.type = i;
    }

    /**
     * Always sets type 5; neither argument is stored.
     */
    public ExtractorProvider(androidx.car.app.d session, y_2 callback) {
        this.type = 5;
    }
}
