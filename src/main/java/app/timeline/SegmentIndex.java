/*
 * Contract for a collection of SampleEntry time spans in microseconds. It covers adding spans,
 * finding the spans that cover a time and their start, finding the next change point, and dropping
 * finished spans.
 */
package app.timeline;

import app.media.SeekPoints;
import app.samples.SampleEntry;

public interface SegmentIndex {
    void clear();

    void removeBefore(long timeUs);

    boolean add(SampleEntry entry, long timeUs);

    SeekPoints getSegments(long timeUs);

    long findStart(long timeUs);

    // Earliest start or end time after the given time, or Long.MIN_VALUE if there is none.
    long findNextBoundary(long timeUs);
}
