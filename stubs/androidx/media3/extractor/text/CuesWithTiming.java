/*
 * Stand-in for androidx.media3's CuesWithTiming: a list of cues with the time they start and how long they
 * last, and the end time worked out from both (unset when the duration is). The cues are held as plain
 * objects, as the app never looks inside a cue.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.C;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class CuesWithTiming {
    public final ImmutableList<Object> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public CuesWithTiming(List<?> cues, long startTimeUs, long durationUs) {
        this.cues = ImmutableList.copyOf(cues);
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = (durationUs == C.TIME_UNSET || startTimeUs == C.TIME_UNSET)
                ? C.TIME_UNSET : startTimeUs + durationUs;
    }
}
