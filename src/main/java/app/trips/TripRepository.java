/*
 * Turns a stream of location updates into trips, keeps them in a JSON array file with a static
 * in-memory cache, and exchanges them with a server. onLocation opens or extends currentTrip, and
 * checkTripEnd hands it to finishTrip after two minutes without an accurate location; finishTrip
 * appends the trip to the cached list and saves it. mergeTrips and importCsv edit that same
 * cached list, and every change ends in saveTrips followed by startBackgroundTask. loadTrips and
 * saveTrips guard the cache with the static cacheLock, and the public editing methods lock the
 * instance. syncWithServer holds syncLock and takes the instance lock only while it copies or
 * merges trips, so the network call runs without it.
 */
package app.trips;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.automotive.TripComparator;
import app.geo.LatLng;
import app.signal.MiscUtils;
import com.obtevan.myandroidauto.account.Account;
import app.drive.DriveRecorderController;
import app.runnables.DispatchRunnable;
import com.obtevan.myandroidauto.video.YouTubeLinks;
import com.obtevan.myandroidauto.Io;
import app.ui.NetworkClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All instances share cachedTrips and the same lock objects, so a trip saved through one instance
 * is seen by every other instance without a second file read.
 */
public final class TripRepository {
  /**
   * JSON array of trip objects under the app's files directory, written only by saveTrips and read
   * once by loadTrips.
   */
  public final File tripsFile;
  /**
   * Holds the sync state under the keys "sentUpTo", "since" and "syncedFor", plus the "removed"
   * map of deleted trip ids.
   */
  public final SharedPreferences prefs;
  // in-memory copy of the trips file, shared by all instances
  public static List cachedTrips;
  /**
   * Static so that every instance serializes reads and replacements of cachedTrips and writes of
   * the file through one lock.
   */
  public static final Object cacheLock = new Object();
  // only one sync with the server runs at a time
  public static final Object syncLock = new Object();

  /**
   * Null between trips; a non-null value means the next location extends this trip instead of
   * starting one.
   */
  public Trip currentTrip;
  /**
   * Last location kept in the path, used as the reference for distance and for the skip rule.
   */
  public LatLng lastLocation;
  /**
   * Wall-clock time of the last kept location, used only for the 10-second skip window.
   */
  public long lastFixTime;
  public long lastFixElapsed; // elapsedRealtime of the last accurate fix, even one skipped by filtering

    /**
     * Starts a new thread running DispatchRunnable with code 24 and this repository, after each
     * change that was saved to the file.
     */
    public final void startBackgroundTask() {
       new Thread(new DispatchRunnable(24,this)).start();
    }

  public TripRepository(Context context) {
    tripsFile = new File(context.getFilesDir(), "trips.json");
    prefs = context.getSharedPreferences("tripsync", Context.MODE_PRIVATE);
  }

  // feeds one location fix to the trip recorder; only an accurate fix starts a trip
  public final synchronized void onLocation(LatLng location, boolean accuracyOk, String destination) {
    Intrinsics.checkNotNullParameter(location, "location");
    long now = System.currentTimeMillis();
    // Set before any early return, so checkTripEnd measures the silence from every accurate
    // location, even one that the filters below drop.
    if (accuracyOk) lastFixElapsed = SystemClock.elapsedRealtime();
    Trip trip = currentTrip;
    if (trip == null) {
      if (!accuracyOk) return;
      // A new trip starts with id, start and end all equal to now, zero distance, a one-point path
      // and one time offset of 0, which keeps times and points the same length.
      Trip started = currentTrip = new Trip(now, now, now, 0.0, "", "",
          destination == null ? "" : destination, "", "", CollectionsKt.arrayListOf(new LatLng[]{location}), 0L,
          CollectionsKt.arrayListOf(new Long[]{Long.valueOf(0L)}), 9216);
      lastFixTime = now;
      lastLocation = location;
      // The flag is true here for the start point and false in finishTrip, where the task gets the
      // end point.
      Io.run(new ReverseGeocodeTask(location, this, true, started));
      return;
    }
    // small moves within 10 seconds of the last kept fix are skipped
    LatLng last = lastLocation != null ? lastLocation : location;
    double distance = DriveRecorderController.distanceMeters(last, location);
    // Example: a 20 m move 6 s after the last kept location is dropped, while the same move 12 s
    // later is kept.
    if (distance < 25.0 && now - lastFixTime < 10000L) return;
    // a jump of 400 m or more is kept in the path but not counted in the distance
    if (distance < 400.0) {
      trip.distanceM += distance;
    }
    trip.points.add(location);
    // the times stay in step with the points
    if (trip.times.size() == trip.points.size() - 1) {
      // Offsets are milliseconds since startAt, not absolute times.
      trip.times.add(now - trip.startAt);
    }
    // Example: the 601st point calls thinPath, which keeps indices 0, 2, …, 600 and leaves 301
    // points.
    if (trip.points.size() > 600) {
      thinPath(trip);
    }
    trip.endAt = now;
    // An empty or null destination never clears one set earlier.
    if (destination != null && destination.length() != 0) trip.destination = destination;
    // These update only for kept locations, so a run of small skipped moves does not keep pushing
    // the 10-second window forward.
    lastFixTime = now;
    lastLocation = location;
  }

  // once no accurate fix has come for 2 minutes the trip ends
  public final synchronized void checkTripEnd(boolean accuracyOk) {
    if (accuracyOk) lastFixElapsed = SystemClock.elapsedRealtime();
    Trip trip = currentTrip;
    if (trip == null) return;
    // An accurate location means the trip is still alive. Example: last accurate location at
    // elapsed 1,000,000 ms and now 1,121,000 ms gives 121,000 > 120,000, so the trip ends.
    if (accuracyOk) return;
    // elapsedRealtime is monotonic, so changing the wall clock does not end a trip early or keep
    // it open.
    long stopped = SystemClock.elapsedRealtime() - lastFixElapsed;
    if (stopped > 120000L) finishTrip(trip);
  }

  /**
   * Recording state is cleared before the checks below, so even a discarded trip stops recording,
   * and the next accurate location starts a new trip.
   */
  public final void finishTrip(Trip trip) {
    currentTrip = null;
    lastLocation = null;
    // trips under 100 m or with fewer than two points are not saved
    if (trip.distanceM < 100.0 || trip.points.size() < 2) return;
    LatLng end = (LatLng) CollectionsKt.lastOrNull(trip.points);
    if (end != null) {
      Io.run(new ReverseGeocodeTask(end, this, false, trip));
    }
    // A fresh updatedAt makes syncWithServer send this trip, because it sends trips with updatedAt
    // greater than "sentUpTo".
    trip.updatedAt = System.currentTimeMillis();
    // loadTrips returns the cached list itself, so add changes the shared cache directly and
    // saveTrips then writes that list to the file.
    List trips_2D = loadTrips();
    trips_2D.add(trip);
    // keep no more than 300 trips in the local file
    while (trips_2D.size() > 300) {
      trips_2D.remove(0);
    }
    saveTrips(trips_2D);
    startBackgroundTask();
  }

  // quotes a value for a CSV cell
  public static final String escapeCsv(String value) {
    // parseCsv turns a doubled quote inside a quoted cell back into a single quote.
    return "\"" + StringsKt.replace(value, "\"", "\"\"", false) + "\"";
  }

  // splits CSV text into rows of cells; quoted cells may hold commas, line breaks and doubled quotes
  public static ArrayList parseCsv(String text) {
    ArrayList rows = new ArrayList<>();
    Collection row = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    String content = StringsKt.removePrefix(text, "\ufeff");
    boolean inQuotes = false;
    for (int pos = 0; pos < content.length(); pos++) {
      char ch = content.charAt(pos);
      int next;
      // Inside quotes, a doubled quote adds one quote and moves past both characters. Example: the
      // cell "a""b" becomes a"b.
      if (inQuotes && ch == '"' && (next = pos + 1) < content.length() && content.charAt(next) == '"') {
        cell.append('"');
        pos = next;
      } else if (ch == '"') {
        // Quote characters toggle the mode and are never copied, so "x"y reads as xy.
        inQuotes = !inQuotes;
      } else if (!inQuotes && ch == ',') {
        row.add(cell.toString());
        cell.setLength(0);
      } else if (!inQuotes && (ch == '\n' || ch == '\r')) {
        if (ch == '\r') {
          int afterReturn = pos + 1;
          if (afterReturn < content.length() && content.charAt(afterReturn) == '\n') {
            pos = afterReturn;
          }
        }
        row.add(cell.toString());
        cell.setLength(0);
        rows.add(row);
        row = new ArrayList<>();
      } else {
        cell.append(ch);
      }
    }
    // Text that ends with a line break adds no extra empty row. Example: "a,b\n" gives one row [a,
    // b].
    if (cell.length() > 0 || !row.isEmpty()) {
      row.add(cell.toString());
      rows.add(row);
    }
    return rows;
  }

  // keeps every second point (and the last one), and the matching times
  public static void thinPath(Trip trip) {
    int lastIndex = trip.points.size() - 1;
    ArrayList keptPoints = new ArrayList<>();
    ArrayList points = trip.points;
    int pointIndex = 0;
    for (Object point : points) {
      if (pointIndex % 2 == 0 || pointIndex == lastIndex) {
        keptPoints.add(point);
      }
      pointIndex++;
    }
    List times = trip.times;
    // Times are thinned by the same index rule only when they line up with points one to one;
    // otherwise they are left as they were.
    if (times.size() == points.size()) {
      ArrayList keptTimes = new ArrayList<>();
      int timeIndex = 0;
      for (Object time : times) {
        if (timeIndex % 2 == 0 || timeIndex == lastIndex) {
          keptTimes.add(time);
        }
        timeIndex++;
      }
      times.clear();
      CollectionsKt.addAll(times, keptTimes);
    }
    // The list is refilled in place instead of replaced, so trip.points keeps pointing to the same
    // list object.
    points.clear();
    CollectionsKt.addAll(points, keptPoints);
  }

  // count, distance and duration of the trips that started at or after the given time
  public static Totals summarizeSince(long since, List trips) {
    ArrayList recent = new ArrayList<>();
    Iterator iterator = trips.iterator();
    while (iterator.hasNext()) {
      Object trip = iterator.next();
      if (((Trip) trip).startAt >= since) {
        recent.add(trip);
      }
    }
    int count = recent.size();
    double distance = 0.0;
    for (Trip trip : (ArrayList<Trip>) recent) {
      distance += trip.distanceM;
    }
    double duration = 0.0;
    for (Trip trip : (ArrayList<Trip>) recent) {
      duration += trip.durationSeconds();
    }
    return new Totals(count, distance, duration);
  }

  /**
   * The ordering comes from TripComparator(3), and the instance lock is held while the trips are
   * read.
   */
  public final synchronized List getTrips() {
    return CollectionsKt.sortedWith(loadTrips(), new TripComparator(3));
  }

  // merges the trips with the given ids into one new trip: points, parts and distance are
  // joined, times only when every trip has them; notes are joined with "; "
  public final synchronized Trip mergeTrips(Collection ids) {
    List trips = loadTrips();
    ArrayList selected = new ArrayList<>();
    Iterator iterator = trips.iterator();
    while (iterator.hasNext()) {
      Object trip = iterator.next();
      if (ids.contains(((Trip) trip).id)) {
        selected.add(trip);
      }
    }
    List ordered = CollectionsKt.sortedWith(selected, new TripComparator(5));
    // With fewer than two matches, nothing is saved or marked removed.
    if (ordered.size() < 2) {
      return null;
    }
    Trip first = (Trip) CollectionsKt.first(ordered);
    // A single trip failing isValid leaves the merged times empty, while points and parts are
    // still joined.
    boolean allTimed = true;
    for (Object trip : ordered) {
      if (!((Trip) trip).isValid()) {
        allTimed = false;
        break;
      }
    }
    ArrayList points = new ArrayList<>();
    ArrayList times = new ArrayList<>();
    ArrayList parts = new ArrayList<>();
    for (Trip trip : (List<Trip>) ordered) {
      // Each trip after the first adds its starting index as a boundary, and its own parts are
      // shifted by that offset. Example: trips of 3 and 4 points, where the second has part 2,
      // give parts [3, 5].
      if (!points.isEmpty()) {
        parts.add(Integer.valueOf(points.size()));
      }
      Iterator partIterator = trip.parts.iterator();
      while (partIterator.hasNext()) {
        int part = ((Number) partIterator.next()).intValue();
        parts.add(Integer.valueOf(points.size() + part));
      }
      CollectionsKt.addAll(points, trip.points);
      if (allTimed) {
        Iterator timeIterator = trip.times.iterator();
        while (timeIterator.hasNext()) {
          long time = ((Number) timeIterator.next()).longValue();
          // Offsets are rebased on the first trip's start. Example: first start 1,000,000, second
          // start 1,600,000, offset 5,000 gives 605,000.
          times.add(Long.valueOf(trip.startAt - first.startAt + time));
        }
      }
    }
    Map removed = getRemovedMap();
    // the new id is a timestamp that no trip has and that was never removed
    long id = System.currentTimeMillis();
    while (true) {
      boolean taken = false;
      for (Object trip : trips) {
        if (((Trip) trip).id == id) {
          taken = true;
          break;
        }
      }
      if (!taken && !removed.containsKey(String.valueOf(id))) {
        break;
      }
      id++;
    }
    long startAt = first.startAt;
    Iterator endIterator = ordered.iterator();
    if (!endIterator.hasNext()) {
      throw new NoSuchElementException();
    }
    // endAt is the latest end among all merged trips, not necessarily the end of the last one.
    // ordered has at least two entries here, so the throw above is never reached.
    long endAt = ((Trip) endIterator.next()).endAt;
    while (endIterator.hasNext()) {
      long otherEnd = ((Trip) endIterator.next()).endAt;
      if (endAt < otherEnd) {
        endAt = otherEnd;
      }
    }
    double distance = 0.0;
    for (Object trip : ordered) {
      distance += ((Trip) trip).distanceM;
    }
    String startName = first.startName;
    String endName = ((Trip) CollectionsKt.last(ordered)).endName;
    // the destination of the last trip that has one
    String destination = null;
    ListIterator backwards = ordered.listIterator(ordered.size());
    while (backwards.hasPrevious()) {
      Trip trip = (Trip) backwards.previous();
      if (trip.destination.length() > 0) {
        destination = trip.destination;
        break;
      }
    }
    if (destination == null) {
      destination = "";
    }
    ArrayList notes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ordered, 10));
    for (Object trip : ordered) {
      notes.add(StringsKt.trim((CharSequence) ((Trip) trip).note).toString());
    }
    ArrayList filledNotes = new ArrayList<>();
    // Notes left empty are dropped before joining, so no "; " separator stands between nothing.
    for (Object note : notes) {
      if (((String) note).length() > 0) {
        filledNotes.add(note);
      }
    }
    String note = CollectionsKt.joinToString(CollectionsKt.distinct(filledNotes), "; ", "", "", -1, "...", null);
    // the first tag that is not blank
    String tag = null;
    for (Object trip : ordered) {
      if (!StringsKt.isBlank(((Trip) trip).tag)) {
        tag = ((Trip) trip).tag;
        break;
      }
    }
    if (tag == null) {
      tag = "";
    }
    long updatedAt = System.currentTimeMillis();
    // "unit" only when every merged trip came from it
    String source = "unit";
    for (Object trip : ordered) {
      // A single trip with another source makes the merged source empty.
      if (!Intrinsics.areEqual(((Trip) trip).source, "unit")) {
        source = "";
        break;
      }
    }
    Trip merged = new Trip(id, startAt, endAt, distance, startName, endName, destination, note, tag, points,
        updatedAt, source, times, parts);
    CollectionsKt.removeAll(trips, new TripIdInFilter(0, ids));
    trips.add(merged);
    if (trips.size() > 1) {
      CollectionsKt.sortWith(trips, new TripComparator(4));
    }
    saveTrips(trips);
    // The original ids go into the removed map, which the id loop above checks and which
    // syncWithServer sends as "removed".
    ArrayList mergedIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ordered, 10));
    for (Object trip : ordered) {
      mergedIds.add(Long.valueOf(((Trip) trip).id));
    }
    markRemoved(mergedIds);
    startBackgroundTask();
    return merged;
  }

  /**
   * Scans the cached list in order and returns the first trip with that id, or null if there is
   * none.
   */
  public final synchronized Trip findTrip(long id) {
    Iterator iterator = loadTrips().iterator();
    while (iterator.hasNext()) {
      Object trip = iterator.next();
      if (((Trip) trip).id == id) {
        return (Trip) trip;
      }
    }
    return null;
  }

  // imports trips from an exported CSV file; returns the counts of imported and skipped trips
    public final synchronized Pair importCsv(String csv) {
    try {
      java.util.ArrayList rows = new java.util.ArrayList<Object>();
      for (Object row : parseCsv(csv)) {
        java.util.List cells = (java.util.List) row;
        if (cells.isEmpty()) continue;
        Iterator cellIterator = cells.iterator();
        while (cellIterator.hasNext()) {
          if (!StringsKt.isBlank((String) cellIterator.next())) {
            rows.add(row);
            break;
          }
        }
      }
      if (!rows.isEmpty()) {
        java.util.List header = (java.util.List) rows.get(0);
        String firstCell = StringsKt.trim((CharSequence) (String) (CollectionsKt.getLastIndex(header) >= 0 ? header.get(0) : "")).toString();
        // The first cell of the first kept row must be "Start", ignoring case; an empty file or
        // another header falls through to the exception at the end.
        if (firstCell.equalsIgnoreCase("Start")) {
          // Dates use minute precision and the US locale, so imported start and end times are
          // whole minutes.
          java.text.DateFormat parser = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
          java.util.List existing = CollectionsKt.toMutableList((Collection) loadTrips());
          // Duplicates are matched by start minute. Example: a row starting at 08:15 is skipped if
          // any saved trip, or any earlier row in this import, starts within 08:15.
          java.util.ArrayList startMinutes = new java.util.ArrayList<Object>(CollectionsKt.collectionSizeOrDefault(existing, 10));
          for (Object existingTrip : existing) {
            startMinutes.add(Long.valueOf(((Trip) existingTrip).startAt / 60000L));
          }
          java.util.LinkedHashSet seenMinutes = new java.util.LinkedHashSet<Object>(startMinutes);
          int imported = 0;
          int duplicates = 0;
          int lineNumber = 1;
          for (Object rowObject : CollectionsKt.drop(rows, 1)) {
            lineNumber++;
            java.util.List cells = (java.util.List) rowObject;
            // Column use: 0 start, 1 end, 2 start name, 3 end name, 4 destination, 5 kilometres, 7
            // tag and 8 note when present; a row with 7 or 8 columns gets empty note or tag.
            if (cells.size() < 7) {
              throw new IllegalArgumentException("Line " + lineNumber + " has " + cells.size() + " columns; a trips file has 9.");
            }
            java.util.Date startDate = parser.parse(StringsKt.trim((CharSequence) (String) cells.get(0)).toString());
            if (startDate == null) {
              throw new IllegalArgumentException("Line " + lineNumber + ": unreadable start time \"" + cells.get(0) + "\".");
            }
            long startAt = startDate.getTime();
            java.util.Date endDate = parser.parse(StringsKt.trim((CharSequence) (String) cells.get(1)).toString(), new java.text.ParsePosition(0));
            // A null end date falls back to the start, which gives a trip of zero length.
            long endAt = endDate != null ? endDate.getTime() : startAt;
            // a trip starting in this minute already exists
            if (seenMinutes.contains(startAt / 60000L)) {
              duplicates++;
              continue;
            }
            // the id is the start time, moved on until no trip has it
            long id = startAt;
            scan: while (!existing.isEmpty()) {
              for (Object taken : existing) {
                if (((Trip) taken).id == id) {
                  id++;
                  continue scan;
                }
              }
              break;
            }
            // Kilometres become metres, and text that cannot be read counts as 0. Example: "12.5"
            // gives 12,500.0 m.
            Double km = StringsKt.toDoubleOrNull(StringsKt.trim((CharSequence) (String) cells.get(5)).toString());
            existing.add(new Trip(id, startAt, endAt, (km != null ? km.doubleValue() : 0.0) * 1000,
                (String) cells.get(2), (String) cells.get(3), (String) cells.get(4),
                (String) (8 <= CollectionsKt.getLastIndex(cells) ? cells.get(8) : ""),
                (String) (7 <= CollectionsKt.getLastIndex(cells) ? cells.get(7) : ""),
                new ArrayList<LatLng>(), System.currentTimeMillis(), null, 14336));
            // Recording the minute makes a second row in the same minute count as a duplicate.
            seenMinutes.add(startAt / 60000L);
            imported++;
          }
          // The imported trips are sorted in with TripComparator(7), then the list is cut to 300
          // from the front like in finishTrip, and the result is the pair (imported, duplicates).
          if (existing.size() > 1) {
            CollectionsKt.sortWith(existing, new TripComparator(7));
          }
          while (existing.size() > 300) {
            existing.remove(0);
          }
          saveTrips(existing);
          startBackgroundTask();
          return new Pair(Integer.valueOf(imported), Integer.valueOf(duplicates));
        }
      }
      throw new IllegalArgumentException("This is not a trips file exported from this app (its first line should start with \"Start,End,From,To\").");
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // reads the trips file once and then serves the cached list
  public final List loadTrips() {
    synchronized (cacheLock) {
      List cached = cachedTrips;
      if (cached != null) return cached;
      List loaded;
      try {
        File localFile = tripsFile;
        if (!localFile.exists()) {
          localFile = null;
        }
        String content = localFile != null ? FilesKt.readText(localFile, Charsets.UTF_8) : "[]";
        JSONArray tripArray = new JSONArray(content);
        IntRange indices = android.support.v4.media.session.b_2.toExclusiveRange(0, tripArray.length());
        ArrayList fileTrips = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
          JSONObject json = tripArray.getJSONObject(((IntIterator) indexIterator).nextInt());
          Intrinsics.checkNotNullExpressionValue(json, "getJSONObject(...)");
          fileTrips.add(MiscUtils.parseRoute(json));
        }
        loaded = CollectionsKt.toMutableList(fileTrips);
      }
      catch (Exception e) {
        throw sneakyThrow(e);
      }
      cachedTrips = loaded;
      return loaded;
    }
  }

  /**
   * The cache is replaced before the file is written, so the list passed in becomes the shared
   * list that later callers will change.
   */
  public final void saveTrips(List trips_2D) {
    synchronized (cacheLock) {
      cachedTrips = trips_2D;
      File file = tripsFile;
      ArrayList tripJsons = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trips_2D, 10));
      Iterator iterator = trips_2D.iterator();
      while (iterator.hasNext()) {
        tripJsons.add(((Trip) iterator.next()).toJson());
      }
      String json_2 = new JSONArray(tripJsons).toString();
      Intrinsics.checkNotNullExpressionValue(json_2, "toString(...)");
      FilesKt.writeText(file, json_2, Charsets.UTF_8);
    }
  }

  // sends trips changed since the last sync and the removed ids, then merges the server's answer
  public final void syncWithServer() throws IOException, JSONException {
    String url = YouTubeLinks.historyUrl();
    // An empty sync URL makes the method return without touching preferences or trips.
    if ((url.length() <= 0 ? null : url) == null) return;
    synchronized (syncLock) {
      // a different account starts the sync from the beginning
      String account = Account.INSTANCE.getCurrentToken();
      if (!Intrinsics.areEqual(prefs.getString("syncedFor", null), account)) {
        // commit writes the reset at once, so the reads just below see zeros and every local trip
        // is sent to the new account.
        prefs.edit().putLong("sentUpTo", 0L).putLong("since", 0L).putString("syncedFor", account).commit();
      }
      // "sentUpTo" is the local time of the last finished send, and "since" is the server time
      // returned by the last answer.
      long prevEnd = prefs.getLong("sentUpTo", 0L);
      long since = prefs.getLong("since", 0L);
      long now = System.currentTimeMillis();
      JSONArray tripsToSend = new JSONArray();
      List allTrips;
      synchronized (this) {
        // The trips are copied under the instance lock, so the network call below runs without
        // blocking recording.
        allTrips = CollectionsKt.toList(loadTrips());
      }
      for (Trip trip_2Q : (List<Trip>) allTrips) {
        // Example: with "sentUpTo" at 1,000, a trip updated at 1,500 is sent and one updated at
        // 900 is not.
        if (trip_2Q.updatedAt > prevEnd) tripsToSend.put(tripToJson(trip_2Q));
      }
      JSONObject request = new JSONObject().put("since", since).put("trips", tripsToSend);
      LinkedHashMap tombstones = getRemovedMap();
      // The whole removed map is sent on every sync, not only ids removed since the last one.
      request.put("removed", new JSONObject(tombstones));
      String body = request.toString();
      Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
      String response = NetworkClient.postForm(url + "&list=trips", body, "application/json", MapsKt.emptyMap());
      // A failed request or an answer that is not JSON throws before anything is saved, so the
      // preferences stay unchanged and the next sync sends the same trips again.
      JSONObject answer = new JSONObject(response);
      synchronized (this) {
        List tripsInLog = loadTrips();
        JSONObject serverRemoved = answer.optJSONObject("removed");
        if (serverRemoved == null) serverRemoved = new JSONObject();
        CollectionsKt.removeAll(tripsInLog, new A1.a_2(12, serverRemoved));
        JSONArray incoming = answer.optJSONArray("trips");
        if (incoming == null) incoming = new JSONArray();
        int length = incoming.length();
        // Server trips that tripFromJson rejects are skipped. An unknown id is added, and a known
        // id is replaced only when the server copy's updatedAt is strictly newer, so on a tie the
        // local copy is kept.
        for (int i = 0; i < length; i++) {
          JSONObject json2 = incoming.getJSONObject(i);
          Intrinsics.checkNotNullExpressionValue(json2, "getJSONObject(...)");
          Trip serverTrip = tripFromJson(json2);
          if (serverTrip == null) continue;
          int index = -1;
          int counter = 0;
          for (Object item_8 : (Iterable) tripsInLog) {
            if (((Trip) item_8).id == serverTrip.id) {
              index = counter;
              break;
            }
            counter++;
          }
          // a newer server copy replaces the local one
          if (index < 0) tripsInLog.add(serverTrip);
          else if (((Trip) tripsInLog.get(index)).updatedAt < serverTrip.updatedAt) tripsInLog.set(index, serverTrip);
        }
        CollectionsKt.removeAll(tripsInLog, new UnitTripOverlapsPhoneTrip(tripsInLog));
        if (tripsInLog.size() > 1) {
          CollectionsKt.sortWith(tripsInLog, new TripComparator(8));
        }
        saveTrips(tripsInLog);
      }
      // "sentUpTo" takes the time read before the copy was made, and "since" keeps its old value
      // when the answer has no "now".
      prefs.edit().putLong("sentUpTo", now).putLong("since", answer.optLong("now", since)).apply();
    }
  }

  // ids of removed trips mapped to the time of removal
  public final LinkedHashMap getRemovedMap() {
    JSONObject jsonStored;
    try { jsonStored = new JSONObject(prefs.getString("removed", "{}")); }
    catch (Exception e) { jsonStored = new JSONObject(); }
    Iterator<String> tombstoneKeys = jsonStored.keys();
    Intrinsics.checkNotNullExpressionValue(tombstoneKeys, "keys(...)");
    Sequence keySequence = SequencesKt.asSequence(tombstoneKeys);
    LinkedHashMap tombstones = new LinkedHashMap();
    for (Iterator keyIterator = keySequence.iterator(); keyIterator.hasNext();) {
      Object key = keyIterator.next();
      tombstones.put(key, jsonStored.optLong((String) key));
    }
    return tombstones;
  }

  /**
   * Every id gets the same current time, existing entries are kept, and an id marked again gets
   * the new time.
   */
  public final void markRemoved(List ids) {
    try {
      JSONObject jsonStored = new JSONObject(getRemovedMap());
      long now = System.currentTimeMillis();
      for (Number item_3 : (List<Number>) ids) {
        jsonStored.put(String.valueOf(item_3.longValue()), now);
      }
      prefs.edit().putString("removed", jsonStored.toString()).apply();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public static JSONObject tripToJson(Trip trip_2Q) throws JSONException {
    JSONObject json = new JSONObject()
        .put("id", trip_2Q.id)
        .put("startAt", trip_2Q.startAt)
        .put("endAt", trip_2Q.endAt)
        .put("distanceM", trip_2Q.distanceM)
        .put("startName", trip_2Q.startName)
        .put("endName", trip_2Q.endName)
        .put("destination", trip_2Q.destination)
        .put("note", trip_2Q.note)
        .put("tag", trip_2Q.tag)
        .put("updatedAt", trip_2Q.updatedAt)
        .put("source", trip_2Q.source);
    // the path is stored as polyline-encoded deltas at 1e-5 degree precision
    StringBuilder sb = new StringBuilder();
    long lastLat = 0L;
    long lastLng = 0L;
    for (LatLng point : (ArrayList<LatLng>) trip_2Q.points) {
      // Coordinates become integers at 1e-5 degrees. Example: 52.123456 rounds to 5,212,346, and
      // each point stores only its change from the previous one, starting from 0.
      long lat = Math.round(point.lat * 100000.0);
      long lng = Math.round(point.lon * 100000.0);
      writePolylineValue(lat - lastLat, sb);
      writePolylineValue(lng - lastLng, sb);
      lastLat = lat;
      lastLng = lng;
    }
    String path = sb.toString();
    Intrinsics.checkNotNullExpressionValue(path, "toString(...)");
    json.put("path", path);
    // Times are written only when isValid holds; tripFromJson multiplies each value by 1000, so a
    // stored value of 12 comes back as 12,000 ms.
    String times = trip_2Q.isValid()
        ? CollectionsKt.joinToString(trip_2Q.times, ",", "", "", -1, "...", SecondsFormatter.INSTANCE)
        : "";
    json.put("times", times);
    String parts = CollectionsKt.joinToString(trip_2Q.parts, ",", "", "", -1, "...", null);
    json.put("parts", parts);
    JSONObject json2 = json;
    Intrinsics.checkNotNullExpressionValue(json2, "put(...)");
    return json2;
  }

  // returns null when the JSON is not a valid trip
  public static Trip tripFromJson(JSONObject json) {
    try {
      long id = json.getLong("id");
      long startAt = json.getLong("startAt");
      long endAt = json.getLong("endAt");
      double distanceM = json.optDouble("distanceM");
      String startName = json.optString("startName");
      Intrinsics.checkNotNullExpressionValue(startName, "optString(...)");
      String endName = json.optString("endName");
      Intrinsics.checkNotNullExpressionValue(endName, "optString(...)");
      String destination = json.optString("destination");
      Intrinsics.checkNotNullExpressionValue(destination, "optString(...)");
      String note = json.optString("note");
      Intrinsics.checkNotNullExpressionValue(note, "optString(...)");
      String tag = json.optString("tag");
      Intrinsics.checkNotNullExpressionValue(tag, "optString(...)");
      String path = json.optString("path");
      Intrinsics.checkNotNullExpressionValue(path, "optString(...)");
      ArrayList points = new ArrayList();
      Ref.IntRef p = new Ref.IntRef();
      long lat = 0L;
      long lng = 0L;
      // p.element is the read position shared with readPolylineValue; each pass reads a latitude change
      // and then a longitude change.
      while (p.element < path.length()) {
        lat += readPolylineValue(p, path);
        if (p.element > path.length()) break;
        lng += readPolylineValue(p, path);
        points.add(new LatLng(((double) lat) / 100000.0, ((double) lng) / 100000.0));
      }
      long updatedAt = json.optLong("updatedAt");
      String source = json.optString("source");
      Intrinsics.checkNotNullExpressionValue(source, "optString(...)");
      String timesRaw = json.optString("times");
      Intrinsics.checkNotNullExpressionValue(timesRaw, "optString(...)");
      Iterable times_2 = StringsKt.split(timesRaw, new char[]{','}, false, 0);
      ArrayList parsedTimes = new ArrayList();
      // times are stored in seconds and kept in milliseconds
      for (String token : (Iterable<String>) times_2) {
        // Tokens that cannot be read are dropped. Example: "0,12,30" gives 0, 12,000 and 30,000
        // ms.
        Long v = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) token).toString());
        Long ms = v != null ? Long.valueOf(v.longValue() * 1000) : null;
        if (ms != null) parsedTimes.add(ms);
      }
      ArrayList times = (ArrayList) CollectionsKt.toMutableList(parsedTimes);
      String partsText = json.optString("parts");
      Intrinsics.checkNotNullExpressionValue(partsText, "optString(...)");
      Iterable partsRaw = StringsKt.split(partsText, new char[]{','}, false, 0);
      ArrayList parsedParts = new ArrayList();
      for (String token : (Iterable<String>) partsRaw) {
        Integer v = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) token).toString());
        if (v != null) parsedParts.add(v);
      }
      ArrayList parts = (ArrayList) CollectionsKt.toMutableList(parsedParts);
      return new Trip(id, startAt, endAt, distanceM, startName, endName, destination, note, tag,
          points, updatedAt, source, times, parts);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Shifting left puts the sign in the low bit, and inverting negatives keeps the result
   * non-negative. The value is then written in 5-bit groups, low bits first, with 0x20 marking
   * that more follow, and 63 added to each. Example: 1 gives "A", −1 gives "@", and 17 gives "a@".
   */
  public static final void writePolylineValue(long delta, StringBuilder sb_2) {
    long v = delta << 1;
    if (delta < 0L) {
      v = ~v;
    }
    while (v >= 32L) {
      sb_2.append((char) ((((int) (v & 31L)) | 0x20) + 63));
      v >>= 5;
    }
    sb_2.append((char) (((int) v) + 63));
  }

  /**
   * Reads 5-bit groups until one has no 0x20 bit or the text ends, then undoes the sign step.
   * Example: "a@" gives 34, which is even, so the result is 34 >> 1 = 17.
   */
  public static final long readPolylineValue(Ref.IntRef p, String path) {
    long result = 0;
    int shift = 0;
    while (p.element < path.length()) {
      int v = path.charAt(p.element++) - 63;
      result |= ((long) (v & 31)) << shift;
      shift += 5;
      if (v < 32) break;
    }
    return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
