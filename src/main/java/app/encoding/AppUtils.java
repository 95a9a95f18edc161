/*
 * Collects unrelated static helpers used across the app. The Parcel writers emit tagged fields:
 * beginFieldHeader writes a header with a placeholder length, the caller writes the payload, and
 * finishFieldHeader back-fills the length, so the two must always be called as a pair on the same
 * parcel with nothing else writing in between. Arithmetic helpers cover overflow-aware add and
 * multiply, division with a rounding mode, and binary GCD. The location flow finds missing
 * permissions, shows rationale dialogs, then registers DriveReceiver for recognition updates
 * through an ActivityRecognitionClient. The help dialog lists the tiles held in a Ref.ObjectRef
 * with move buttons, and populateHelpList rebuilds those rows.
 */
package app.encoding;


import com.google.android.gms.tasks.OnFailureListener;

import app.drive.DriveRecorderController;

import app.media.AsyncScheduler;

import app.ui.ActivityAction;
import app.ui.MapClickHandler;
import app.ui.DashClickListener;
import app.ui.MoveItemAction;
import app.ui.BackgroundTask;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.car.app.model.CarText;
import androidx.car.app.model.Row;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.TaskExecutors;

import com.obtevan.myandroidauto.R;
import com.obtevan.myandroidauto.trips.DriveReceiver;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Being abstract, the class is only instantiated through subclasses, which must implement the
 * compare-and-set and Waiter-linking operations at the bottom; every helper above them is static
 * and needs no instance.
 */
public abstract class AppUtils {
    public static Context appContext;
    public static Boolean cachedFlagOne;
    public static Boolean cachedFlagTwo;
    /**
     * Log tag used when setting up vehicle detection fails in startVehicleDetection.
     */
    static final String TAG = "DriveReceiver";

    /**
     * Returns the part after the last dot, such as a simple class name from a qualified one. When
     * the helper yields an empty suffix, the whole name is returned instead, so a non-empty input
     * never produces an empty result.
     */
    public static String substringAfterLastDot(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        String suffix = StringsKt.substringAfterLast(name, '.', name);
        return suffix.length() == 0 ? name : suffix;
    }

    /**
     * Writes the bundle as a tagged field with id i. A null bundle writes nothing at all, so null
     * is encoded by leaving the field out.
     */
    public static void writeBundleField(Parcel parcel, int i, Bundle bundle) {
        if (bundle != null) {
            int beginFieldHeader = beginFieldHeader(parcel, i);
            parcel.writeBundle(bundle);
            finishFieldHeader(parcel, beginFieldHeader);
        }
    }

    /**
     * Uses the same tagged layout as writeBundleField, with the parcelable writing itself using
     * the caller's flags. Null is likewise encoded by omission.
     */
    public static void writeParcelableField(Parcel parcel, int i, Parcelable parcelable, int flags) {
        if (parcelable != null) {
            int beginFieldHeader = beginFieldHeader(parcel, i);
            parcelable.writeToParcel(parcel, flags);
            finishFieldHeader(parcel, beginFieldHeader);
        }
    }

    /**
     * Tagged string field; nothing is written for null.
     */
    public static void writeStringField(Parcel parcel, int i, String str) {
        if (str != null) {
            int beginFieldHeader = beginFieldHeader(parcel, i);
            parcel.writeString(str);
            finishFieldHeader(parcel, beginFieldHeader);
        }
    }

    /**
     * Inside one tagged field, writes the element count and then, for each slot, either a 0 for
     * null or a size-prefixed element.
     */
    public static void writeParcelableArrayField(Parcel parcel, int i, Parcelable[] parcelableArr, int flags) {
        if (parcelableArr != null) {
            int beginFieldHeader = beginFieldHeader(parcel, i);
            int length = parcelableArr.length;
            parcel.writeInt(length);
            for (int index = 0; index < length; index++) {
                Parcelable parcelable = parcelableArr[index];
                if (parcelable == null) {
                    parcel.writeInt(0);
                } else {
                    // each element is prefixed by its size, back-filled after writing
                    int dataPosition = parcel.dataPosition();
                    parcel.writeInt(1);
                    int dataPosition2 = parcel.dataPosition();
                    parcelable.writeToParcel(parcel, flags);
                    int dataPosition3 = parcel.dataPosition();
                    // Rewinds to the placeholder and replaces the 1 with the element's byte count,
                    // then jumps back to the end so the next element follows it. For example, an
                    // element spanning positions 40 to 64 stores 24 there.
                    parcel.setDataPosition(dataPosition);
                    parcel.writeInt(dataPosition3 - dataPosition2);
                    parcel.setDataPosition(dataPosition3);
                }
            }
            finishFieldHeader(parcel, beginFieldHeader);
        }
    }

    /**
     * List counterpart of writeParcelableArrayField with the same per-element layout, except that
     * elements always write with flags 0. Every non-null element must be a Parcelable, or the cast
     * throws ClassCastException.
     */
    public static void writeParcelableListField(Parcel parcel, int i, List list) {
        if (list != null) {
            int beginFieldHeader = beginFieldHeader(parcel, i);
            int size = list.size();
            parcel.writeInt(size);
            for (int index = 0; index < size; index++) {
                Parcelable parcelable = (Parcelable) list.get(index);
                if (parcelable == null) {
                    parcel.writeInt(0);
                } else {
                    int dataPosition = parcel.dataPosition();
                    parcel.writeInt(1);
                    int dataPosition2 = parcel.dataPosition();
                    parcelable.writeToParcel(parcel, 0);
                    int dataPosition3 = parcel.dataPosition();
                    parcel.setDataPosition(dataPosition);
                    parcel.writeInt(dataPosition3 - dataPosition2);
                    parcel.setDataPosition(dataPosition3);
                }
            }
            finishFieldHeader(parcel, beginFieldHeader);
        }
    }

    // Writes a field header with a placeholder length; returns where the payload starts.
    public static int beginFieldHeader(Parcel parcel, int i) {
        // The low 16 bits hold the field id, the high 16 bits are all set, and the following int
        // reserves room for the length. Because the high bits are forced to 1, any id bits above
        // 16 are lost, so ids must fit in 16 bits.
        parcel.writeInt(i | 0xffff0000);
        parcel.writeInt(0);
        // The returned position is where the payload starts, and it must be passed to
        // finishFieldHeader once the payload has been written.
        return parcel.dataPosition();
    }

    // Back-fills the payload length of a header written by beginFieldHeader.
    public static void finishFieldHeader(Parcel parcel, int i) {
        // Example: a header written at 100 occupies 100 to 107 and returns 108. After a 12-byte
        // payload the position is 120, so 12 is written at 104 and the position is restored to 120
        // for the next field.
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(i - 4);
        parcel.writeInt(dataPosition - i);
        parcel.setDataPosition(dataPosition);
    }

    /**
     * Packs the field id into the low 16 bits and the value into the high 16 bits of a single int,
     * with no separate length. Value bits above 16 are shifted out, and id bits above 16 would mix
     * with the value.
     */
    public static void writeSmallIntField(Parcel parcel, int i, int value) {
        parcel.writeInt(i | (value << 16));
    }

    /**
     * Reads the presence int written by writeParcelableNullable. Zero yields null; any other value
     * lets the creator read the object that follows.
     */
    public static Object readParcelableField(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    /**
     * Writes 0 for null, or otherwise 1 followed by the object written with flags 0. No length is
     * stored, so the reader must consume exactly what was written.
     */
    public static void writeParcelableNullable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
        }
    }

    /**
     * Splits the missing location permissions into foreground ones and background location. If i
     * is 0 and any foreground permission is missing, it shows the location rationale, whose action
     * is built with the foreground list. Otherwise, unless i is 43, it shows the background
     * rationale only when background location is the sole permission missing. Vehicle detection is
     * started afterwards in every case, without waiting for either dialog.
     */
    public static void requestLocationPermissions(Activity activity, int i) {
        ArrayList missing = findMissingLocationPermissions(activity);
        ArrayList arrayList = new ArrayList();
        for (Object permission : missing) {
            if (!Intrinsics.areEqual((String) permission, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                arrayList.add(permission);
            }
        }
        // True only when something is missing and all of it is background location. Below SDK 29
        // the list never contains background location, so this stays false there.
        boolean onlyBackgroundMissing = arrayList.isEmpty() && missing.contains("android.permission.ACCESS_BACKGROUND_LOCATION");
        if (i == 0 && !arrayList.isEmpty()) {
            DriveRecorderController.showDialog(activity, R.string.location_rationale, R.string.location_rationale_msg, new BackgroundTask(activity, arrayList, 10));
        } else if (i != 43 && onlyBackgroundMissing) {
            DriveRecorderController.showDialog(activity, R.string.background_rationale, R.string.background_rationale_msg, new ActivityAction(6, activity));
        }
        startVehicleDetection(activity);
    }

    /**
     * Reports whether the text carries a span of the given class that covers at least one
     * character and starts inside the text; zero-length and out-of-range spans are ignored. A
     * non-empty CarText must yield a Spanned here, because its character sequence is cast without
     * a check.
     */
    public static boolean hasSpanOfType(CarText carText, Class cls) {
        if (!carText.isEmpty()) {
            Spanned spanned = (Spanned) carText.toCharSequence();
            for (Object obj : spanned.getSpans(0, spanned.length(), Object.class)) {
                int spanStart = spanned.getSpanStart(obj);
                int spanEnd = spanned.getSpanEnd(obj);
                if (cls.isInstance(obj) && spanStart >= 0 && spanStart != spanEnd && spanStart < spanned.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the title first, then each secondary text in order, and returns on the first match.
     * The title must be present, or requireNonNull throws NullPointerException.
     */
    public static boolean rowHasSpanOfType(Row row, Class cls) {
        CarText title = row.getTitle();
        Objects.requireNonNull(title);
        if (!hasSpanOfType(title, cls)) {
            List texts = row.getTexts();
            for (int i = 0; i < texts.size(); i++) {
                if (hasSpanOfType((CarText) texts.get(i), cls)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Adds and throws ArithmeticException on overflow. Overflow can only happen when both operands
     * share a sign and the sum's sign differs from it, which the XOR tests detect. For example,
     * Long.MAX_VALUE + 1 gives a negative sum from two positives and throws, while 5 + -7 passes
     * because the signs differ.
     */
    public static long checkedAdd2(long a, long b) {
        long noOverflow;
        long sum = a + b;
        if ((((a ^ b) < 0 ? 1 : 0) | ((a ^ sum) >= 0 ? 1 : 0)) != 0) {
            noOverflow = 1;
        } else {
            noOverflow = 0;
        }
        if (noOverflow != 0) {
            return sum;
        }
        throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
    }

    /**
     * Orders null before every non-null value. The same reference, including two nulls, compares
     * as 0 without calling compareTo.
     */
    public static int compareNullable(Comparable comparable, Comparable comparable2) {
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }
        return comparable.compareTo(comparable2);
    }

    /**
     * Java's division truncates toward zero, so the quotient is then moved by one in the direction
     * of the exact result's sign when the mode calls for it. A null mode throws
     * NullPointerException from getClass, and a zero divisor throws ArithmeticException from the
     * division.
     */
    public static long divideWithRounding(long dividend, long divisor, RoundingMode roundingMode) {
        roundingMode.getClass();
        long quotient = dividend / divisor;
        long remainder = dividend - (quotient * divisor);
        // An exact division never needs rounding, whatever the mode.
        if (remainder == 0) {
            return quotient;
        }
        // sign of the exact quotient: 1 or -1
        int sign = (int) ((dividend ^ divisor) >> 63) | 1;
        switch (roundingMode) {
            case UNNECESSARY:
                if (remainder == 0) {
                    return quotient;
                }
                // The remainder is non-zero by this point, so this mode always throws.
                throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
            case DOWN:
                return quotient;
            // Example: -7 / 2 truncates to -3 with sign -1, so FLOOR gives -4, while 7 / 2 stays
            // 3.
            case FLOOR:
                if (sign < 0) {
                    quotient += sign;
                    break;
                }
                return quotient;
            case UP:
                return quotient + sign;
            // Mirror of FLOOR: 7 / 2 becomes 4, while -7 / 2 stays -3.
            case CEILING:
                if (sign > 0) {
                    quotient += sign;
                    break;
                }
                return quotient;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                long abs = Math.abs(remainder);
                // Compares the remainder with its distance to the next multiple, so diff is zero
                // exactly at a half. Example: 5 / 2 has remainder 1, giving diff 1 - 1 = 0, a tie;
                // HALF_EVEN keeps the even quotient 2, HALF_UP gives 3 and HALF_DOWN keeps 2. For
                // 7 / 3, remainder 1 gives diff 1 - 2 = -1, so the result stays 2.
                long diff = abs - (Math.abs(divisor) - abs);
                boolean roundAway;
                if (diff == 0) {
                    roundAway = roundingMode == RoundingMode.HALF_UP
                            || (roundingMode == RoundingMode.HALF_EVEN && (1 & quotient) != 0);
                } else {
                    roundAway = diff > 0;
                }
                if (!roundAway) {
                    return quotient;
                }
                return quotient + sign;
            default:
                throw new AssertionError();
        }
        // FLOOR and CEILING reach this point after adjusting the quotient.
        return quotient;
    }

    /**
     * Encodes with Uri.encode and no extra allowed characters, so '/' is escaped too. For example,
     * a/b becomes a%2Fb and stays a single path segment.
     */
    public static String urlEncodePath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String encoded = Uri.encode(path);
        Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
        return encoded;
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the
     * first object's equals decides.
     */
    public static boolean equalsNullable(Object obj, Object obj2) {
        return obj == obj2 || (obj != null && obj.equals(obj2));
    }

    // Binary GCD.
    public static long gcd(long a, long b) {
        DriveRecorderController.log("a", a);
        DriveRecorderController.log("b", b);
        // A zero operand returns the other one, so gcd(0, 0) is 0.
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        // Strips the factors of two from both operands. The common power of two, the smaller of
        // the two counts, is restored at the end.
        int aTwos = Long.numberOfTrailingZeros(a);
        long oddA = a >> aTwos;
        int bTwos = Long.numberOfTrailingZeros(b);
        long oddB = b >> bTwos;
        while (true) {
            long delta = oddA - oddB;
            if (delta != 0) {
                // Branch-free step: signMask is -1 when oddA is less than oddB, so oddB becomes
                // the smaller value and oddA becomes the absolute difference with its factors of
                // two removed, keeping both odd. Example gcd(12, 18): the odd parts are 3 and 9
                // with shifts 2 and 1. Delta -6 makes oddB 3 and oddA 6 >> 1 = 3, then delta 0
                // returns 3 << 1 = 6.
                long signMask = delta >> 63;
                long absDelta = (delta ^ signMask) - signMask;
                oddB += delta & signMask;
                oddA = absDelta >> Long.numberOfTrailingZeros(absDelta);
            } else {
                return oddA << Math.min(aTwos, bTwos);
            }
        }
    }

    /**
     * Matches the NoSuchMethodError raised for a missing NotProvisionedException constructor, but
     * only when the SDK level is 34. Any other error or level returns false.
     */
    public static boolean isNotProvisionedError(Throwable th) {
        return Build.VERSION.SDK_INT == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/NotProvisionedException;.<init>(");
    }

    /**
     * Same check as isNotProvisionedError, but for the ResourceBusyException constructor.
     */
    public static boolean isResourceBusyError(Throwable th) {
        return Build.VERSION.SDK_INT == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/ResourceBusyException;.<init>(");
    }

    /**
     * Builds the list of location-related permissions not yet granted; any non-zero result from
     * checkPermission counts as missing. Below SDK 29 only fine location is checked, so activity
     * recognition and background location are never reported there. An empty list is what
     * startVehicleDetection requires for the transition path.
     */
    public static ArrayList findMissingLocationPermissions(Context ctx) {
        ArrayList missing = new ArrayList();
        if (DriveRecorderController.checkPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            missing.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (DriveRecorderController.checkPermission(ctx, "android.permission.ACTIVITY_RECOGNITION") != 0) {
                missing.add("android.permission.ACTIVITY_RECOGNITION");
            }
            if (DriveRecorderController.checkPermission(ctx, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                missing.add("android.permission.ACCESS_BACKGROUND_LOCATION");
            }
        }
        return missing;
    }

    public static PendingIntent createDriveReceiverIntent(Context ctx) {
        Intent intent = new Intent(ctx, DriveReceiver.class);
        // Request code 7 combined with an explicit-component intent identifies one broadcast
        // PendingIntent, so both registrations in startVehicleDetection target the same receiver.
        // An extra flag is added on SDK 31 and above.
        PendingIntent broadcast = PendingIntent.getBroadcast(ctx, 7, intent, (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0) | 134217728);
        Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
        return broadcast;
    }

    /**
     * Reads the reader to its end in 8192-char chunks and returns the text. The reader is not
     * closed here, and an IOException from read propagates to the caller.
     */
    public static final String readAllText(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }
        String text = writer.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    /**
     * Registers DriveReceiver for recognition updates through an ActivityRecognitionClient built
     * on the application context. If the trips preference recNoCar is set and no location
     * permission is missing, it requests in-vehicle enter and exit transition updates and attaches
     * a failure listener on the main thread. Otherwise it removes the transition updates for the
     * same PendingIntent. Any exception is logged as a warning and swallowed, so callers never see
     * a failure.
     */
    public static void startVehicleDetection(Context ctx) {
        Context applicationContext = ctx.getApplicationContext();
        ActivityRecognitionClient apiClient = ActivityRecognition.getClient(applicationContext);
        try {
            if (applicationContext.getSharedPreferences("trips", 0).getBoolean("recNoCar", false) && findMissingLocationPermissions(applicationContext).isEmpty()) {
                Iterable types = ArraysKt.asList(new Integer[]{0, 1});
                int sizeOf = CollectionsKt.collectionSizeOrDefault(types, 10);
                ArrayList arrayList = new ArrayList(sizeOf);
                for (Number number : (Iterable<Number>) types) {
                    int type = number.intValue();
                    // The builder validates each type, and build() rejects a transition type that
                    // was never set; activity type 0 is IN_VEHICLE.
                    arrayList.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(type).build());
                }
                ActivityTransitionRequest transitionRequest = new ActivityTransitionRequest(arrayList);
                PendingIntent driveReceiverIntent = createDriveReceiverIntent(applicationContext);
                OnFailureListener extractorProvider = e -> Log.w("DriveReceiver", "Vehicle detection refused", e);
                apiClient.requestActivityTransitionUpdates(transitionRequest, driveReceiverIntent)
                        .addOnFailureListener(TaskExecutors.MAIN_THREAD, extractorProvider);
                return;
            }
            PendingIntent driveReceiverIntent2 = createDriveReceiverIntent(applicationContext);
            apiClient.removeActivityTransitionUpdates(driveReceiverIntent2);
        } catch (Exception e) {
            Log.w(TAG, "Vehicle detection not available", e);
        }
    }

    // Multiplies, saturating to Long.MAX_VALUE / Long.MIN_VALUE on overflow.
    public static long checkedMultiply(long a, long b) {
        // Each pair of leading-zero counts measures an operand's redundant sign bits, and their
        // sum estimates the room left for the product. Above 65 the product always fits and is
        // returned directly; below 64 it never fits and falls through to saturation. Example: a =
        // b = 2^32 gives 31 + 0 + 31 + 0 = 62, so the result saturates to Long.MAX_VALUE.
        int leadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a) + Long.numberOfLeadingZeros(b) + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > 65) {
            return a * b;
        }
        // In the 64 to 65 band it multiplies and verifies the result by division. A negative a
        // times Long.MIN_VALUE is excluded, because -1 * Long.MIN_VALUE wraps to Long.MIN_VALUE
        // while product / a still equals b.
        if (((leadingZeros >= 64 ? 1 : 0) & ((b != Long.MIN_VALUE ? 1 : 0) | (a >= 0 ? 1 : 0))) != 0) {
            long product = a * b;
            if (a == 0 || product / a == b) {
                return product;
            }
        }
        // Saturates by sign: same-sign operands add 0 and give Long.MAX_VALUE, while opposite
        // signs add 1, which wraps to Long.MIN_VALUE.
        return ((a ^ b) >>> 63) + Long.MAX_VALUE;
    }

    /**
     * Shows a dialog listing the tiles in their current order, with move buttons. Sizes are
     * multiplied by display density, so 20 and 8 act as dp values. The extra listener is attached
     * to a button fetched from the dialog after show(), because dialog buttons exist only once
     * shown; setting it there rather than through the builder means its clicks don't dismiss the
     * dialog.
     */
    public static void showHelpDialog(Activity activity) {
        float f = activity.getResources().getDisplayMetrics().density;
        Ref.ObjectRef patternHolder = new Ref.ObjectRef();
        patternHolder.element = AsyncScheduler.loadTiles(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        int i = (int) (20 * f);
        linearLayout.setPadding(i, (int) (8 * f), i, 0);
        populateHelpList(f, patternHolder, activity, linearLayout);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.help_title).setMessage(R.string.help_drag_hint).setView(linearLayout).setPositiveButton(android.R.string.ok, null).setNeutralButton(R.string.tile_reset, null).show().getButton(-3).setOnClickListener(new MapClickHandler(f, patternHolder, activity, linearLayout));
    }

    /**
     * Builds a borderless icon button whose content description comes from descriptionRes. A
     * disabled button is drawn at 25% opacity instead of full, and the click listener is attached
     * either way.
     */
    public static final ImageButton createImageButton(Activity activity, int i, int descriptionRes, boolean enabled, Function0 action) {
        float f = 1.0f;
        ImageButton imageButton = new ImageButton(activity);
        imageButton.setImageResource(i);
        imageButton.setBackground(null);
        imageButton.setContentDescription(activity.getString(descriptionRes));
        imageButton.setEnabled(enabled);
        if (!enabled) {
            f = 0.25f;
        }
        imageButton.setAlpha(f);
        imageButton.setOnClickListener(new DashClickListener(0, action));
        return imageButton;
    }

    /**
     * Clears the container and rebuilds one row per tile in patternHolder.element: a numbered label
     * taking the remaining width, then up and down buttons 52 dp square. Up is disabled on the
     * first row and down on the last, so with three tiles row 1 can only move down and row 3 only
     * up. Each MoveItemAction captures its row's zero-based position, so those positions match the
     * tile order only as of this call.
     */
    public static final void populateHelpList(float f, Ref.ObjectRef patternHolder, Activity activity, LinearLayout linearLayout) {
        int i;
        int buttonSize;
        boolean canMoveDown;
        linearLayout.removeAllViews();
        Iterator it = ((List) patternHolder.element).iterator();
        int position = 0;
        while (it.hasNext()) {
            int number = position + 1;
            String str = (String) it.next();
            LinearLayout linearLayout2 = new LinearLayout(activity);
            linearLayout2.setGravity(16);
            TextView textView = new TextView(activity);
            // Maps tile keys to display names. Any unrecognized key is labelled as the compact
            // tile, and a null key would throw from the string switch.
            switch (str) {
                case "map":
                    i = R.string.tile_map;
                    break;
                case "obd":
                    i = R.string.tile_obd;
                    break;
                case "photos":
                    i = R.string.tile_photos;
                    break;
                case "audio":
                    i = R.string.tile_audio;
                    break;
                case "compass":
                    i = R.string.tile_compass;
                    break;
                default:
                    i = R.string.tile_compact;
                    break;
            }
            String string = activity.getString(i);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            // Position counts from 0, but the shown number counts from 1.
            textView.setText(number + ".  " + string);
            textView.setTextSize(18.0f);
            linearLayout2.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
            int size = (int) (52 * f);
            linearLayout2.addView(createImageButton(activity, android.R.drawable.arrow_up_float, R.string.move_up, position > 0, new MoveItemAction(patternHolder, activity, position, linearLayout, f, 0)), new LinearLayout.LayoutParams(size, size));
            List tiles = (List) patternHolder.element;
            if (position >= tiles.size() - 1) {
                buttonSize = size;
                canMoveDown = false;
            } else {
                buttonSize = size;
                canMoveDown = true;
            }
            linearLayout2.addView(createImageButton(activity, android.R.drawable.arrow_down_float, R.string.move_down, canMoveDown, new MoveItemAction(patternHolder, activity, position, linearLayout, f, 1)), new LinearLayout.LayoutParams(buttonSize, buttonSize));
            linearLayout.addView(linearLayout2);
            position = number;
        }
    }

    /**
     * Subclasses supply these operations on a resolvable future, its listener records and its
     * waiters; none of the static helpers in this class calls them. The records are private to
     * the future class, so all three are typed as Object here.
     */
    public abstract boolean compareAndSetTrip(Object graph, Object expected, Object replacement);

    public abstract boolean compareAndSetValue(Object graph, Object expected, Object replacement);

    public abstract boolean compareAndSetWaiter(Object graph, Object expected, Object replacement);

    public abstract void setNext(Object waiter, Object next);

    public abstract void setThread(Object waiter, Thread thread);
}
