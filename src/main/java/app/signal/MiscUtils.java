/*
 * Collects unrelated static helpers for parcels, text spans, regex matches, closing resources,
 * trip JSON, media session tokens, calendar conversion, tracing, random ranges, bit streams, node
 * lists, task completion, telephony and message formatting. The helpers are mostly independent:
 * skipCodedBlock uses readVarBits for its block count, and closeWithSuppressed rethrows through
 * sneakyThrow. Static fields keep state between calls. The reflected trace method and tag value
 * are cached after first use, and phoneStateListener holds the one registered phone-state monitor
 * so the next call can unregister it. Subclasses must supply the abstract compare-and-set
 * operations at the end.
 */
package app.signal;

import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.text.ttml.TtmlStyle;

import app.carlink.media.CarSession;
import app.carlink.media.PhoneStateMonitor;

import app.geo.LatLng;

import app.trips.Trip;

import kotlin.ExceptionsKt;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import app.drive.DriveRecorderController;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.AbstractFuture;

import java.io.Closeable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiscUtils {
    /**
     * Cached by isTraceEnabled after the first reflective lookup; once set, later calls go
     * straight to invoking it with traceTagValue.
     */
    public static Method isTagEnabledMethod;
    public static long traceTagValue;
    /**
     * The monitor currently registered by listenPhoneState, kept so the next call can unregister
     * it before registering a new one.
     */
    public static PhoneStateMonitor phoneStateListener;
    public static volatile int state;

    /**
     * Writes an int presence marker: 1 followed by the object's contents, or 0 alone for null, so
     * a reader must read the marker first to know whether contents follow.
     */
    public static void writeParcelable(Parcel dest, Parcelable p) {
        if (p != null) {
            dest.writeInt(1);
            p.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Searches source for the matcher's pattern from start, discarding earlier state; null means
     * no match at or after start, otherwise the match over the source text.
     */
    public static final MatchResult findMatch(Matcher matcher, int start, String source) {
        return new Regex(matcher.pattern()).find(source, start);
    }

    public static void replaceSpan(SpannableStringBuilder spannable, Object span, int start, int end) {
        Object[] spans = spannable.getSpans(start, end, span.getClass());
        for (Object s : spans) {
            // Removes only spans of the same class with exactly these bounds and the same flags
            // value 33 that setSpan uses below, so repeated calls for one range leave one span
            // instead of stacking copies; overlapping spans with other bounds or flags are kept.
            if (spannable.getSpanStart(s) == start && spannable.getSpanEnd(s) == end && spannable.getSpanFlags(s) == 33) {
                spannable.removeSpan(s);
            }
        }
        spannable.setSpan(span, start, end, 33);
    }

    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // With no pending cause, a close failure is the primary error and propagates
                // through the outer catch.
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    // A throwable cannot suppress itself, since addSuppressed rejects that, so the
                    // same object is skipped.
                    if (cause != closeError) {
                        ExceptionsKt.addSuppressed(cause, closeError);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure, including checked ones from close or invoke, unchanged rather
            // than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * id, startAt and endAt are required, and getLong throws JSONException when one is missing.
     * optDouble gives NaN for a missing distanceM, and optString gives a non-null default, which
     * the checks confirm.
     */
    public static Trip parseRoute(JSONObject o) throws JSONException {
        JSONArray pointsJson = o.optJSONArray("points");
        if (pointsJson == null) {
            pointsJson = new JSONArray();
        }
        long id = o.getLong("id");
        long startAt = o.getLong("startAt");
        long endAt = o.getLong("endAt");
        double distanceM = o.optDouble("distanceM");
        String startName = o.optString("startName");
        Intrinsics.checkNotNullExpressionValue(startName, "optString(...)");
        String endName = o.optString("endName");
        Intrinsics.checkNotNullExpressionValue(endName, "optString(...)");
        String destination = o.optString("destination");
        Intrinsics.checkNotNullExpressionValue(destination, "optString(...)");
        String note = o.optString("note");
        Intrinsics.checkNotNullExpressionValue(note, "optString(...)");
        String tag = o.optString("tag");
        Intrinsics.checkNotNullExpressionValue(tag, "optString(...)");
        // Each point is itself a JSON array whose elements 0 and 1 become the LatLng arguments; a
        // shorter inner array or a non-array element throws JSONException.
        IntRange pointIndices = android.support.v4.media.session.b_2.toExclusiveRange(0, pointsJson.length());
        ArrayList pointList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pointIndices, 10));
        IntIterator it = pointIndices.iterator();
        while (it.hasNext()) {
            JSONArray p = pointsJson.getJSONArray(it.nextInt());
            pointList.add(new LatLng(p.getDouble(0), p.getDouble(1)));
        }
        ArrayList points = new ArrayList<>(pointList);
        // updatedAt falls back to endAt when absent; endAt is read again here, so it must still
        // exist.
        long updatedAt = o.optLong("updatedAt", o.getLong("endAt"));
        String source = o.optString("source");
        Intrinsics.checkNotNullExpressionValue(source, "optString(...)");
        // times and parts are optional arrays of longs and ints; when missing they become empty
        // lists, never null.
        JSONArray timesJson = o.optJSONArray("times");
        ArrayList times;
        if (timesJson != null) {
            IntRange timeIndices = android.support.v4.media.session.b_2.toExclusiveRange(0, timesJson.length());
            ArrayList timeList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timeIndices, 10));
            IntIterator timeIterator = timeIndices.iterator();
            while (timeIterator.hasNext()) {
                timeList.add(Long.valueOf(timesJson.getLong(timeIterator.nextInt())));
            }
            times = new ArrayList<>(timeList);
        } else {
            times = new ArrayList<>();
        }
        JSONArray partsJson = o.optJSONArray("parts");
        ArrayList parts;
        if (partsJson != null) {
            IntRange partIndices = android.support.v4.media.session.b_2.toExclusiveRange(0, partsJson.length());
            ArrayList partList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(partIndices, 10));
            IntIterator partIterator = partIndices.iterator();
            while (partIterator.hasNext()) {
                partList.add(Integer.valueOf(partsJson.getInt(partIterator.nextInt())));
            }
            parts = new ArrayList<>(partList);
        } else {
            parts = new ArrayList<>();
        }
        return new Trip(id, startAt, endAt, distanceM, startName, endName, destination, note, tag, points, updatedAt, source, times, parts);
    }

    /**
     * Returns null for a missing token bundle, for a value under key a that is not a ParcelImpl,
     * and for any RuntimeException while unparceling. The IllegalArgumentException thrown below is
     * caught by the same handler, so every RuntimeException ends as null.
     */
    public static VersionedParcelable extractSessionToken(Bundle bundle) {
        try {
            Bundle p = (Bundle) bundle.getParcelable("android.support.v4.media.session.SESSION_TOKEN2");
            if (p == null) {
                return null;
            }
            // The nested bundle needs this class loader before getParcelable so the ParcelImpl
            // class can be resolved when unparceling.
            p.setClassLoader(MiscUtils.class.getClassLoader());
            Parcelable parcel = p.getParcelable("a");
            if (parcel instanceof ParcelImpl) {
                return ((ParcelImpl) parcel).getVersionedParcel();
            }
            throw new IllegalArgumentException("Invalid parcel");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Folds the high 32 bits into the low 32 with XOR, the same mixing Long.hashCode uses; for
     * example 0x100000001 gives 1 ^ 1 = 0.
     */
    public static int hashLong(long x) {
        return (int) (x ^ (x >>> 32));
    }

    // Counts days from the Gregorian date, then splits them into 30-year Islamic cycles (10631 days), months and days.
    public static Triple<Integer, Integer, Integer> toIslamicDate(Calendar calendar) {
        int year = calendar.get(1);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH is zero-based, hence
        // the + 1.
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        // yearTemp is 1 for January and February and 0 otherwise (13/12 = 1, 12/12 = 1, 11/12 =
        // 0), so those two months count as the end of the previous year and each counted year
        // starts in March, putting the leap day last.
        int yearTemp = (14 - month) / 12;
        int shiftedYear = year + 4800 - yearTemp;
        // The day count adds 365 per shifted year, the days of the March-based months before this
        // one through (153m + 2) / 5, and the day of month. The next two lines add the Gregorian
        // leap days y/4 - y/100 + y/400.
        int NJDT = shiftedYear * 365 + (((yearTemp * 12 + month - 3) * 153 + 2) / 5 + day);
        int NJDT2 = shiftedYear / 4 + NJDT - shiftedYear / 100;
        int NJDT3 = shiftedYear / 400 + NJDT2;
        // Whole cycles of 10631 days; NJDT4 is the day count left within the current cycle, from
        // which J picks the year.
        int cycle = (NJDT3 - 1969854) / 10631;
        int NJDT4 = NJDT3 - 1969853 - cycle * 10631 + 354;
        int J = NJDT4 * 43 / 15238 * (NJDT4 / 5670) + NJDT4 * 50 / 17719 * ((10985 - NJDT4) / 5316);
        int NJDT5 = NJDT4 - J * 17719 / 50 * ((30 - J) / 15);
        int NJDT6 = NJDT5 - J * 15238 / 43 * (J / 16) + 29;
        // A month averages 709/24, about 29.5 days, so integer division gives the month and the
        // remainder gives the day.
        int IMonth = NJDT6 * 24 / 709;
        int IDay = NJDT6 - IMonth * 709 / 24;
        int IYear = cycle * 30 + J - 30;
        return new Triple<>(IYear, IMonth, IDay);
    }

    public static boolean isTraceEnabled() {
        boolean result;
        try {
            // Trace.isEnabled() is tried first while no reflective method is cached; where it is
            // missing, the linkage error is swallowed and the reflective path below runs.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
        }
        try {
            if (isTagEnabledMethod == null) {
                // Looked up once: the TRACE_TAG_APP value and isTagEnabled(long) go into the
                // static fields, so on later calls the first branch above is skipped and only the
                // invoke runs.
                Field field = Trace.class.getField("TRACE_TAG_APP");
                traceTagValue = field.getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            result = ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagValue))).booleanValue();
        } catch (Exception iae) {
            // A failure inside isTagEnabled itself is unwrapped and rethrown, as is when it is a
            // RuntimeException; only lookup and access failures are logged and reported as false.
            if (iae instanceof InvocationTargetException) {
                Throwable cause = iae.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", iae);
            result = false;
        }
        return result;
    }

    /**
     * Holders that are already memoizing come back unchanged. A Serializable holder is wrapped in
     * a serializable memoizing holder, and any other holder becomes the delegate of a plain one.
     */
    public static Supplier asSerializable(Supplier valueHolder) {
        return Suppliers.memoize(valueHolder);
    }

    public static final int randomInRange(IntRange range) {
        Random random = Random.Default;
        Intrinsics.checkNotNullParameter(range, "range");
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        }
        // The second bound passed is last + 1, which would overflow when last is
        // Integer.MAX_VALUE. In that case the range is shifted down one and the result up one:
        // 5..MAX_VALUE draws between 4 and MAX_VALUE and adds 1. When the range is the entire int
        // range neither shift fits, so a plain int draw covers it.
        int first = range.getFirst();
        if (range.getLast() < Integer.MAX_VALUE) {
            return Random.Default.nextInt(first, range.getLast() + 1);
        }
        if (first > Integer.MIN_VALUE) {
            return Random.Default.nextInt(first - 1, range.getLast()) + 1;
        }
        return Random.Default.nextInt();
    }

    // Reads a value whose field widens while the previous field is all ones; -1 if the reader runs out of bits.
    public static int readVarBits(ParsableBitArray reader, int firstBits, int secondBits, int thirdBits) {
        // Widths above 31 would overflow the 1 << bits masks; firstMax and secondMax are the
        // all-ones values that signal another field follows.
        Preconditions.checkArgument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31);
        int firstMax = (1 << firstBits) - 1;
        int secondMax = (1 << secondBits) - 1;
        android.support.v4.media.session.b_2.checkedAdd3(android.support.v4.media.session.b_2.checkedAdd3(firstMax, secondMax), 1 << thirdBits);
        // Each field adds to the running value. With widths 5, 8 and 16, reading 31 then 10 gives
        // 41, and 31, 255, 3 gives 289. When fewer bits remain than the next field needs, -1 is
        // returned, and bits already read stay consumed.
        if (reader.bitsLeft() >= firstBits) {
            int value = reader.readBits(firstBits);
            if (value == firstMax) {
                if (reader.bitsLeft() < secondBits) {
                    return -1;
                }
                int second = reader.readBits(secondBits);
                value += second;
                if (second == secondMax) {
                    if (reader.bitsLeft() < thirdBits) {
                        return -1;
                    }
                    return reader.readBits(thirdBits) + value;
                }
            }
            return value;
        }
        return -1;
    }

    /**
     * When builder is null, null or empty keys give null, a single key returns the map's own
     * stored list unmerged, and several keys are merged into a new TtmlStyle in key order. A
     * non-null builder gets each key's list merged into it and is returned, unchanged when keys is
     * null or empty.
     */
    public static TtmlStyle addAllByKeys(TtmlStyle builder, String[] keys, Map<String, TtmlStyle> specifics) {
        if (builder == null) {
            if (keys == null) {
                return null;
            }
            if (keys.length == 1) {
                return specifics.get(keys[0]);
            }
            if (keys.length > 1) {
                TtmlStyle nodeList = new TtmlStyle();
                for (String key : keys) {
                    nodeList.chain(specifics.get(key));
                }
                return nodeList;
            }
            return builder;
        }
        if (keys != null && keys.length == 1) {
            builder.chain(specifics.get(keys[0]));
        } else if (keys != null) {
            if (keys.length > 1) {
                for (String key2 : keys) {
                    builder.chain(specifics.get(key2));
                }
            }
        }
        return builder;
    }

    public static void completeWithStatus(Status status, Object value, TaskCompletionSource callback) {
        ApiException exc;
        // A status code of zero or less completes the callback with value. Anything higher fails
        // it with an exception, a ResolvableApiException when the status has a resolution.
        if (status.getStatusCode() <= 0) {
            callback.setResult(value);
            return;
        }
        if (status.getResolution() != null) {
            exc = new ResolvableApiException(status);
        } else {
            exc = new ApiException(status);
        }
        // The task rejects a second completion, and its listeners run after it is marked done.
        callback.setException(exc);
    }

    /**
     * Skips a fixed 11 bits, then reads both flag bits before either optional field, since both
     * flags come before the 5-bit field the first enables and the 6-bit field the second enables.
     */
    public static void skipHeaderFlags(ParsableBitArray reader) {
        reader.skipBits(3);
        reader.skipBits(8);
        boolean medium = reader.readBit();
        boolean large = reader.readBit();
        if (medium) {
            reader.skipBits(5);
        }
        if (large) {
            reader.skipBits(6);
        }
    }

    public static void skipCodedBlock(ParsableBitArray reader) {
        // Type 0 occupies 6 further bits. Other types carry a block count, read with widths 5, 8
        // and 16, plus one; type 1 then spends 7 bits per block. If readVarBits runs out of bits,
        // the count becomes 0.
        int codedBlockType = reader.readBits(2);
        int i = 0;
        if (codedBlockType == 0) {
            reader.skipBits(6);
            return;
        }
        int blockNumber = readVarBits(reader, 5, 8, 16) + 1;
        if (codedBlockType == 1) {
            reader.skipBits(blockNumber * 7);
            return;
        }
        if (codedBlockType == 2) {
            boolean isLarge = reader.readBit();
            // The large flag selects wider fields: the first read then uses 7 bits and the second
            // 8 bits with scale 1, otherwise 5 and 6 bits with scale 5.
            int scaleFactor = isLarge ? 1 : 5;
            int codedDcBits = isLarge ? 7 : 5;
            int codedAcBits = isLarge ? 8 : 6;
            while (true) {
                int block = i;
                if (block >= blockNumber) {
                    return;
                }
                int acCoefficients = 0;
                if (reader.readBit()) {
                    reader.skipBits(7);
                } else {
                    if (reader.readBits(2) == 3 && reader.readBits(codedDcBits) * scaleFactor != 0) {
                        reader.skipBit();
                    }
                    int codedDc = reader.readBits(codedAcBits);
                    // The scaled value decides the optional bits: when it is neither 0 nor 180,
                    // one extra bit follows here and a flag bit follows after the record. A record
                    // whose leading bit was set keeps value 0 and skips both.
                    acCoefficients = codedDc * scaleFactor;
                    if (acCoefficients != 0 && acCoefficients != 180) {
                        reader.skipBit();
                    }
                    reader.skipBit();
                }
                if (acCoefficients != 0 && acCoefficients != 180) {
                    boolean hasCbp = reader.readBit();
                    // A set flag also consumes the next block index, so one record can count for
                    // two blocks; with 3 blocks and the flag set on the first, only two records
                    // are read.
                    if (hasCbp) {
                        block++;
                    }
                }
                i = block + 1;
            }
        }
    }

    /**
     * The previous monitor is unregistered with an empty event mask and cleared first, with
     * failures ignored, so only one monitor from this method stays registered at a time.
     */
    public static void listenPhoneState(ContextWrapper ctx, CarSession session) {
        boolean grantedPhone;
        if (phoneStateListener != null) {
            try {
                TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
                if (tm != null) {
                    tm.listen(phoneStateListener, 0);
                }
            } catch (Exception e) {
            }
            phoneStateListener = null;
        }
        TelephonyManager tm2 = ctx.getSystemService(TelephonyManager.class);
        if (tm2 == null) {
            return;
        }
        // Event 256 is always requested, and 32 is added only when the READ_PHONE_STATE check
        // returns 0. A failing listen call is ignored, but phoneStateListener still holds the new
        // monitor, so the next call will try to unregister it.
        if (DriveRecorderController.checkPermission(ctx, "android.permission.READ_PHONE_STATE") == 0) {
            grantedPhone = true;
        } else {
            grantedPhone = false;
        }
        phoneStateListener = new PhoneStateMonitor(session);
        int events = 256 | (grantedPhone ? 32 : 0);
        try {
            tm2.listen(phoneStateListener, events);
        } catch (Exception e2) {
        }
    }

    /**
     * Converts every argument to a string in place, so the caller's array is modified. Null
     * becomes "null", and a toString that throws is logged and replaced by a marker naming the
     * class, identity hash and exception type instead of failing.
     */
    public static String formatMessage(String template, Object... args) {
        String next;
        int formatArgCount = 0;
        int i = 0;
        while (true) {
            int index = i;
            if (index >= args.length) {
                break;
            }
            if (args[index] == null) {
                next = "null";
            } else {
                try {
                    next = args[index].toString();
                } catch (Exception e) {
                    String objectToString = args[index].getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(args[index]));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(objectToString), e);
                    next = "<" + objectToString + " threw " + e.getClass().getName() + ">";
                }
            }
            args[index] = next;
            i = index + 1;
        }
        // Capacity allows 16 characters per argument. Each %s takes the next argument in order.
        // Extra arguments go in brackets at the end, and extra %s stay literal: ("x=%s", 1, 2)
        // gives "x=1 [2]", and ("a %s b %s", 1) gives "a 1 b %s".
        StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
        int templateStart = 0;
        while (formatArgCount < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            int formatArgCount2 = formatArgCount + 1;
            builder.append(args[formatArgCount]);
            templateStart = placeholderStart + "%s".length();
            formatArgCount = formatArgCount2;
        }
        builder.append(template, templateStart, template.length());
        if (formatArgCount < args.length) {
            builder.append(" [");
            int formatArgCount3 = formatArgCount + 1;
            builder.append(args[formatArgCount]);
            while (formatArgCount3 < args.length) {
                builder.append(", ");
                int formatArgCount4 = formatArgCount3 + 1;
                builder.append(args[formatArgCount3]);
                formatArgCount3 = formatArgCount4;
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Subclasses provide these compare-and-set operations and plain accessors on a future's
     * listeners, value, waiters and waiter links. The listener and waiter records are private to
     * AbstractFuture, so they are typed as Object here.
     */
    public abstract boolean casListeners(AbstractFuture future, Object expect, Object update);

    public abstract boolean casValue(AbstractFuture future, Object expect, Object update);

    public abstract boolean casWaiters(AbstractFuture future, Object expect, Object update);

    public abstract Object getListeners(AbstractFuture future);

    public abstract Object getWaiters(AbstractFuture future);

    public abstract void setWaiterNext(Object waiter, Object next);

    public abstract void setWaiterThread(Object waiter, Thread thread);

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the declared
        // RuntimeException return only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
