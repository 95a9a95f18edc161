/*
 * Immutable value for one track reported by the radio station, as returned by
 * CardFactory.fetchCurrentTrack. It holds identifiers and URLs as strings, a duration in whole
 * seconds and a playback position in milliseconds. equals, hashCode and toString all cover the
 * same seven fields, so two instances with equal fields behave the same as map keys and in
 * comparisons.
 */
package app.automotive;

import kotlin.jvm.internal.Intrinsics;

public final class LiveTrack {
    public final String id;
    public final String title;
    public final String performedBy;
    public final String fileUrl;
    public final String thumbUrl;
    public final int durationSec;
    public final long positionMs;

    public LiveTrack(String id, String title, String performedBy, String fileUrl, String thumbUrl, int durationSec,
            long positionMs) {
        this.id = id;
        this.title = title;
        this.performedBy = performedBy;
        this.fileUrl = fileUrl;
        this.thumbUrl = thumbUrl;
        this.durationSec = durationSec;
        this.positionMs = positionMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LiveTrack)) {
            return false;
        }
        LiveTrack other = (LiveTrack) o;
        // Fields are compared in declaration order, and the first difference returns false. The
        // two numeric fields are compared by value.
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(performedBy, other.performedBy)) {
            return false;
        }
        if (!Intrinsics.areEqual(fileUrl, other.fileUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(thumbUrl, other.thumbUrl)) {
            return false;
        }
        if (durationSec != other.durationSec) {
            return false;
        }
        return positionMs == other.positionMs;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the multiplier 31 in the same order as equals. id is
        // dereferenced directly, so a null id throws NullPointerException here. Only thumbUrl is
        // null-guarded, and a null thumbUrl contributes 0.
        int result = (title.hashCode() + id.hashCode() * 31) * 31;
        result = (performedBy.hashCode() + result) * 31;
        result = (fileUrl.hashCode() + result) * 31;
        String thumbUrl = this.thumbUrl;
        int withThumb = (result + (thumbUrl == null ? 0 : thumbUrl.hashCode())) * 31;
        int withDuration = (Integer.hashCode(durationSec) + withThumb) * 31;
        return Long.hashCode(positionMs) + withDuration;
    }

    @Override
    public final String toString() {
        return "LiveTrack(id=" + id + ", title=" + title + ", performedBy=" + performedBy + ", fileUrl=" + fileUrl
                + ", thumbUrl=" + thumbUrl + ", durationSec=" + durationSec + ", positionMs=" + positionMs + ")";
    }
}
