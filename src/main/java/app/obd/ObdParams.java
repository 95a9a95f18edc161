/*
 * Builds the catalogue of every known parameter once, at class load, and offers lookup by id plus
 * the big-endian word helper that the decoders use. PID-backed params come from makeParam, which
 * derives the numeric PID from the hex id. Derived params such as mileage and fuel use carry no
 * PID and instead list in needs the hex ids they are computed from. The field initializers above
 * the static block run first, so rpmParam, speedParam, coolantParam, fuelLevelParam and
 * batteryParam are already set when the block builds allParams and defaultMonitor.
 */
package app.obd;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

public final class ObdParams {
 public static final ObdParam rpmParam = makeParam("0C", "RPM", "rpm", 0, PidDecoder.rpm);
 public static final ObdParam speedParam = makeParam("0D", "Speed", "km/h", 0, PidDecoder.speed);
 public static final ObdParam coolantParam = makeParam("05", "Coolant", "°C", 0, PidDecoder.coolantTemp);
 public static final ObdParam fuelLevelParam = makeParam("2F", "Fuel level", "%", 0, PidDecoder.fuelLevel);
 /**
  * Mask 112 leaves this param with no PID, the ignored decoder and empty needs. Its id is not hex,
  * so it cannot go through makeParam, whose parseInt would reject it.
  */
 public static final ObdParam batteryParam = new ObdParam("ATRV", "Battery", "V", 1, null, null, null, 112);
 public static final List defaultMonitor;
 public static final Set mileageIds;
 public static final ObdParam mileageParam;
 public static final ObdParam mileage5sParam;
 public static final ObdParam speedAnalogParam;
 public static final ObdParam rpmAnalogParam;
 public static final ObdParam fuelUseParam;
 public static final ObdParam avgMileageParam;
 public static final List allParams;
 public static final List colours;

 /**
  * Linear scan that returns the first param whose id equals the argument exactly, case included,
  * or null when none does. getMonitoredParams relies on that null to drop unknown stored ids.
  */
 public static ObdParam findById(String id) {
  Object obj;
  Intrinsics.checkNotNullParameter(id, "id");
  Iterator it = allParams.iterator();
  while (true) {
   if (!it.hasNext()) {
    obj = null;
    break;
   }
   obj = it.next();
   if (((ObdParam) obj).id.equals(id)) {
    break;
   }
  }
  return (ObdParam) obj;
 }

 public static ObdParam makeParam(String id, String name, String unit, int decimals, Function1 decode) {
  // radix check before parsing the hex PID
  CharsKt.checkRadix(16);
  // The id is parsed as hex, so "0C" gives pid 12; mask 64 leaves needs empty.
  return new ObdParam(id, name, unit, decimals, Integer.parseInt(id, 16), decode, null, 64);
 }

 /**
  * Combines the first two bytes high byte first, so 0x0C, 0x80 gives 3200.0. Returns null for
  * fewer than two elements and ignores any further ones.
  */
 public static final Double toWord(List d) {
  if (d.size() >= 2) {
   return Double.valueOf((((Number) d.get(0)).intValue() * 256) + ((Number) d.get(1)).intValue());
  }
  return null;
 }

 static {
  ObdParam throttleParam = makeParam("11", "Throttle", "%", 0, PidDecoder.throttle);
  ObdParam engineLoadParam = makeParam("04", "Engine load", "%", 0, PidDecoder.engineLoad);
  ObdParam intakeAirParam = makeParam("0F", "Intake air", "°C", 0, PidDecoder.intakeAirTemp);
  ObdParam intakePressureParam = makeParam("0B", "Intake pressure", "kPa", 0, PidDecoder.intakePressure);
  ObdParam airFlowParam = makeParam("10", "Air flow", "g/s", 1, PidDecoder.airFlow);
  ObdParam timingAdvanceParam = makeParam("0E", "Timing advance", "°", 1, PidDecoder.timingAdvance);
  ObdParam shortFuelTrimParam = makeParam("06", "Short fuel trim", "%", 1, PidDecoder.shortFuelTrim);
  ObdParam longFuelTrimParam = makeParam("07", "Long fuel trim", "%", 1, PidDecoder.longFuelTrim);
  ObdParam runTimeParam = makeParam("1F", "Run time", "s", 0, PidDecoder.runTime);
  ObdParam distanceWithLightParam = makeParam("21", "Distance with warning light", "km", 0, PidDecoder.distanceWithLight);
  ObdParam ecuVoltageParam = makeParam("42", "ECU voltage", "V", 1, PidDecoder.ecuVoltage);
  ObdParam ambientAirParam = makeParam("46", "Ambient air", "°C", 0, PidDecoder.ambientTemp);
  ObdParam distanceSinceResetParam = makeParam("31", "Distance since reset", "km", 0, PidDecoder.distanceSinceReset);
  ObdParam barometerParam = makeParam("33", "Barometer", "kPa", 0, PidDecoder.barometer);
  ObdParam oilTempParam = makeParam("5C", "Oil temp", "°C", 0, PidDecoder.oilTemp);
  ObdParam fuelRateParam = makeParam("5E", "Fuel rate", "L/h", 1, PidDecoder.fuelRate);
  // One list shared by the mileage, mileage5s, fuelUse and avgMileage params.
  List mileageNeeds = CollectionsKt.listOf(new String[]{"0D", "5E", "10", "0B", "0C", "0F"});
  ObdParam mileage = new ObdParam("KMPL", "Mileage", "km/L", 0, null, null, mileageNeeds, 48);
  mileageParam = mileage;
  ObdParam mileage5s = new ObdParam("KMPL5", "Mileage (5 s)", "km/L", 0, null, null, mileageNeeds, 48);
  mileage5sParam = mileage5s;
  ObdParam speedAnalog = new ObdParam("SPDA", "Speed Analog", "km/h", 0, null, null, android.support.v4.media.session.b_2.singletonListOf("0D"), 48);
  speedAnalogParam = speedAnalog;
  ObdParam rpmAnalog = new ObdParam("RPMA", "RPM Analog", "rpm", 0, null, null, android.support.v4.media.session.b_2.singletonListOf("0C"), 48);
  rpmAnalogParam = rpmAnalog;
  ObdParam fuelUse = new ObdParam("L100", "Fuel use", "L/100km", 1, null, null, mileageNeeds, 48);
  fuelUseParam = fuelUse;
  ObdParam avgMileage = new ObdParam("AVGKMPL", "Avg mileage", "km/L", 0, null, null, mileageNeeds, 48);
  avgMileageParam = avgMileage;
  ObdParam odometerParam = makeParam("A6", "Odometer", "km", 0, PidDecoder.odometer);
  // Lists every param that findById can return. A param built above but left out of this list is
  // invisible to lookups and to stored monitor settings.
  allParams = CollectionsKt.listOf(new ObdParam[]{rpmParam, rpmAnalog, speedParam, speedAnalog, coolantParam, batteryParam, mileage, mileage5s, fuelUse, avgMileage, throttleParam, engineLoadParam, intakeAirParam, oilTempParam, intakePressureParam, airFlowParam, fuelLevelParam, fuelRateParam, odometerParam, distanceSinceResetParam, distanceWithLightParam, ecuVoltageParam, timingAdvanceParam, shortFuelTrimParam, longFuelTrimParam, ambientAirParam, barometerParam, runTimeParam});
  // Mixes ids read from params with the literals "KMPL" and "ATRV", which must keep matching
  // mileageParam and batteryParam.
  defaultMonitor = CollectionsKt.listOf(new String[]{speedParam.id, rpmParam.id, coolantParam.id, "KMPL", engineLoadParam.id, "ATRV"});
  // The three km/L ids; fuelUse, in L/100km, is not among them.
  mileageIds = SetsKt.setOf(new String[]{"KMPL", "KMPL5", "AVGKMPL"});
  colours = CollectionsKt.listOf(new Pair[]{new Pair("Green", -16718432), new Pair("Red", -44462), new Pair("White", -1), new Pair("Yellow", -5317), new Pair("Orange", -26624), new Pair("Cyan", -16718337), new Pair("Blue", -12285185), new Pair("Pink", -49023)});
 }
}
