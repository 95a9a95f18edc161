/*
 * Keeps SampleEntry spans in one list ordered by start time and answers time queries with linear
 * scans. Most scans stop at the first entry that starts after the queried time. add inserts after
 * the last entry whose start is not later, so equal starts stay in arrival order. removeBefore
 * drops spans that are over, and getSegments merges the items of the spans covering a time,
 * ordered by ORDER. The list is the only state and nothing synchronizes it.
 */
package app.timeline;

import app.background.Assertions;
import app.common.IndexedFunction;
import app.media.PidDef;
import app.media.SeekKey;
import app.media.SeekOrder;
import app.media.SeekPoint;
import app.media.SeekPoints;
import app.media.SeekPointsBuilder;
import app.media.StartSeekPoints;
import app.samples.SampleEntry;

import java.util.ArrayList;

// Entries kept sorted by start time; -9223372036854775807L marks an unset time.
public final class SegmentList implements SegmentIndex {
    public final ArrayList segments = new ArrayList();
    public static final SeekOrder ORDER = new SeekOrder(
            new PidDef(new IndexedFunction(28), SeekKey.ASCENDING), new PidDef(new IndexedFunction(29), SeekKey.DESCENDING)
    );

    public SegmentList() {}

    @Override
    public SeekPoints getSegments(long rendererOffsetUs) {
        // Items of the entries that contain the time, in ORDER.
        if(!this.segments.isEmpty() && rendererOffsetUs >= ((SampleEntry)this.segments.get(0)).startTimeUs) {
            // This branch runs only when the list is nonempty and the time is at or after the
            // first start; otherwise no entry can cover the time, and the empty result is
            // returned.
            ArrayList seekPoints = new ArrayList();
            for(int j = 0; j < this.segments.size(); ++j) {
                SampleEntry segment = (SampleEntry)this.segments.get(j);

                if(rendererOffsetUs >= segment.startTimeUs && rendererOffsetUs < segment.endTimeUs) {
                    seekPoints.add(segment);
                }

                // Ordering by start means no later entry can contain the time either.
                if(rendererOffsetUs < segment.startTimeUs)
                    break;
            }

            // The covering entries are sorted with ORDER first, and their items are then appended
            // in that order.
            StartSeekPoints building = SeekPoints.sortedCopyOf(ORDER, seekPoints);
            SeekPointsBuilder playable = SeekPoints.builder();

            for (int i = 0; i < building.size; ++i)
                playable.add(((SampleEntry)building.get(i)).items);

            return playable.build();
        } else {
            SeekPoint defaultPoint = SeekPoints.DEFAULT_POINT;
            return StartSeekPoints.EMPTY;
        }
    }

    @Override
    public long findStart(long rendererOffsetUs) {
        if (!this.segments.isEmpty() && rendererOffsetUs >= ((SampleEntry)this.segments.get(0)).startTimeUs) {
            // The result is the latest span start or end that is at or before the time. With
            // [0,10) and [5,20), time 12 yields 10 and time 7 yields 5.
            long lastPts = ((SampleEntry)this.segments.get(0)).startTimeUs;

            for(int i = 0; i < this.segments.size(); ++i) {
                long start = ((SampleEntry)this.segments.get(i)).startTimeUs;
                long end = ((SampleEntry)this.segments.get(i)).endTimeUs;
                if (end <= rendererOffsetUs) {
                    lastPts = Math.max(lastPts, end);
                } else {
                    if (start > rendererOffsetUs)
                        break;

                    lastPts = Math.max(lastPts, start);
                }
            }

            return lastPts;
        } else {
            return -9223372036854775807L;
        }
    }

    @Override
    public long findNextBoundary(long rendererOffsetUs) {

        // The result is the smallest end among spans covering the time, compared with the start of
        // the first span beginning after it. With [0,10), [5,20) and [30,40), time 7 yields 10 and
        // time 25 yields 30.
        long result = -9223372036854775807L;

        int i = 0;

        while(i < this.segments.size()) {

            long start = ((SampleEntry)this.segments.get(i)).startTimeUs;
            long end = ((SampleEntry)this.segments.get(i)).endTimeUs;
            if (rendererOffsetUs >= start) {
                if (rendererOffsetUs < end) {
                    if (result == -9223372036854775807L) result = end;
                    else  result = Math.min(result, end);
                }
                ++i;
            } else {
                if (result == -9223372036854775807L) result = start;
                else result = Math.min(result, start);
                break;
            }
        }

        // When no boundary exists, Long.MIN_VALUE is returned rather than the unset marker.
        if (result != -9223372036854775807L) return result;
        else return Long.MIN_VALUE;

    }

    @Override
    public void clear() {
        this.segments.clear();
    }

    @Override
    public boolean add(SampleEntry playable, long playhead) {

        long startTime = playable.startTimeUs;
        // Both the start time and the duration must be set before the entry can be placed.
        Assertions.checkArgument(startTime != -9223372036854775807L);
        Assertions.checkArgument(playable.durationUs != -9223372036854775807L);
        // The return value only reports whether the playhead lies in the new span; the entry is
        // inserted either way.
        boolean playheadInSegment = startTime <= playhead && playhead < playable.endTimeUs;
        // Scanning from the end places the entry just after the last one whose start is equal or
        // earlier.
        for (int i = this.segments.size() - 1; i >= 0; --i) {
            if (startTime >= ((SampleEntry) this.segments.get(i)).startTimeUs) {
                this.segments.add(i + 1, playable);
                return playheadInSegment;
            }
        }

        // The entry starts before every existing one, or the list is empty.
        this.segments.add(0, playable);

        return playheadInSegment;

    }

    @Override
    public void removeBefore(long playhead) {

        int i = 0;
        while (i < this.segments.size()) {
            long startTime = ((SampleEntry)this.segments.get(i)).startTimeUs;
            // Only entries that both start and end strictly before the playhead are removed; an
            // entry ending exactly at the playhead stays.
            if (playhead > startTime && playhead > ((SampleEntry)this.segments.get(i)).endTimeUs) {
                this.segments.remove(i);
                // Stepping back offsets the ++i below so that the element shifted into slot i is
                // checked next.
                --i;
            } else if (playhead < startTime)
                return;
            ++i;
        }

    }
}
