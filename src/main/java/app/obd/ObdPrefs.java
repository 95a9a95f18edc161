/*
 * Reads and writes the "obd" shared-preferences file, returning a fixed default for each setting
 * not yet stored. Colour, mileage and speed settings are plain ints. The monitor list is stored as
 * one comma-separated string of param ids and is checked against ObdParams on every read.
 */
package app.obd;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONObject;

/** Persisted OBD monitor and dial settings. */
public final class ObdPrefs {
 public static final ObdPrefs INSTANCE = new ObdPrefs();

 public static boolean isBeepEnabled(ContextWrapper context) {
  return context.getSharedPreferences("obd", 0).getBoolean("beep", true);
 }

 public static String getDialStyle(Context context) {
  String string = context.getSharedPreferences("obd", 0).getString("dialStyle", null);
  // A missing or null value maps to "ring".
  return string == null ? "ring" : string;
 }

 /**
  * Reads the object under key and keeps each member whose optDouble is a number. Missing,
  * non-numeric or NaN members are skipped, and an absent key yields an empty map.
  */
 public static final HashMap parseDoubleMap(String key, JSONObject json) {
  HashMap map = new HashMap<>();
  JSONObject values = json.optJSONObject(key);
  if (values != null) {
   Iterator<String> keys = values.keys();
   Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
   while (keys.hasNext()) {
    String name = keys.next();
    double optDouble = values.optDouble(name);
    Number d = Double.isNaN(optDouble) ? null : Double.valueOf(optDouble);
    if (d != null) {
     double value = d.doubleValue();
     Intrinsics.checkNotNull(name);
     map.put(name, Double.valueOf(value));
    }
   }
  }
  return map;
 }

 public static String getLabel(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  String string = context.getSharedPreferences("obd", 0).getString("label", "");
  return string == null ? "" : string;
 }

 public static int getMaxSpeed(ContextWrapper context) {
  return context.getSharedPreferences("obd", 0).getInt("maxSpeed", 0);
 }

 public static int getMileageBadColour(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  return context.getSharedPreferences("obd", 0).getInt("colourBad", -44462);
 }

 public static int getMileageColour(CarLinkService service, int i) {
  int minMileage = getMinMileage(service);
  // If either value is zero or less, colouring is off and the result is 0. With the default
  // minimum of 15, a value of 12 gets the bad colour and 15 gets the ok colour.
  if (minMileage > 0 && i > 0) {
   return i < minMileage ? getMileageBadColour(service) : getMileageOkColour(service);
  }
  return 0;
 }

 public static int getMileageOkColour(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  return context.getSharedPreferences("obd", 0).getInt("colourOk", -16718432);
 }

 public static int getMinMileage(Context context) {
  return context.getSharedPreferences("obd", 0).getInt("minMileage", 15);
 }

 public static List<String> getMonitoredParams(ContextWrapper context) {
  String string = context.getSharedPreferences("obd", 0).getString("monitor", null);
  if (string == null) {
   // With nothing stored, the shared default list is returned as is. Otherwise, pieces that
   // StringsKt.isBlank accepts or that findById cannot resolve are dropped, so the result can be empty.
   return ObdParams.defaultMonitor;
  }
  Iterable parts = StringsKt.split(string, new char[]{','}, false, 0);
  ArrayList list = new ArrayList();
  for (Object obj : parts) {
   String str = (String) obj;
   if (!StringsKt.isBlank(str) && ObdParams.findById(str) != null) {
    list.add(obj);
   }
  }
  return list;
 }

 public static int getSpeedBadColour(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  return context.getSharedPreferences("obd", 0).getInt("speedBad", -44462);
 }

 public static int getSpeedOkColour(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  return context.getSharedPreferences("obd", 0).getInt("speedOk", -16718432);
 }

 public static boolean isSteady(ContextWrapper context) {
  return context.getSharedPreferences("obd", 0).getBoolean("steady", true);
 }

 public static String getTarget(Context context) {
  Intrinsics.checkNotNullParameter(context, "context");
  String string = context.getSharedPreferences("obd", 0).getString("target", "");
  if (string == null) {
   string = "";
  }
  return string;
 }

 /** ObdPoller's debug log sink (PhoneApp sets ObdPoller.debugLog to INSTANCE). */
 public void log(String text) {
  Log.d("ObdPoller", text);
 }

 public synchronized void addServiceKm(CarLinkService context, double d) {
  SharedPreferences prefs = context.getSharedPreferences("obd", 0);
  // Reads, adds and writes back under the instance lock, so concurrent calls on the same object do
  // not lose increments. The sum is narrowed to float and apply persists it asynchronously. For
  // example, a stored 1200.5 plus 3.25 stores 1203.75.
  prefs.edit().putFloat("serviceKm", (float) (context.getSharedPreferences("obd", 0).getFloat("serviceKm", 0.0f) + d)).apply();
 }
}
