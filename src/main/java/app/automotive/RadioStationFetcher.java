/*
 * Background task that wraps CardFactory.fetchCurrentTrack in two shared instances.
 * OPTIONAL_STATION returns the result as is, null included, while REQUIRED_STATION turns a null
 * result into an IOException.
 */
package app.automotive;

import java.io.IOException;

public final class RadioStationFetcher extends I1.e_2 implements H1.a_2 {
    public static final RadioStationFetcher OPTIONAL_STATION = new RadioStationFetcher(0);
    public static final RadioStationFetcher REQUIRED_STATION = new RadioStationFetcher(1);

    public final int fetchKind;

    public RadioStationFetcher(int i) {
        super();
        fetchKind = i;
    }

    @Override
    public final Object a() {
        try {
            switch (fetchKind) {
                case 0:
                    return CardFactory.fetchCurrentTrack();
                default: {
                    LiveTrack station = CardFactory.fetchCurrentTrack();
                    if (station == null) {
                        throw new IOException("The station is off air");
                    }
                    return station;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave a() unwrapped, so callers see the original IOException
            // rather than a wrapper.
            throw rethrowUnchecked(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
