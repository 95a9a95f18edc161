/*
 * Keeps SampleEntry objects sorted by startTimeUs and answers time lookups over them. It finds
 * which entry covers a time, the next start or end boundary, and the start of the span that holds
 * a time. An endTimeUs of -9223372036854775807 is treated as open-ended throughout. add keeps the
 * ordering that findIndexAfter's linear scan relies on.
 */
package app.carlink.media;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import app.background.Assertions;
import app.collect.Lists;
import app.collect.SeekPoints;
import app.collect.StartSeekPoints;
import app.http.HttpServer;
import app.samples.SampleEntry;
import app.timeline.SegmentIndex;

public final class SampleIndex implements SegmentIndex {
    /** Selects what clear() does. */
    public final int mode;
    public final ArrayList entries;

    public SampleIndex(CarLinkServer host) {
        // A host-built index uses mode 0; the int constructor takes any mode, and mode 1 makes
        // clear() just empty the list.
        mode = 0;
        new File(host.context.getCacheDir(), "http-tmp").mkdirs();
        entries = new ArrayList();
    }

    @Override // app.timeline.SegmentIndex
    public SeekPoints getSegments(long timeUs) {
        int i = findIndexAfter(timeUs);
        // Here no entry starts at or before timeUs. Otherwise i - 1 is the last one that does.
        // With entries [0,10) and [20, open), 5 picks the first, 15 falls in the gap and gives
        // EMPTY, and 25 picks the second.
        if (i == 0) {
            return StartSeekPoints.EMPTY;
        }
        SampleEntry sampleEntry = (SampleEntry) this.entries.get(i - 1);
        return (sampleEntry.endTimeUs == -9223372036854775807L || timeUs < sampleEntry.endTimeUs) ? sampleEntry.seekPoints : StartSeekPoints.EMPTY;
    }

    @Override // app.timeline.SegmentIndex
    public final void clear() {
        switch (mode) {
            case 0:
                for (Object obj : this.entries) {
                    if (obj != null) {
                        throw new ClassCastException();
                    }
                    try {
                        throw null;
                    } catch (Exception e) {
                    }
                }
                this.entries.clear();
                return;
            case 1:
                this.entries.clear();
                return;
            default:
                for (Object obj : this.entries) {
                    if (obj != null) {
                        throw new ClassCastException();
                    }
                    try {
                        throw null;
                    } catch (Exception e) {
                        HttpServer.LOG.log(Level.WARNING, "could not delete file ", e);
                    }
                }
                this.entries.clear();
                return;
        }
    }

    @Override // app.timeline.SegmentIndex
    public boolean add(SampleEntry entry, long playbackPositionUs) {
        long startTimeUs = entry.startTimeUs;
        // A start time equal to the open-ended marker is rejected.
        Assertions.checkArgument(startTimeUs != -9223372036854775807L);
        boolean z = startTimeUs <= playbackPositionUs && (entry.endTimeUs == -9223372036854775807L || playbackPositionUs < entry.endTimeUs);
        // Scans backward for the last entry starting at or before the new one, so equal starts
        // keep arrival order. The result is true only if the new entry covers playbackPositionUs
        // and no entry placed after it already starts at or before that position. Adding [5, open)
        // at 12 beside entries starting at 0 and 10 returns false, since 10 would shadow it.
        for (int size = this.entries.size() - 1; size >= 0; size--) {
            if (startTimeUs >= ((SampleEntry) this.entries.get(size)).startTimeUs) {
                this.entries.add(size + 1, entry);
                return z;
            }
            if (((SampleEntry) this.entries.get(size)).startTimeUs <= playbackPositionUs) {
                z = false;
            }
        }
        this.entries.add(0, entry);
        return z;
    }

    @Override // app.timeline.SegmentIndex
    public long findNextBoundary(long timeUs) {
        if (this.entries.isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (timeUs < ((SampleEntry) this.entries.get(0)).startTimeUs) {
            return ((SampleEntry) this.entries.get(0)).startTimeUs;
        }
        for (int i = 1; i < this.entries.size(); i++) {
            SampleEntry sampleEntry = (SampleEntry) this.entries.get(i);
            if (timeUs < sampleEntry.startTimeUs) {
                long j = ((SampleEntry) this.entries.get(i - 1)).endTimeUs;
                long j2 = sampleEntry.startTimeUs;
                // Between entries, the previous end counts only if it lies after timeUs and before
                // the next start. With [0,10) and [20, open): -5 gives 0, 5 gives 10, 15 gives 20,
                // and 25 gives Long.MIN_VALUE, meaning no further boundary.
                return (j == -9223372036854775807L || j <= timeUs || j >= j2) ? j2 : j;
            }
        }
        long j3 = ((SampleEntry) Lists.last(this.entries)).endTimeUs;
        return (j3 == -9223372036854775807L || timeUs >= j3) ? Long.MIN_VALUE : j3;
    }

    public int findIndexAfter(long timeUs) {
        // Linear scan returning the count of entries that start at or before timeUs.
        for (int i = 0; i < this.entries.size(); i++) {
            if (timeUs < ((SampleEntry) this.entries.get(i)).startTimeUs) {
                return i;
            }
        }
        return this.entries.size();
    }

    @Override // app.timeline.SegmentIndex
    public void removeBefore(long keepAtOrAfterUs) {
        // Removes every entry starting at or before the argument, including one that spans it or
        // starts exactly there.
        int findIndexAfter = findIndexAfter(keepAtOrAfterUs);
        if (findIndexAfter > 0) {
            this.entries.subList(0, findIndexAfter).clear();
        }
    }

    @Override // app.timeline.SegmentIndex
    public long findStart(long timeUs) {
        if (this.entries.isEmpty()) {
            return -9223372036854775807L;
        }
        if (timeUs < ((SampleEntry) this.entries.get(0)).startTimeUs) {
            return -9223372036854775807L;
        }
        for (int i = 1; i < this.entries.size(); i++) {
            long j = ((SampleEntry) this.entries.get(i)).startTimeUs;
            if (timeUs == j) {
                return j;
            }
            if (timeUs < j) {
                SampleEntry sampleEntry = (SampleEntry) this.entries.get(i - 1);
                long j2 = sampleEntry.endTimeUs;
                // In a gap the previous end is returned. With [0,10) and [20, open): 5 gives 0, 15
                // gives 10, 20 and 25 give 20, and -5 or an empty list give the marker.
                return (j2 == -9223372036854775807L || j2 > timeUs) ? sampleEntry.startTimeUs : j2;
            }
        }
        SampleEntry sampleEntry2 = (SampleEntry) Lists.last(this.entries);
        long j3 = sampleEntry2.endTimeUs;
        return (j3 == -9223372036854775807L || timeUs < j3) ? sampleEntry2.startTimeUs : j3;
    }

    public SampleIndex(int mode) {
        this.mode = mode;
        switch (mode) {
            case 2:
                // Mode 2 also creates the JVM temp directory when it is missing.
                File file = new File(System.getProperty("java.io.tmpdir"));
                if (!file.exists()) {
                    file.mkdirs();
                }
                this.entries = new ArrayList();
                return;
            default:
                this.entries = new ArrayList();
                return;
        }
    }
}
