/*
 * Converts a plus code into the latitude and longitude at the center of the cell it names. It also
 * holds a regex for finding such codes in free text. decode reads the first ten significant
 * characters as latitude/longitude pairs. It reads any characters after those as a finer 5-by-4
 * grid, and finishes by offsetting to the center of the last cell reached.
 */
package app.geo;

import java.util.Locale;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class PlusCode {

    /**
     * A match needs 2 to 8 code characters before the plus and up to 7 after it. The lookarounds
     * reject a match that is part of a longer letter or digit run.
     */
    public static final Regex PATTERN = new Regex(
            "(?<![0-9A-Za-z])([23456789CFGHJMPQRVWXcfghjmpqrvwx]{2,8}\\+[23456789CFGHJMPQRVWXcfghjmpqrvwx]{0,7})"
                    + "(?![0-9A-Za-z])");

    // Decodes a plus code to the center of the area it describes.
    public static LatLng decode(String code) {
        final String CHARS = "23456789CFGHJMPQRVWX";
        final int MAX_PAIR_CHARS = 10;

        // Dropping the separator and padding zeros leaves only significant characters, and
        // uppercasing lets lowercase input be found in CHARS.
        String str = StringsKt.replace(StringsKt.replace(code, "+", "", false), "0", "", false);
        String str2 = str.toUpperCase(Locale.ROOT);

        // Decoding starts at the south-west corner of the world and adds cell offsets from there.
        double lat = -90.0;
        double lon = -180.0;
        int index = 0;
        double scale = 20;
        // Scale of the last pair that was read.
        double lastScale = 20;
        // Pairs are read only while both characters exist within the first ten, and each pair is
        // 20 times finer than the last, giving scales of 20, 1, 0.05, 0.0025 and 0.000125 degrees;
        // an odd trailing character falls through to the grid loop.
        while (index + 1 < Math.min(str2.length(), MAX_PAIR_CHARS)) {
            int latIndex = StringsKt.indexOf(CHARS, str2.charAt(index), 0, false);
            int lonIndex = StringsKt.indexOf(CHARS, str2.charAt(index + 1), 0, false);
            lat += latIndex * scale;
            lon += lonIndex * scale;
            index += 2;
            lastScale = scale;
            scale /= 20;
        }

        // Each grid character splits the current cell into 5 rows and 4 columns, so after ten pair
        // characters the first grid character gives a latScale of 0.000025 and a lonScale of
        // 0.00003125.
        double latScale = lastScale;
        double lonScale = latScale;
        while (index < str2.length()) {
            int digit = StringsKt.indexOf(CHARS, str2.charAt(index), 0, false);
            latScale /= 5;
            lonScale /= 4;
            lat += (digit / 4) * latScale;
            lon += (digit % 4) * lonScale;
            ++index;
        }

        // Adding half of the final cell size moves the result from the cell's corner to its
        // center; with fewer than two characters nothing was added and the cell is still 20
        // degrees.
        return new LatLng(lat + latScale / 2, lon + lonScale / 2);
    }
}
