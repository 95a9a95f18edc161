/*
 * Turns a link or pasted text into a Target by trying sources in a fixed priority: a geo: URI, a
 * place pin's data pair, the last directions waypoint, coordinate-shaped query parameters, any
 * decimal or DMS pair in the decoded URL text, text-shaped path or query parts, the map viewport,
 * and finally the /place/ name as a search. Decoding keeps '+' literal and cleanup turns it into a
 * space. Coordinates win over text wherever both are present, and names that themselves parse as
 * coordinates are dropped.
 */
package app.geo;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Parses Google Maps and geo: URLs and plain text into coordinates, place names or search text. */
public abstract class PlaceUrlParser {

	// Target for a maps or geo: URL; null if it can't be parsed
	public static Target parseGoogleUrl(String url) {
		// The pattern is anchored, so only input that starts with geo: takes this branch, and that
		// branch always returns.
		MatchResult matchGeoUri = geoUriPattern.find(url, 0);
		if (matchGeoUri != null) {
			String label = null;
			// The q parameter carries a label or search text. It is decoded and its '+' signs
			// become spaces, so q=Cafe+Rome gives Cafe Rome.
			MatchResult matchQ = new Regex("[?&]q=([^&]+)").find(url, 0);
			if (matchQ != null && matchQ.getGroupValues().get(1) != null) {
				String decoded = decodeQuery(matchQ.getGroupValues().get(1));
				label = cleanQueryText(decoded);
			}
			double lat = Double.parseDouble(matchGeoUri.getGroupValues().get(1));
			double lng = Double.parseDouble(matchGeoUri.getGroupValues().get(2));
			// 0,0 counts as no coordinate: geo:0,0?q=Cafe+Rome falls through to placeFromText and
			// yields a search for Cafe Rome, or coordinates if the label holds them.
			if (lat != 0 || lng != 0) {
				// Label text before any "(...)" part, unless it is itself a coordinate
				String name = label == null ? null
						: StringsKt.trim((CharSequence) StringsKt.substringBefore(label, '(', label)).toString();
				// For geo:1.2839,103.8603?q=1.2839,103.8603(Pin) the text before '(' parses as a
				// coordinate, so no name is kept.
				if (name == null || name.length() <= 0 || parse(name) != null) {
					name = null;
				}
				return new Target(new LatLng(lat, lng), name, null);
			}
			if (label != null) {
				return placeFromText(label);
			}
			return null;
		}
		// The query string is cut off before path patterns run, so parameters cannot leak into
		// names; the name found here is reused by several later branches.
		String path = StringsKt.substringBefore(url, '?', url);
		String pathDecoded = decodeQuery(path);
		MatchResult matchPlacePath = placeNamePattern.find(pathDecoded, 0);
		String placeName = null;
		if (matchPlacePath != null && matchPlacePath.getGroupValues().get(1) != null) {
			placeName = cleanQueryText(matchPlacePath.getGroupValues().get(1));
		}
		// Pin data is searched in the raw URL and outranks the viewport; the place name is
		// attached only when it is not itself a coordinate.
		MatchResult matchPlaceDataAlt = placeDataAltPattern.find(url, 0);
		if (matchPlaceDataAlt != null) {
			return new Target(
					new LatLng(Double.parseDouble(matchPlaceDataAlt.getGroupValues().get(1)),
							Double.parseDouble(matchPlaceDataAlt.getGroupValues().get(2))),
					placeName != null && parse(placeName) == null ? placeName : null, null);
		}
		if (pathDecoded.contains("/dir/")) {
			// Only the last pair is kept, matching the last waypoint. Its groups are longitude
			// then latitude, so group 2 is passed as latitude.
			Iterator<MatchResult> dataMatches = placeDataPattern.findAll(url, 0).iterator();
			MatchResult lastDataMatch = null;
			while (dataMatches.hasNext()) {
				lastDataMatch = dataMatches.next();
			}
			if (lastDataMatch != null) {
				MatchResult matchDirPlace = directionsPattern.find(pathDecoded, 0);
				String dirName = null;
				if (matchDirPlace != null && matchDirPlace.getGroupValues().get(1) != null) {
					dirName = cleanQueryText(matchDirPlace.getGroupValues().get(1));
				}
				return new Target(new LatLng(Double.parseDouble(lastDataMatch.getGroupValues().get(2)),
						Double.parseDouble(lastDataMatch.getGroupValues().get(1))),
						dirName != null && parse(dirName) == null ? dirName : null, null);
			}
			// Without waypoint data, the last real path segment after /dir/ is tried as a
			// coordinate; a plain text segment falls through to the later branches.
			List<String> segments = StringsKt.split(
					StringsKt.substringAfter(pathDecoded, "/dir/", pathDecoded), new char[]{'/'}, false, 0);
			// Find last non-blank segment that isn't a data= or @ segment
			String lastSegment = null;
			ListIterator<String> listIterator = segments.listIterator(segments.size());
			while (listIterator.hasPrevious()) {
				String it = listIterator.previous();
				if (!StringsKt.isBlank(it) && !it.startsWith("data=") && !it.startsWith("@")) {
					lastSegment = it;
					break;
				}
			}
			if (lastSegment != null) {
				String cleaned = cleanQueryText(lastSegment);
				LatLng dirCoord = parse(cleaned);
				if (dirCoord != null) {
					return new Target(dirCoord, null, null);
				}
			}
		}
		// An optional loc: prefix is accepted, so ?q=loc:37.4,-122.1 gives 37.4, -122.1 with any
		// /place/ name attached.
		MatchResult matchQueryCoord = queryCoordPattern.find(url, 0);
		if (matchQueryCoord != null) {
			return new Target(
					new LatLng(Double.parseDouble(matchQueryCoord.getGroupValues().get(1)),
							Double.parseDouble(matchQueryCoord.getGroupValues().get(2))),
					placeName, null);
		}
		// Path and query are decoded separately and joined with a space so parse can find a
		// decimal or DMS pair anywhere in the link outside the viewport, with its range check on
		// decimal pairs.
		String combined = decodeQuery(atCoordPattern.replace(path, "/")) + " "
				+ decodeQuery(StringsKt.substringAfter(url, '?', ""));
		LatLng combinedCoord = parse(combined);
		if (combinedCoord != null) {
			return new Target(combinedCoord, null, null);
		}
		// Text fallbacks run only without a /place/ name, in the order directions waypoint, search
		// path, query parameter. Each returns coordinates if its text parses, else a search query.
		if (placeName == null) {
			MatchResult matchDirText = directionsPattern.find(pathDecoded, 0);
			if (matchDirText != null) {
				String dirTextRaw = matchDirText.getGroupValues().get(1);
				if (dirTextRaw != null) {
					String dirText = cleanQueryText(dirTextRaw);
					return placeFromText(dirText);
				}
			}
			MatchResult matchSearchText = searchTextPattern.find(pathDecoded, 0);
			if (matchSearchText != null) {
				String searchRaw = matchSearchText.getGroupValues().get(1);
				if (searchRaw != null) {
					String searchText = cleanQueryText(searchRaw);
					return placeFromText(searchText);
				}
			}
			MatchResult matchQueryText = queryTextPattern.find(url, 0);
			if (matchQueryText != null) {
				String queryRaw = matchQueryText.getGroupValues().get(1);
				if (queryRaw != null) {
					// This text comes from the raw URL, so unlike the path matches it still needs
					// decoding here.
					String queryText = cleanQueryText(decodeQuery(queryRaw));
					return placeFromText(queryText);
				}
			}
		}
		// The viewport center is used only after every earlier branch returned nothing.
		MatchResult atMatch = atCoordPattern.find(url, 0);
		if (atMatch != null) {
			return new Target(new LatLng(Double.parseDouble(atMatch.getGroupValues().get(1)),
					Double.parseDouble(atMatch.getGroupValues().get(2))), placeName, null);
		}
		if (placeName != null) {
			// A /place/ name with no coordinate anywhere becomes a plain search query.
			return new Target(null, null, placeName);
		}
		return null;
	}

	// Unwraps a Google consent page URL to the URL in its continue parameter.
	public static String unwrapConsentUrl(String url) {
		// Only the first continue parameter is used, decoded once. Any other URL, or a consent URL
		// without that parameter, is returned unchanged.
		if (url.contains("consent.google")) {
			MatchResult matchCont = new Regex("[?&]continue=([^&]+)").find(url, 0);
			if (matchCont != null) {
				return decodeQuery(matchCont.getGroupValues().get(1));
			}
		}
		return url;
	}

	// Coordinates from decimal or DMS text; null when nothing parses.
	public static LatLng parse(String raw) {
		// '+' becomes a space first so 1.2839,+103.8603 still matches, since the pattern allows
		// whitespace around the comma.
		String text = raw.replace('+', ' ');
		MatchResult m = decimalPairPattern.find(text, 0);
		if (m != null) {
			double lat = Double.parseDouble(m.getGroupValues().get(1));
			double lng = Double.parseDouble(m.getGroupValues().get(2));
			// An out-of-range decimal pair is not returned and falls through to the DMS attempt.
			if (lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180) {
				return new LatLng(lat, lng);
			}
		}
		MatchResult dms = dmsPattern.find(text, 0);
		if (dms != null) {
			List<String> groups = dms.getGroupValues();
			return new LatLng(
					dmsToDegrees(groups.get(1), groups.get(2), groups.get(3), groups.get(4)),
					dmsToDegrees(groups.get(5), groups.get(6), groups.get(7), groups.get(8)));
		}
		return null;
	}

	public static final double dmsToDegrees(String degrees, String minutes, String seconds, String hemisphere) {
		// 1°17'2.04"N gives 1 + 17/60 + 2.04/3600 = 1.2839; S and W hemispheres negate the sum.
		double value = Double.parseDouble(degrees)
				+ Double.parseDouble(minutes) / 60 + Double.parseDouble(seconds) / 3600;
		return hemisphere.equals("S") || hemisphere.equals("W") ? -value : value;
	}

	// URL-decodes the text while keeping literal '+' signs.
	public static String decodeQuery(String raw) {
		try {
			// '+' is escaped as %2B so the decoder keeps it literal instead of turning it into a
			// space. Malformed percent escapes make the decoder throw, and the raw text is then
			// returned.
			return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (Exception unused) {
			return raw;
		}
	}

	// A Target for coordinates in the text, else for the text as a search query.
	public static Target placeFromText(String text) {
		LatLng coord = parse(text);
		if (coord != null) {
			return new Target(coord, null, null);
		}
		return new Target(null, null, text);
	}

	// Turns '+' signs into spaces and trims whitespace.
	public static String cleanQueryText(String raw) {
		return StringsKt.trim((CharSequence) raw.replace('+', ' ')).toString();
	}

	// Raw http(s) / geo: URLs in free text.
	public static final Regex urlPattern = new Regex(
			"(?:https?://|geo:)\\S+");
	// Latitude and longitude at the start of a geo: URI.
	public static final Regex geoUriPattern = new Regex(
			"^geo:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
	// Directions waypoint data `!1d<lng>!2d<lat>` (longitude first).
	public static final Regex placeDataPattern = new Regex(
			"!1d(-?\\d+(?:\\.\\d+)?)!2d(-?\\d+(?:\\.\\d+)?)");
	// Decimal `lat, lng`, e.g. `(1.2839, 103.8603)` or `1.2839, 103.8603`.
	public static final Regex decimalPairPattern = new Regex(
			"(?<![\\d.])(-?\\d{1,2}\\.\\d{3,})\\s*,\\s*(-?\\d{1,3}\\.\\d{3,})(?![\\d.])");
	// Degrees-minutes-seconds pair with N/S and E/W hemispheres.
	public static final Regex dmsPattern = new Regex(
			"(\\d{1,2})°\\s*(\\d{1,2})['′]\\s*(\\d{1,2}(?:\\.\\d+)?)[\"″]?\\s*([NS])[\\s,]+"
					+ "(\\d{1,3})°\\s*(\\d{1,2})['′]\\s*(\\d{1,2}(?:\\.\\d+)?)[\"″]?\\s*([EW])");
	// Place-pin data `!3d<lat>!4d<lng>` (latitude first).
	public static final Regex placeDataAltPattern = new Regex(
			"!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)");
	// Map viewport: `/@<lat>,<lng>,...`.
	public static final Regex atCoordPattern = new Regex(
			"/@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
	// Coordinate-shaped query params: `?q=37.4,-122.1`, `?ll=`, `?center=`, `?destination=`, `?daddr=`, `?sll=`.
	public static final Regex queryCoordPattern = new Regex(
			"[?&](?:q|query|ll|center|destination|daddr|sll)=(?:loc:)?(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
	// Text-shaped query params: `?q=<text>`, `?query=`, `?destination=`, `?daddr=`.
	public static final Regex queryTextPattern = new Regex(
			"[?&](?:q|query|destination|daddr)=([^&#]+)");
	// First place name: `/place/<name>`.
	public static final Regex placeNamePattern = new Regex(
			"/place/([^/@?#]+)");
	// Search text: `/search/<text>`.
	public static final Regex searchTextPattern = new Regex(
			"/search/([^/@?#]+)");
	// Last waypoint of a directions path: `/dir/.../<name>` followed by `@`, `data=`, a query, a fragment or the end.
	public static final Regex directionsPattern = new Regex(
			"/dir/(?:[^/@?#]*/)*(?!data=)([^/@?#]+)/?(?:@|data=|\\?|#|$)");

	// Map-page Google URLs (`google.<tld>`, optional www.) in raw HTML and JavaScript.
	public static final Regex googleMapsUrlPattern = new Regex(
			"https://(?:www\\.)?google\\.[a-z.]+/maps/[^\"'\\s<>\\\\]+");
}
