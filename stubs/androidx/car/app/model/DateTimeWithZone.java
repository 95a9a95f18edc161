/*
 * Stand-in for androidx.car.app's DateTimeWithZone: a point in time with the offset and short name of the zone it is
 * shown in (an arrival time).
 */
package androidx.car.app.model;

import java.util.TimeZone;

public final class DateTimeWithZone {
    private final long timeSinceEpochMillis;
    private final int zoneOffsetSeconds;
    private final String zoneShortName;

    private DateTimeWithZone(long timeSinceEpochMillis, int zoneOffsetSeconds, String zoneShortName) {
        this.timeSinceEpochMillis = timeSinceEpochMillis;
        this.zoneOffsetSeconds = zoneOffsetSeconds;
        this.zoneShortName = zoneShortName;
    }

    public static DateTimeWithZone create(long timeSinceEpochMillis, TimeZone timeZone) {
        int offsetMillis = timeZone.getOffset(timeSinceEpochMillis);
        boolean daylight = timeZone.inDaylightTime(new java.util.Date(timeSinceEpochMillis));
        return new DateTimeWithZone(timeSinceEpochMillis, offsetMillis / 1000,
                timeZone.getDisplayName(daylight, TimeZone.SHORT));
    }

    public long getTimeSinceEpochMillis() {
        return timeSinceEpochMillis;
    }

    public int getZoneOffsetSeconds() {
        return zoneOffsetSeconds;
    }

    public String getZoneShortName() {
        return zoneShortName;
    }
}
