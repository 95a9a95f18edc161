/*
 * Stand-in for androidx.media3's SubtitleParser: only its OutputOptions, which say from what time cues are
 * wanted and whether the cues before that time follow afterwards. The parse methods are left out, as nothing
 * in the app calls them.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.C;

public interface SubtitleParser {

    final class OutputOptions {
        private static final OutputOptions ALL = new OutputOptions(C.TIME_UNSET, false);

        public final long startTimeUs;
        public final boolean outputAllCues;

        private OutputOptions(long startTimeUs, boolean outputAllCues) {
            this.startTimeUs = startTimeUs;
            this.outputAllCues = outputAllCues;
        }

        public static OutputOptions allCues() {
            return ALL;
        }

        public static OutputOptions onlyCuesAfter(long startTimeUs) {
            return new OutputOptions(startTimeUs, false);
        }

        public static OutputOptions cuesAfterThenRemainingCuesBefore(long startTimeUs) {
            return new OutputOptions(startTimeUs, true);
        }
    }
}
