/*
 * Turns a place request into coordinates during a background call, with two paths chosen by mode.
 * Mode 0 geocodes a comma-separated address through PlaceSearch, dropping leading parts until
 * something is found, and returns a Pair of the place list and the number of dropped parts. Any
 * other mode resolves a maps link: it may pass the link through RemoteFetcher, parses it with
 * PlaceUrlParser, and scrapes the fetched page for a better link when no coordinates come out. It
 * then tries to read a plus code from the link text. NavResultHandler's matching mode reads each
 * result.
 */
package app.ui;

import android.support.v4.media.session.b_2;
import app.geo.LatLng;
import app.geo.OsmTileSource;
import app.geo.Place;
import app.geo.PlaceSearch;
import app.geo.PlaceUrlParser;
import app.geo.PlusCode;
import app.geo.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * All inputs sit in final fields, so invoke reads no state of its own beyond them; any shared
 * state lives in PlaceSearch and RemoteFetcher.
 */
public final class MapLinkResolver extends Lambda implements Function0 {
    /**
     * 0 selects address geocoding; every other value selects link resolution.
     */
    public final int mode;
    /**
     * An address in mode 0, a link in the other mode.
     */
    public final String query;
    /**
     * Reference position passed to PlaceSearch.searchAll; in link mode it is the fallback anchor
     * for short plus codes and may be null.
     */
    public final LatLng location;

    public MapLinkResolver(String query, LatLng location, int mode) {
        super(0);
        this.mode = mode;
        this.query = query;
        this.location = location;
    }

    @Override
    public final Object invoke() {
        LatLng location = this.location;
        String query = this.query;
        switch (this.mode) {
            case 0: {
                // Splits on commas, trims each part and drops empty ones, so "A, , B" becomes [A,
                // B].
                Iterable parts = StringsKt.split(query, new char[]{','}, false, 0);
                int expected = CollectionsKt.collectionSizeOrDefault(parts, 10);
                ArrayList trimmed = new ArrayList<>(expected);
                for (String part : (Iterable<String>) parts) {
                    trimmed.add(StringsKt.trim(part).toString());
                }
                ArrayList valid = new ArrayList<>();
                for (Object part : trimmed) {
                    if (((String) part).length() > 0) {
                        valid.add(part);
                    }
                }
                // At least one pass is allowed even when no part survives; the blank-candidate
                // check then ends the loop at once.
                int count = valid.size();
                if (count < 1) {
                    count = 1;
                }
                // Drop leading parts of the address until a search finds something
                int skipped = 0;
                Collection places;
                while (true) {
                    // Reset on each pass, so every break leaves an empty list here.
                    places = EmptyList.INSTANCE;
                    if (skipped >= count) {
                        break;
                    }
                    // Joins the parts that remain after skipping; with [A, B, C] and skipped 1 the
                    // candidate is "B, C".
                    String candidate = CollectionsKt.joinToString(CollectionsKt.drop(valid, skipped), ", ", "", "", -1, "...", null);
                    // Don't try to geocode a single remaining word
                    if (StringsKt.isBlank(candidate) || valid.size() - skipped < 2 && skipped > 0) {
                        break;
                    }
                    Collection results;
                    // A failing search counts as no result rather than aborting the whole lookup.
                    try {
                        results = PlaceSearch.searchAll(candidate, location);
                    } catch (Exception e) {
                        results = places;
                    }
                    // PlaceSearch.geocode is the second source, tried only when searchAll gives
                    // nothing; if it fails, the list also stays empty.
                    if (results.isEmpty()) {
                        try {
                            places = PlaceSearch.geocode(candidate);
                        } catch (Exception e) {
                        }
                        results = places;
                    }
                    // The first non-empty result wins, and the number of dropped parts goes back
                    // with it.
                    if (!results.isEmpty()) {
                        Integer skippedCount = skipped;
                        return new Pair(results, skippedCount);
                    }
                    skipped++;
                }
                // All attempts failed, so the list is empty and the count equals the number of
                // parts. Trace for [A, B, C] with nothing found: "A, B, C" is tried, then "B, C",
                // then skipped 2 leaves one part and the loop stops, returning 3.
                Integer skippedCount = valid.size();
                return new Pair(places, skippedCount);
            }
            default: {
                Regex urlPattern = PlaceUrlParser.urlPattern;
                String link = query;
                // Short-link hosts, and anything that is neither a /maps path nor a geo: URI, go
                // through RemoteFetcher.resolve first; a failure keeps the text as given.
                if (StringsKt.contains(link, "goo.gl", false) || StringsKt.contains(link, "g.co/", false)
                        || !StringsKt.contains(link, "/maps", false) && !StringsKt.startsWith(link, "geo:", false)) {
                    try {
                        link = NetworkClient.resolveRedirects(link);
                    } catch (Exception e) {
                        // keep the link as given
                    }
                }
                // Parsing runs on the normalized form, which is also what the page fetch and the
                // plus-code search below read.
                String normalized = PlaceUrlParser.unwrapConsentUrl(link);
                Target target = PlaceUrlParser.parseGoogleUrl(normalized);
                // Only a missing target, or one without coordinates, triggers the page fetch.
                if ((target != null ? target.location : null) == null) {
                    // Look for a more precise maps link inside the page itself
                    String resolvedUrl;
                    try {
                        String wwwUrl = StringsKt.replace(normalized, "://maps.google.", "://www.google.", false);
                        String page = StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(NetworkClient.fetchText(!StringsKt.contains(wwwUrl, "hl=", false)
                                ? wwwUrl.concat(StringsKt.contains(wwwUrl, '?', false) ? "&hl=en" : "?hl=en") : wwwUrl), "\\u003d", "=", false),
                                "\\u0026", "&", false), "&amp;", "&", false), "\\/", "/", false);
                        // Walks every match of googleMapsUrlPattern, mapped through
                        // OsmTileSource.groupFunction, and stops at the first one that carries
                        // !3d, /@ or ?q=; if none does, found ends as null.
                        Sequence matches = PlaceUrlParser.googleMapsUrlPattern.findAll(page, 0);
                        Function1 groupFunction = OsmTileSource.INSTANCE;
                        Iterator iterator = matches.iterator();
                        Object found;
                        String candidate;
                        do {
                            if (!iterator.hasNext()) {
                                found = null;
                                break;
                            }
                            found = groupFunction.invoke(iterator.next());
                            candidate = (String) found;
                        } while (!StringsKt.contains(candidate, "!3d", false) && !StringsKt.contains(candidate, "/@", false)
                                && !StringsKt.contains(candidate, "?q=", false));
                        resolvedUrl = (String) found;
                        // When no URL is usable, a placeDataAltPattern match is wrapped into a
                        // synthetic place URL, so the same parser can read its data segment.
                        if (resolvedUrl == null) {
                            MatchResult dataMatch = PlaceUrlParser.placeDataAltPattern.find(page, 0);
                            if (dataMatch != null) {
                                String data = dataMatch.getValue();
                                resolvedUrl = "https://www.google.com/maps/place/x/data=" + data;
                            } else {
                                resolvedUrl = null;
                            }
                        }
                    } catch (Exception e) {
                        // Any fetch or parse failure simply means no better link was found.
                        resolvedUrl = null;
                    }
                    if (resolvedUrl != null) {
                        Target resolved = PlaceUrlParser.parseGoogleUrl(PlaceUrlParser.unwrapConsentUrl(resolvedUrl));
                        // The scraped result replaces the target only if it has coordinates, or if
                        // there was no target at all, so an existing query or name is not lost to
                        // an equally empty result.
                        if (resolved != null && (resolved.location != null || target == null)) {
                            target = resolved;
                        }
                    }
                }
                // Reached with a target that still lacks coordinates; a null target is returned
                // unchanged.
                if (target != null && target.location == null) {
                    // Try to find a plus code in the place name or query
                    String[] parts = new String[3];
                    // Takes the link path before /data= and before the query string, decodes it
                    // and strips trailing slashes, so the last segment is the place part of the
                    // path.
                    String beforeData = StringsKt.substringBefore(normalized, "/data=", normalized);
                    String path = StringsKt.trimEnd(PlaceUrlParser.decodeQuery(StringsKt.substringBefore(beforeData, '?', beforeData)), '/');
                    parts[0] = StringsKt.substringAfterLast(path, '/', path);
                    String targetQuery = target.query;
                    String name = target.name;
                    parts[1] = name;
                    parts[2] = targetQuery;
                    // Null parts are left out; the search text is the path segment, name and query
                    // joined by spaces.
                    String joined = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(parts), " ", "", "", -1, "...", null);
                    MatchResult codeMatch = PlusCode.PATTERN.find(joined, 0);
                    Pair codeAndRest;
                    if (codeMatch == null) {
                        codeAndRest = null;
                    } else {
                        // Group 1 of PlusCode.PATTERN is taken as the code and upper-cased.
                        String code = codeMatch.getGroupValues().get(1).toUpperCase(Locale.ROOT);
                        // A match is rejected unless its '+' position, as StringsKt.indexOf
                        // reports it, is 2, 4, 6 or 8.
                        if (!SetsKt.setOf(new Integer[]{2, 4, 6, 8}).contains(StringsKt.indexOf(code, '+', 0, false))) {
                            codeAndRest = null;
                        } else {
                            IntRange range = codeMatch.getRange();
                            // Text after the match's end is the candidate locality, trimmed of
                            // spaces, commas and slashes.
                            String rest = joined.substring(range.getLast()
                                    + 1);
                            String locality = StringsKt.trim(rest, ' ', ',', '/');
                            codeAndRest = new Pair(code, locality);
                        }
                    }
                    if (codeAndRest != null) {
                        String code = (String) codeAndRest.getFirst();
                        // Leading '+' characters are also dropped from the locality.
                        String locality = StringsKt.trimStart((String) codeAndRest.getSecond(), '+');
                        // A '+' at position 8 marks a full code that decodes on its own; the place
                        // name falls back to the code.
                        if (StringsKt.indexOf(code, '+', 0, false) == 8) {
                            // Full code, no reference location needed
                            String placeName = name == null ? code : name;
                            LatLng decoded = PlusCode.decode(code);
                            target = new Target(decoded, placeName, null);
                        } else {
                            if (StringsKt.isBlank(locality)) {
                                locality = null;
                            }
                            // A locality that geocodes replaces the passed location as the
                            // reference; on failure or no hit, the passed location stays.
                            if (locality != null) {
                                LatLng reference;
                                try {
                                    Place place = (Place) CollectionsKt.firstOrNull(PlaceSearch.geocode(locality));
                                    if (place != null) {
                                        reference = place.location;
                                    } else {
                                        reference = null;
                                    }
                                } catch (Exception e) {
                                    reference = null;
                                }
                                if (reference != null) {
                                    location = reference;
                                }
                            }
                            // Without any reference, the target is returned as it was, still
                            // without coordinates.
                            if (location != null) {
                                if (name == null) {
                                    name = code;
                                }
                                // Recover the short code's missing prefix from the reference location
                                int missing = 8 - StringsKt.indexOf(code, '+', 0, false);
                                double cellSize = Math.pow(20.0, 2.0 - missing / 2);
                                int prefixLength = 8 - missing;
                                double lat = location.lat;
                                double latFraction = 90 + lat;
                                double lon = location.lon;
                                double lonFraction = 180 + lon;
                                StringBuilder refCode = new StringBuilder();
                                double precision = 20.0;
                                // Encodes the reference position in base 20, starting from
                                // 20-degree steps, with one latitude digit and one longitude digit
                                // per pass from the plus code digit set. Digits are clamped to
                                // 0..19 so the poles and 180 degrees stay in range. Example: lat
                                // 51.5 gives 141.5 / 20 = 7, the digit '9'.
                                while (refCode.length() < prefixLength) {
                                    int latDigit = b_2.coerceInInt((int) (latFraction / precision), 0, 19);
                                    int lonDigit = b_2.coerceInInt((int) (lonFraction / precision), 0, 19);
                                    refCode.append("23456789CFGHJMPQRVWX".charAt(latDigit));
                                    refCode.append("23456789CFGHJMPQRVWX".charAt(lonDigit));
                                    latFraction -= latDigit * precision;
                                    lonFraction -= lonDigit * precision;
                                    precision /= (double) 20;
                                }
                                // Each pass adds two characters, so the string is cut to the exact
                                // prefix length.
                                String prefix = StringsKt.take(refCode.toString(), prefixLength);
                                String upperCase = code.toUpperCase(Locale.ROOT);
                                // The reference prefix plus the short code decodes to a point in
                                // the reference's block, which may still be one cell away from the
                                // reference.
                                LatLng refCell = PlusCode.decode(prefix.concat(upperCase));
                                // Move to the neighbouring cell closest to the reference location
                                double halfCell = cellSize / 2;
                                double cellLat = refCell.lat;
                                double shifted;
                                // Latitude moves one cell down or up when the reference lies more
                                // than half a cell beyond it, and only while the result stays
                                // within -90..90.
                                if (!(lat + halfCell < cellLat) || !((shifted = cellLat - cellSize) >= -90.0)) {
                                    if (lat - halfCell > cellLat) {
                                        shifted = cellLat + cellSize;
                                        if (shifted <= 90.0) {
                                            cellLat = shifted;
                                        }
                                    }
                                } else {
                                    cellLat = shifted;
                                }
                                // Longitude gets the same half-cell test, with no range limit.
                                double lonLimit = lon + halfCell;
                                double cellLon = refCell.lon;
                                if (lonLimit < cellLon) {
                                    cellLon -= cellSize;
                                } else if (lon - halfCell > cellLon) {
                                    cellLon += cellSize;
                                }
                                LatLng recovered = new LatLng(cellLat, cellLon);
                                target = new Target(recovered, name, null);
                            }
                        }
                    }
                }
                // Null when nothing could be parsed; otherwise a Target whose location may still
                // be null.
                return target;
            }
        }
    }
}
