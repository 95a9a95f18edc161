/*
 * Turns one response payload into a number by running the formula that the instance's index
 * selects. Each public constant is a shared instance, and its index picks one branch of invoke.
 * Most branches take a List of byte values, read either the first element or a two-byte word from
 * ObdParams.toWord, and scale the result to a Double. The hexByte branch instead takes a single
 * Number and returns text. ObdParams binds these constants to its parameters, so a constant's
 * index must stay in step with its branch here.
 */
package app.obd;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Decoders for response bytes; each returns null when it cannot produce a value. */
public final class PidDecoder extends Lambda implements Function1 {
 public static final PidDecoder ambientTemp = new PidDecoder(2);
 public static final PidDecoder barometer = new PidDecoder(3);
 public static final PidDecoder coolantTemp = new PidDecoder(4);
 public static final PidDecoder distanceWithLight = new PidDecoder(5);
 public static final PidDecoder distanceSinceReset = new PidDecoder(6);
 public static final PidDecoder ecuVoltage = new PidDecoder(7);
 public static final PidDecoder fuelLevel = new PidDecoder(8);
 public static final PidDecoder fuelRate = new PidDecoder(9);
 public static final PidDecoder intakeAirTemp = new PidDecoder(10);
 public static final PidDecoder engineLoad = new PidDecoder(11);
 public static final PidDecoder longFuelTrim = new PidDecoder(12);
 public static final PidDecoder hexByte = new PidDecoder(0);
 public static final PidDecoder airFlow = new PidDecoder(13);
 public static final PidDecoder intakePressure = new PidDecoder(14);
 public static final PidDecoder odometer = new PidDecoder(15);
 public static final PidDecoder oilTemp = new PidDecoder(16);
 public static final PidDecoder ignored = new PidDecoder(1);
 public static final PidDecoder rpm = new PidDecoder(17);
 public static final PidDecoder runTime = new PidDecoder(18);
 public static final PidDecoder speed = new PidDecoder(19);
 public static final PidDecoder shortFuelTrim = new PidDecoder(20);
 public static final PidDecoder throttle = new PidDecoder(21);
 public static final PidDecoder timingAdvance = new PidDecoder(22);
 /**
  * Selects the branch in invoke. 0 and 1 are hexByte and ignored, 2 to 21 follow the constants
  * above, and 22 or any other value falls to the default branch.
  */
 public final int index;

 public PidDecoder(int i) {
  super(1);
  this.index = i;
 }

 @Override
 public final Object invoke(Object obj) {
  switch (index) {
   case 0:
    // Formats an integer as at least two uppercase hex digits, so 10 becomes "0A"; larger values
    // keep all their digits.
    return String.format("%02X", Arrays.copyOf(new Object[]{((Number) obj).intValue()}, 1));
   case 1:
    // Checks the argument and always returns null. ObdParam uses this as its default decoder, so
    // parameters without a PID decode to nothing.
    Intrinsics.checkNotNullParameter((List) obj, "it");
    return null;
   case 2:
    List abcd = (List) obj;
    Intrinsics.checkNotNullParameter(abcd, "d");
    Number number = (Integer) CollectionsKt.getOrNull(abcd, 0);
    // First byte minus 40, so 90 gives 50.0. The coolantTemp, intakeAirTemp and oilTemp branches
    // use the same offset.
    return number != null ? Double.valueOf(number.intValue() - 40.0) : null;
   case 3:
    List abcd3 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd3, "d");
    Integer number3 = (Integer) CollectionsKt.getOrNull(abcd3, 0);
    // Passes the first byte through unchanged as a Double, as the intakePressure and speed
    // branches also do.
    return number3 != null ? Double.valueOf(number3.intValue()) : null;
   case 4:
    List abcd4 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd4, "d");
    Number number4 = (Integer) CollectionsKt.getOrNull(abcd4, 0);
    return number4 != null ? Double.valueOf(number4.intValue() - 40.0) : null;
   case 5:
    List abcd5 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd5, "d");
    // Returns the raw two-byte word, or null when fewer than two bytes arrived. The
    // distanceSinceReset and runTime branches do the same.
    return ObdParams.toWord(abcd5);
   case 6:
    List abcd6 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd6, "d");
    return ObdParams.toWord(abcd6);
   case 7:
    List abcd7 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd7, "d");
    Number number7 = ObdParams.toWord(abcd7);
    // Word divided by 1000, so 12500 gives 12.5.
    return number7 != null ? Double.valueOf(number7.doubleValue() / 1000) : null;
   case 8:
    List abcd8 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd8, "d");
    Number number8 = (Integer) CollectionsKt.getOrNull(abcd8, 0);
    // Maps the byte range 0 to 255 onto 0 to 100, so 255 gives 100.0 and 128 gives about 50.2. The
    // engineLoad and throttle branches use the same scale.
    return number8 != null ? Double.valueOf(number8.intValue() * 100.0 / 255) : null;
   case 9:
    List abcd9 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd9, "d");
    Number number9 = ObdParams.toWord(abcd9);
    // Word divided by 20, so bytes 0x01, 0xF4 give 500 and then 25.0.
    return number9 != null ? Double.valueOf(number9.doubleValue() / 20) : null;
   case 10:
    List abcd10 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd10, "d");
    Number number10 = (Integer) CollectionsKt.getOrNull(abcd10, 0);
    return number10 != null ? Double.valueOf(number10.intValue() - 40.0) : null;
   case 11:
    List abcd11 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd11, "d");
    Number number11 = (Integer) CollectionsKt.getOrNull(abcd11, 0);
    return number11 != null ? Double.valueOf(number11.intValue() * 100.0 / 255) : null;
   case 12:
    List abcd12 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd12, "d");
    Number number12 = (Integer) CollectionsKt.getOrNull(abcd12, 0);
    // Centres the byte on 128 and scales to plus or minus 100: 128 gives 0.0, 0 gives -100.0 and
    // 255 gives 99.21875. The shortFuelTrim branch matches.
    return number12 != null ? Double.valueOf((number12.intValue() - 128) * 100.0 / 128) : null;
   case 13:
    List abcd13 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd13, "d");
    Number number13 = ObdParams.toWord(abcd13);
    // Word divided by 100, so 1234 gives 12.34.
    return number13 != null ? Double.valueOf(number13.doubleValue() / 100) : null;
   case 14:
    List abcd14 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd14, "d");
    Integer number14 = (Integer) CollectionsKt.getOrNull(abcd14, 0);
    return number14 != null ? Double.valueOf(number14.intValue()) : null;
   case 15:
    List abcd15 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd15, "d");
    Double number15 = null;
    // Needs at least four bytes and otherwise returns null; bytes beyond the fourth are ignored.
    if (abcd15.size() >= 4) {
     // Joins the bytes big-endian, with the top byte widened to long first. For example 0, 1, 0, 0
     // gives 65536, and then 6553.6 after the division by 10.
     long value = ((long) ((Number) abcd15.get(0)).intValue() << 24) +
      (((Number) abcd15.get(1)).intValue() << 16) +
      (((Number) abcd15.get(2)).intValue() << 8) +
      ((Number) abcd15.get(3)).longValue();
     number15 = value / 10.0;
    }
    return number15;
   case 16:
    List abcd16 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd16, "d");
    Number number16 = (Integer) CollectionsKt.getOrNull(abcd16, 0);
    return number16 != null ? Double.valueOf(number16.intValue() - 40.0) : null;
   case 17:
    List abcd17 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd17, "d");
    Number number17 = ObdParams.toWord(abcd17);
    // Word divided by 4, so 0x1A, 0xF8 gives 6904 and then 1726.0.
    return number17 != null ? Double.valueOf(number17.doubleValue() / 4) : null;
   case 18:
    List abcd18 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd18, "d");
    return ObdParams.toWord(abcd18);
   case 19:
    List abcd19 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd19, "d");
    Integer number19 = (Integer) CollectionsKt.getOrNull(abcd19, 0);
    return number19 != null ? Double.valueOf(number19.intValue()) : null;
   case 20:
    List abcd20 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd20, "d");
    Number number20 = (Integer) CollectionsKt.getOrNull(abcd20, 0);
    return number20 != null ? Double.valueOf((number20.intValue() - 128) * 100.0 / 128) : null;
   case 21:
    List abcd21 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd21, "d");
    Number number21 = (Integer) CollectionsKt.getOrNull(abcd21, 0);
    return number21 != null ? Double.valueOf(number21.intValue() * 100.0 / 255) : null;
   default:
    List abcd22 = (List) obj;
    Intrinsics.checkNotNullParameter(abcd22, "d");
    Number number22 = (Integer) CollectionsKt.getOrNull(abcd22, 0);
    // Halves the byte and subtracts 64, so 140 gives 6.0 and 0 gives -64.0.
    return number22 != null ? Double.valueOf(number22.intValue() / 2.0 - 64) : null;
  }
 }
}
