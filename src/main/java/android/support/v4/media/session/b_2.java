/*
 * Gathers unrelated static helpers: readers for a length-prefixed Parcel layout, ASCII case
 * folding, clamping and checked integer math, calendar period starts, cue-timeline sample
 * emission, trig fills, future helpers, legacy unhandled-key dispatch, and matching a position to
 * a route. The Parcel readers cooperate: readObjectHeader returns the payload end, each field
 * header goes through readFieldSize, typed readers then consume or skip exactly that many bytes,
 * and checkReadEnd confirms the final position equals that end. emitChunks relies on emitChunk to
 * cover the span between consecutive event times, and matchPositionToRoute uses coerceInDouble to
 * clamp its segment projection.
 */
package android.support.v4.media.session;

import androidx.core.app.Person;
import androidx.core.view.ViewCompat;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import app.geo.LatLng;
import app.geo.Route;
import app.geo.RouteProgress;
import app.geo.RouteStep;
import app.ui.Bounds;

import android.app.Activity;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Future;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public abstract class b_2 {

    public static Method cachedMethod;
    public static boolean initialized;

    /**
     * Reads a four-byte int field; validateFieldSize throws ParcelReadException first if the
     * header's size is not 4, so a mismatched field is never consumed as an int.
     */
    public static int readInt(Parcel parcel, int i) {
        validateFieldSize(parcel, i, 4);
        return parcel.readInt();
    }

    /**
     * Same check for an eight-byte long.
     */
    public static long readLong(Parcel parcel, int i) {
        validateFieldSize(parcel, i, 8);
        return parcel.readLong();
    }

    /**
     * Booleans are stored as a four-byte int, and any non-zero value reads as true.
     */
    public static boolean readBoolean(Parcel parcel, int i) {
        validateFieldSize(parcel, i, 4);
        return parcel.readInt() != 0;
    }

    public static long readPcrTimestamp(ParsableByteArray reader, int position, int pid) {
        reader.setPosition(position);
        // Fewer than the four header bytes plus one means nothing usable; every failure path
        // returns the same sentinel -9223372036854775807L.
        if (reader.bytesLeft() < 5) {
            return -9223372036854775807L;
        }
        int packetHeader = reader.readInt();
        // The packet is rejected when bit 8388608 of the header is set or when the bits under mask
        // 2096896, shifted right by 8, differ from pid.
        if ((8388608 & packetHeader) != 0 || ((2096896 & packetHeader) >> 8) != pid) {
            return -9223372036854775807L;
        }

        // The conditions run left to right and each successful read advances the reader: header
        // bit 32 must be set, the next byte must be at least 7, at least 7 bytes must remain, and
        // the byte after that must have bit 16 set.
        if ((packetHeader & 32) != 0 && reader.readUnsignedByte() >= 7 && reader.bytesLeft() >= 7 && (reader.readUnsignedByte() & 16) == 16) {
            byte[] bytes = new byte[6];
            reader.readBytes(bytes, 0, 6);
            // 33-bit value built from the first five of the six bytes
            return (Long.valueOf(bytes[0] & 255L).longValue() << 25) | (Long.valueOf(bytes[1] & 255L).longValue() << 17) | (Long.valueOf(bytes[2] & 255L).longValue() << 9) | (Long.valueOf(bytes[3] & 255L).longValue() << 1) | ((Long.valueOf(bytes[4] & 255L).longValue() & 128) >> 7);
        }
        return -9223372036854775807L;
    }


    public static int readFieldSize(Parcel parcel, int header) {
        // the size sits in the upper 16 bits unless they are all set; then it follows as an int
        if ((header & -65536) != -65536) {
            // The char cast keeps the 16 bits unsigned, so header 0x00080003 gives size 8; header
            // 0xFFFF0003 instead takes the size from the next int, which advances the parcel
            // position.
            return (char) (header >> 16);
        } else {
            return parcel.readInt();
        }
    }

    public static void restartApp(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Relaunch MainActivity as a fresh task, then end the process

        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");

        // The launch is requested before finishAffinity and exit(0) end this task and the process,
        // so the method never returns normally.
        activity.startActivity(intent);
        activity.finishAffinity();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Out-of-range values saturate instead of wrapping; Math.round rounds half up, so 2.5 gives 3
     * and -2.5 gives -2.
     */
    public static int roundDoubleToInt(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        } else if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            if (value < Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
            return (int) Math.round(value);
        }
    }

    /**
     * Math.round(float) already saturates at the int limits, so only NaN needs rejecting.
     */
    public static int roundFloatToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        } else {
            return Math.round(value);
        }
    }

    /**
     * Skips a field's payload without decoding it; when the size is escaped, readFieldSize has
     * already consumed the extra int, so the skip starts after it.
     */
    public static void skipUnknownField(Parcel parcel, int header) {
        int fieldsize = readFieldSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + fieldsize);
    }

    /**
     * Keeps the current year and month in the default time zone and sets day 1 at midnight.
     */
    public static long getStartOfMonthMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfWeekMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Steps back by the days since the locale's first weekday; e.g. Sunday (1) with Monday (2)
        // first gives (1-2+7)%7 = 6 days back, and on the first weekday itself the step is 0. The
        // +7 keeps the remainder non-negative.
        calendar.add(Calendar.DAY_OF_YEAR, -((dayOfWeek - calendar.getFirstDayOfWeek() + 7) % 7));
        return calendar.getTimeInMillis();
    }

    /**
     * Flips bit 0x20 on every character in A–Z, so 'Q' becomes 'q'; other characters pass through.
     * Input with no such character is returned as the same instance, and otherwise a single copy
     * is made, converting from the first match onward because earlier characters need no change.
     */
    public static String toUpperCaseAscii(String text) {
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char charAt = text.charAt(i);
            if (charAt >= 'A' && charAt <= 'Z') {
                char[] charArray = text.toCharArray();

                while (i < length) {
                    char charAt2 = charArray[i];
                    if (charAt2 >= 'A' && charAt2 <= 'Z') {
                        charArray[i] = (char) (charAt2 ^ ' ');
                    }
                    i++;
                }

                return String.valueOf(charArray);
            }
        }

        return text;
    }

    /**
     * Mirror image of toUpperCaseAscii for a–z: flipping bit 0x20 turns 'q' into 'Q', and input
     * with no such character is returned as the same instance.
     */
    public static String toLowerCaseAscii(String text) {
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char charAt = text.charAt(i);
            if (charAt >= 'a' && charAt <= 'z') {
                char[] charArray = text.toCharArray();

                while (i < length) {
                    char charAt2 = charArray[i];
                    if (charAt2 >= 'a' && charAt2 <= 'z') {
                        charArray[i] = (char) (charAt2 ^ ' ');
                    }
                    i++;
                }

                return String.valueOf(charArray);
            }
        }

        return text;
    }

    public static boolean equalsIgnoreCaseAscii(String str1, String str2) {
        // Length is read before the identity check, so a null str1 throws NullPointerException
        // even when str2 is also null.
        int length = str1.length();
        if (str1 == str2) {
            return true;
        } else if (length != str2.length()) {
            return false;
        } else {
            int i = 0;

            while (true) {
                if (i >= length) {
                    return true;
                }

                char charAt = str1.charAt(i);
                char charAt2 = str2.charAt(i);
                if (charAt != charAt2) {
                    // OR with 0x20 folds both cases together; letterIndex is an unsigned char, so
                    // anything below 'a' wraps to a large value and fails the < 26 test. 'B' and
                    // 'b' both fold to 1 and match, while '[' and '{' fold to 26 and fail.
                    char letterIndex = (char) ((charAt | ' ') - 97);
                    if (letterIndex >= 26 || letterIndex != (char) ((charAt2 | ' ') - 97)) {
                        break;
                    }
                }

                ++i;
            }

            return false;
        }
    }

    /**
     * Emits cue samples starting at options.startTimeUs. It first emits the part of the chunk
     * containing the start time, then every later chunk, and, when outputAllCues is set, the
     * earlier chunks followed by the leading part of the split chunk. Example with event times 0,
     * 10, 20, 30, start 15 and getNextEventTimeIndex(15) returning 2: it emits cues@15 at 15 for
     * 5, then chunk 2 (20 to 30); with outputAllCues it then emits chunk 0 and cues@15 at 10 for
     * 5.
     */
    public static void emitChunks(Subtitle timeline, SubtitleParser.OutputOptions options,
                                  Consumer<CuesWithTiming> output) {
        long startTimeUs = options.startTimeUs;
        int firstIndex6 = 0;
        int firstIndex5 = 0;
        // The sentinel -9223372036854775807L means no start time, so emission begins at index 0.
        if (startTimeUs != -9223372036854775807L) {
            int nextIndex = timeline.getNextEventTimeIndex(startTimeUs);
            // A result of -1 means no later event, so the index moves past the last event and the
            // forward loop emits nothing.
            firstIndex5 = nextIndex == -1 ? timeline.getEventTimeCount() : nextIndex;

            // step back when the start time is itself an event time
            if (firstIndex5 > 0 && timeline.getEventTime(firstIndex5 - 1) == startTimeUs) {
                firstIndex5 -= 1;
            }
        }

        boolean firstSampleTruncated = false;
        // Splits the chunk containing the start time: the part from start to the next event is
        // emitted now, and only if cues are active at start and start lies strictly before that
        // event.
        if (startTimeUs != -9223372036854775807L && firstIndex5 < timeline.getEventTimeCount()) {
            List cues = timeline.getCues(startTimeUs);
            long timeVideoUs = timeline.getEventTime(firstIndex5);
            if (!cues.isEmpty()) {
                final long span = options.startTimeUs;
                if (span < timeVideoUs) {
                    long duration1 = timeVideoUs - span;
                    output.accept(new CuesWithTiming(cues, span, duration1));
                    firstSampleTruncated = true;
                }
            }
        }
        // Each later chunk runs from its event time to the next one.
        for (int index = firstIndex5; index < timeline.getEventTimeCount(); index++) {
            final int val = index;
            emitChunk(timeline, val, output);
        }
        if (!options.outputAllCues) {
            return;
        }
        // The split chunk begins one event earlier, so the earlier-chunk loop stops before it and
        // the final emit covers its part from that event up to the start time.
        if (firstSampleTruncated) {
            firstIndex5 -= 1;
        }
        for (; firstIndex6 < firstIndex5; firstIndex6++) {
            emitChunk(timeline, firstIndex6, output);
        }
        if (firstSampleTruncated) {
            long val2 = timeline.getEventTime(firstIndex5);
            List startCues = timeline.getCues(startTimeUs);
            output.accept(new CuesWithTiming(startCues, val2, startTimeUs - timeline.getEventTime(firstIndex5)));
        }
    }

    /**
     * Emits the cues active at event i for the span up to event i+1, dropping spans of zero or
     * less. Non-empty cues at the last event throw IllegalStateException because no following
     * event exists to end them.
     */
    public static void emitChunk(Subtitle timeline, int i, Consumer<CuesWithTiming> output) {
        long eventTime = timeline.getEventTime(i);
        List cues = timeline.getCues(eventTime);
        if (!cues.isEmpty()) {
            if (i == timeline.getEventTimeCount() - 1) {
                throw new IllegalStateException();
            }

            long duration = timeline.getEventTime(i + 1) - timeline.getEventTime(i);
            if (duration > 0) {
                output.accept(new CuesWithTiming(cues, eventTime, duration));
            }
        }
    }

    /**
     * An inverted range throws before any comparison; a NaN f fails both comparisons and comes
     * back unchanged.
     */
    public static float coerceInFloat(float f, float minimumValue, float maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue
                            + " is less than minimum " + minimumValue + '.');
        }
        if (f < minimumValue) {
            return minimumValue;
        }
        if (f > maximumValue) {
            return maximumValue;
        }
        return f;
    }

    /**
     * Fills seven fields of out with products of the sines and cosines of yaw and pitch, in
     * radians, and the two offsets; e.g. with yaw = pitch = 0 it writes minX 0, minY = direction,
     * maxX = elevated, maxY 1, scaleX and scaleY 0, rotation = elevated.
     */
    public static void computeRotationMatrix(double yaw, double pitch, double elevated, double direction, Bounds out) {
        Intrinsics.checkNotNullParameter(out, "out");
        double dist = direction;
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double sinYawCosPitch = sinYaw * cosPitch;
        double cosPitchCosYaw = cosPitch * cosYaw;
        out.minX = (float) sinYawCosPitch;
        out.minY = (float) ((sinPitch * elevated) + (cosPitchCosYaw * dist));
        out.maxX = (float) ((cosPitchCosYaw * elevated) + ((-sinPitch) * dist));
        out.maxY = (float) cosYaw;
        out.scaleX = (float) ((-sinYaw) * dist);
        out.scaleY = (float) ((-sinPitch) * sinYaw);
        out.rotation = (float) ((cosPitch * elevated) - ((sinPitch * cosYaw) * dist));
    }

    /**
     * Uses the same formulas as computeRotationMatrix for minX, minY and maxX only, with deltaX
     * and deltaY in place of elevated and direction; the other fields of mat keep their previous
     * values.
     */
    public static void computeAxisVectors(double yaw, double pitch, double deltaX, double deltaY, Bounds mat) {
        Intrinsics.checkNotNullParameter(mat, "out");
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double cosYaw = Math.cos(yaw);
        double sinYawCosPitch = Math.sin(yaw) * cosPitch;
        double cosPitchCosYaw = cosPitch * cosYaw;
        mat.minX = (float) sinYawCosPitch;
        mat.minY = (float) ((sinPitch * deltaX) + (cosPitchCosYaw * deltaY));
        mat.maxX = (float) ((cosPitchCosYaw * deltaX) + ((-sinPitch) * deltaY));
    }

    /**
     * Scales progress by 1/0.34, clamps it to [0,1] and applies p(2-p), so the curve finishes at
     * 0.34; e.g. 0.17 gives p 0.5 and a result of 0.75, and anything from 0.34 up gives 1.
     */
    public static float easeOutQuadratic(float progress) {
        if (progress <= 0f) {
            return 0f;
        }
        float sofar = progress / 0.34F;
        float progressdiv = coerceInFloat(sofar, 0f, 1f);
        return (2f - progressdiv) * progressdiv;
    }

    /**
     * The leading 1 or 0 flag lets a reader tell a null bundle apart from an empty one.
     */
    public static void writeBundle(Parcel parcel, Bundle bundle) {
        if (bundle != null) {
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * The sum is exact in long, so a cast that changes it means int overflow; e.g.
     * Integer.MAX_VALUE + 1 is 2147483648 as a long but -2147483648 as an int, which throws.
     */
    public static int checkedAdd3(int val1, int val2) {
        long longval3 = (long) val1 + (long) val2;
        int intval3 = (int) longval3;
        if (longval3 != (long) intval3) {
            throw new ArithmeticException("overflow: checkedAdd(" + val1 + ", " + val2 + ")");
        }
        return intval3;
    }

    /**
     * Pass the end returned by readObjectHeader after reading all fields; stopping short or
     * reading past it both throw.
     */
    public static void checkReadEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
    }

    /**
     * readFieldSize may consume an extra int; any size other than expectedSize throws with the
     * size in decimal and hex, and the payload is left for the caller to read.
     */
    public static void validateFieldSize(Parcel parcel, int header, int expectedSize) {
        int s = readFieldSize(parcel, header);
        if (s != expectedSize) {
            StringBuilder sb = new StringBuilder();
            sb.append("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(s);
            sb.append(" (0x");
            sb.append(Integer.toHexString(s));
            sb.append(")");
            throw new SafeParcelReader.ParseException(sb.toString(), parcel);
        }
    }

    /**
     * Returns the absolute end of the object's payload and requires the header's low 16 bits to be
     * 20293. The end must not precede start, which also rejects a negative escaped size or an
     * overflowing sum, and must fit within dataSize; e.g. size 40 at start 100 gives end 140.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int fieldSize = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        char type = (char) header;
        if (type != 20293) {
            throw new SafeParcelReader.ParseException("Expected object header. Got 0x".concat(Integer.toHexString(header)), parcel);
        }
        int end = fieldSize + start;
        if (end >= start && end <= parcel.dataSize()) {
            return end;
        }
        throw new SafeParcelReader.ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
    }

    /**
     * Builds a..b-1 with step 1; b at Integer.MIN_VALUE returns EMPTY because b-1 would wrap to
     * MAX_VALUE.
     */
    public static IntRange toExclusiveRange(int a, int b) {
        IntRange range;
        if (b <= Integer.MIN_VALUE) {
            range = IntRange.Companion.getEMPTY();
        } else {
            int i = b - 1;
            range = new IntRange(a, i);
        }
        return range;
    }

    /**
     * An IllegalArgumentException from randomInRange is rethrown as NoSuchElementException with
     * the same message.
     */
    public static int toIntRangeChecked(IntRange range) {
        Random defaultRandom = Random.Default;
        Intrinsics.checkNotNullParameter(range, "<this>");
        try {
            return RandomKt.nextInt(defaultRandom, range);
        } catch (IllegalArgumentException e5) {
            throw new NoSuchElementException(e5.getMessage());
        }
    }

    /**
     * Keeps first and last and takes the direction from range.step: a positive step keeps the
     * value, any other gives its negation, so a step of -1 with 3 becomes -3. A step of zero or
     * less throws.
     */
    public static IntProgression withStep(IntRange range, int step) {
        Intrinsics.checkNotNullParameter(range, "<this>");
        boolean error = true;
        if (step <= 0) {
            error = false;
        }
        if (error) {
            int signum = range.getStep() > 0 ? step : -step;
            return IntProgression.Companion.fromClosedRange(range.getFirst(), range.getLast(), signum);
        }
        throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
    }

    /**
     * The variable-length readers share one shape: read the size, note where the payload starts,
     * return null for size 0, decode, then jump to start plus size so the next header is read from
     * the right place even if the decoder used fewer bytes.
     */
    public static Bundle readBundleField(Parcel parcel, int header) {
        int length = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (length == 0) return null;

        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(start + length);
        return bundle;
    }

    /**
     * Same pattern as readBundleField, using createTypedArray.
     */
    public static Object[] readTypedArrayField(Parcel parcel, int i,
                                               Parcelable.Creator<?> creator) {
        int length = readFieldSize(parcel, i);
        int start = parcel.dataPosition();
        if (length == 0) return null;

        Object[] o = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + length);
        return o;
    }

    /**
     * Same pattern as readBundleField, building an ArrayList through the creator.
     */
    public static ArrayList readTypedListField(Parcel parcel, int header,
                                               Parcelable.Creator<?> creator) {
        int length = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (length == 0) return null;

        ArrayList arrayList = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + length);
        return arrayList;
    }

    /**
     * Same pattern as readBundleField; an explicit size of 0 yields null before readString is
     * called.
     */
    public static String readStringField(Parcel parcel, int header) {
        int length = readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (length == 0) return null;

        String string = parcel.readString();
        parcel.setDataPosition(start + length);
        return string;
    }

    /**
     * Same pattern as readBundleField, with the creator decoding the object.
     */
    public static Parcelable readParcelableField(Parcel parcel, int header, Parcelable.Creator<?> creator) {
        int length = b_2.readFieldSize(parcel, header);
        int start = parcel.dataPosition();
        if (length == 0) return null;

        Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(start + length);
        return parcelable;
    }

    public static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
        // Uses the presence flag written by writeBundle-style code and has no length prefix, so
        // nothing is skipped afterwards.
        return (parcel.readInt() != 0) ? creator.createFromParcel(parcel) : null;
    }

    /**
     * Returns false at once on API 28 and above. Below that, a per-view manager kept in a view tag
     * tracks which view captured each key code; it returns true whenever a captured entry exists
     * for the key, even if that view was collected or detached.
     */
    public static boolean dispatchUnhandledKeyEvent(View view,
                                                    KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }

        ViewCompat.UnhandledKeyEventManager tls = (ViewCompat.UnhandledKeyEventManager) view.getTag(R.id.tag_unhandled_key_event_manager);
        Reference reference = null;
        if (tls == null) {
            tls = new ViewCompat.UnhandledKeyEventManager();
            tls.capturedViews = null;
            tls.capturedKeys = null;
            tls.lastEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, tls);
        }
        Reference weakRef = tls.lastEvent;
        // The last event is held weakly so the same event reaching this method twice is handled
        // only once; the repeat returns false.
        if (weakRef == null || weakRef.get() != keyEvent) {
            tls.lastEvent = new WeakReference(keyEvent);

            if (tls.capturedKeys == null) {
                tls.capturedKeys = new SparseArray();
            }
            SparseArray mortalKeyMap = tls.capturedKeys;
            // On ACTION_UP the capture is removed as it is read, so a key release ends it;
            // otherwise it is only looked up.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                int index7 = mortalKeyMap.indexOfKey(keyEvent.getKeyCode());
                if (index7 >= 0) {
                    reference = (WeakReference) mortalKeyMap.valueAt(index7);
                    mortalKeyMap.removeAt(index7);
                }
            }
            if (reference == null) {
                reference = (WeakReference) mortalKeyMap.get(keyEvent.getKeyCode());
            }
            if (reference != null) {
                View view1 = (View) reference.get();
                if (view1 != null && view1.isAttachedToWindow()) {
                    ArrayList arrayCb = (ArrayList) view1.getTag(R.id.tag_unhandled_key_listeners);
                    if (arrayCb != null) {
                        int i = arrayCb.size() - 1;
                        if (i >= 0) {
                            // a registered listener always fails the cast
                            arrayCb.get(i).getClass();
                            throw new ClassCastException();
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static Object getUninterruptibly(Future future) {
        try {
            // Requires a finished future, otherwise IllegalStateException.
            if (!future.isDone()) {
                throw new IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future));
            }
            boolean interrupted = false;
            Object obj;
            while (true) {
                try {
                    obj = future.get();
                    break;
                } catch (InterruptedException unused) {
                    // An interrupt only causes get to be retried, and the flag is restored
                    // afterwards on both success and failure so the caller still sees it.
                    interrupted = true;
                } catch (Throwable th) {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    throw th;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return obj;
        } catch (Throwable th) {
            // Every throwable, including checked ones such as ExecutionException, leaves unchanged
            // and unwrapped.
            throw rethrow(th);
        }
    }

    /**
     * A null value returns the shared completed-with-null future, and any other value gets a new
     * completed future.
     */
    public static ListenableFuture immediateFuture(Object value) {
        return Futures.immediateFuture(value);
    }

    public static ListenableFuture createFutureWithCallback(ListenableFuture input, AsyncFunction callback) {
        // Runs the callback on the thread that completes input.
        return Futures.transformAsync(input, callback, MoreExecutors.directExecutor());
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape without a throws clause; it
     * never returns, and the RuntimeException return type only lets callers write throw
     * rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public static Bundle unparcelBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        // This class's loader lets the bundle resolve custom Parcelable classes.
        bundle.setClassLoader(b_2.class.getClassLoader());
        try {
            // touching the contents forces unparcelling, so bad data surfaces here
            bundle.isEmpty();
            return bundle;

        } catch (BadParcelableException e) {
            // A bundle that cannot be read is turned into null rather than returned partly read.
            Log.e("MediaSessionCompat", "Could not unparcel the data.");
            return null;
        }
    }

    /**
     * Integer clamp; e.g. coerceInInt(12, 0, 10) gives 10, and an inverted range throws.
     */
    public static int coerceInInt(int i, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue
                            + " is less than minimum " + minimumValue + '.');
        }
        if (i < minimumValue) {
            return minimumValue;
        }
        if (i > maximumValue) {
            return maximumValue;
        }
        return i;
    }

    /**
     * Long clamp with the same rules as coerceInInt.
     */
    public static long coerceInLong(long i, long minimumValue, long maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue
                            + " is less than minimum " + minimumValue + '.');
        }
        if (i < minimumValue) {
            return minimumValue;
        }
        if (i > maximumValue) {
            return maximumValue;
        }
        return i;
    }

    /**
     * Two nulls are equal and a single null is not. When both keys are null, name (through
     * Objects.toString, so a null name equals the text "null"), uri, bot and important must all
     * match; otherwise only the keys are compared, so a keyed and an unkeyed requester differ.
     */
    public static boolean isSameMetadata(Person first, Person second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            String njid1 = first.getKey();
            String njid2 = second.getKey();
            if (njid1 == null && njid2 == null) {
                return Objects.equals(Objects.toString(first.getName()), Objects.toString(second.getName())) && Objects.equals(first.getUri(), second.getUri()) && Boolean.valueOf(first.isBot()).equals(second.isBot()) && Boolean.valueOf(first.isImportant()).equals(second.isImportant());
            }
            return Objects.equals(njid1, njid2);
        }
        return false;
    }

    /**
     * Hashes the key when present, otherwise name, uri, bot and important; null hashes to 0.
     */
    public static int hashMetadata(Person requester) {
        if (requester == null) {
            return 0;
        }
        String njid = requester.getKey();
        if (njid != null) {
            return njid.hashCode();
        }
        return Objects.hash(requester.getName(), requester.getUri(), requester.isBot(), requester.isImportant());
    }

    /**
     * Double clamp; matchPositionToRoute uses it to keep its segment projection in [0,1].
     */
    public static double coerceInDouble(double d, double minimumValue, double maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximumValue
                            + " is less than minimum " + minimumValue + '.');
        }
        if (d < minimumValue) {
            return minimumValue;
        }
        if (d > maximumValue) {
            return maximumValue;
        }
        return d;
    }

    public static float wrapAngleDifference(float a, float b) {
        float difference = a - b;
        // The first % may leave a value down to just above -360, and +540 makes it positive before
        // the second %, giving [-180, 180); e.g. a=10, b=350: -340, then 200, then 200, then 20.
        return (((difference % 360.0F) + 540.0F) % 360.0F) - 180.0F;
    }

    public static List singletonListOf(Object item) {
        // The returned list cannot be modified.
        List<Object> list = Collections.singletonList(item);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /**
     * Picks the route segment nearest to position, then derives travelled and remaining distance,
     * remaining time, the step to report and an arrival flag. With fewer than two points the
     * search loop does not run and nearestIndex stays 0.
     */
    public static RouteProgress matchPositionToRoute(Route route, LatLng position) {
        Intrinsics.checkNotNullParameter(route, "route");
        Intrinsics.checkNotNullParameter(position, "position");
        ArrayList points = route.points;
        double nearestDistance = Double.MAX_VALUE;
        int nearestIndex = 0;
        int lastSegment = points.size() - 1;
        // find the segment closest to the position on a local flat projection
        for (int index = 0; index < lastSegment; index++) {
            LatLng start = (LatLng) points.get(index);
            LatLng end = (LatLng) points.get(index + 1);
            Intrinsics.checkNotNullParameter(start, "a");
            Intrinsics.checkNotNullParameter(end, "b");
            double lat = position.lat;
            // Longitude is scaled by the cosine of the position's latitude, so east-west and
            // north-south radians compare on a local flat projection.
            double cos = Math.cos(Math.toRadians(lat));
            double posX = Math.toRadians(position.lon) * cos;
            double posY = Math.toRadians(lat);
            double startX = Math.toRadians(start.lon) * cos;
            double startY = Math.toRadians(start.lat);
            double endX = Math.toRadians(end.lon) * cos;
            double endY = Math.toRadians(end.lat);
            double dx = endX - startX;
            double dy = endY - startY;
            double lengthSquared = (dy * dy) + (dx * dx);
            // t is the position's projection onto the segment as a fraction of its length, clamped
            // so the nearest point stays on the segment; a zero-length segment uses its start.
            double t = coerceInDouble(lengthSquared == 0.0d ? 0.0d : (((posY - startY) * dy) + ((posX - startX) * dx)) / lengthSquared, 0.0d, 1.0d);
            // Multiplying radians by the mean Earth radius in metres gives the distance.
            double distance = Math.hypot(posX - (dx * t + startX), posY - (dy * t + startY)) * 6371000.0d;
            if (distance < nearestDistance) {
                nearestIndex = index;
                nearestDistance = distance;
            }
        }
        double[] cumulative = route.cumulativeM;
        double segmentEnd = cumulative[nearestIndex + 1];
        double segmentStart = cumulative[nearestIndex];
        double segmentLength = segmentEnd - segmentStart;
        // Straight-line distance from the segment's first point, capped at the difference of
        // consecutive cumulativeM entries so travelled never passes that segment's end.
        double alongSegment = app.drive.DriveRecorderController.distanceMeters((LatLng) points.get(nearestIndex), position);
        if (alongSegment > segmentLength) {
            alongSegment = segmentLength;
        }
        double travelled = segmentStart + alongSegment;
        // total is the last entry of the same cumulativeM array, and remaining is
        // floored at 0.
        double total = ArraysKt.last(cumulative);
        double remaining = total - travelled;
        if (remaining < 0.0d) {
            remaining = 0.0d;
        }
        double remainingTime = 0.0d;
        if (total > 0.0d) {
            // Scales durationS by the remaining share, e.g. 600 with 2500 of 10000 left gives 150;
            // a total of 0 leaves the time at 0 instead of dividing by zero.
            remainingTime = (route.durationS * remaining) / total;
        }
        ArrayList steps = route.steps;
        int stepIndex;
        // Walks steps backwards to the last one whose pointIndex is at or before nearestIndex;
        // after previous(), nextIndex is that step's index.
        ListIterator listIterator = steps.listIterator(steps.size());
        while (true) {
            if (!listIterator.hasPrevious()) {
                stepIndex = -1;
                break;
            } else if (((RouteStep) listIterator.previous()).pointIndex <= nearestIndex) {
                stepIndex = listIterator.nextIndex();
                break;
            }
        }
        // Reports the step after the found one, or index 1 when none was found, and falls back to
        // the last step past the end; e.g. pointIndex 0, 5, 12 with nearestIndex 7 gives the step
        // at 12.
        RouteStep step = (RouteStep) CollectionsKt.getOrNull(steps, (stepIndex >= 0 ? stepIndex : 0) + 1);
        if (step == null) {
            step = (RouteStep) CollectionsKt.last(steps);
        }
        // Measured from travelled to the reported step's point, and floored at 0 once past it.
        double toStep = cumulative[step.pointIndex] - travelled;
        if (toStep < 0.0d) {
            toStep = 0.0d;
        }
        // Arrival requires under 30 remaining and under 60 from the last route point.
        return new RouteProgress(step, toStep, remaining, remainingTime, nearestDistance, remaining < 30.0d && app.drive.DriveRecorderController.distanceMeters(position, (LatLng) CollectionsKt.last(points)) < 60.0d, nearestIndex);
    }


}
