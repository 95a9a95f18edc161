/*
 * Stand-in for androidx.media3's Subtitle: a timeline of cue events, with the index of the first event after
 * a time, the event count, each event's time, and the cues showing at a time. The cues are plain objects, as
 * in CuesWithTiming.
 */
package androidx.media3.extractor.text;

import java.util.List;

public interface Subtitle {
    int getNextEventTimeIndex(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    List<?> getCues(long timeUs);
}
