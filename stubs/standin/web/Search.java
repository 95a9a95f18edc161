/*
 * Part of the local web stand-in (see WebStandIn): Nominatim (/search, /reverse) and Photon (/api/, /reverse)
 * answered from places.tsv (plus the roads of roads.tsv). A query matches a place when its words match the place's
 * name, address or category words (categories.tsv); Nominatim's "[key=value]" asks for a category; viewbox/bounded
 * and Photon's bbox/osm_tag filter; lat/lon ranks nearer places first; reverse gives the nearest road and area.
 */
package standin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.web.Data.Place;
import standin.web.WebStandIn.Req;
import standin.web.WebStandIn.Resp;

/**
 * Routes each request by host and by path with trailing slashes removed: photon.komoot.io gets
 * Photon's search and reverse, any other host gets Nominatim's, and unknown paths get a 404. Both
 * searches share match, which scores every place against the query words and sorts by score, then
 * by importance. Nominatim then puts viewbox hits first, or drops the rest when bounded. Photon
 * filters by bbox and osm_tag and, given lat and lon, re-sorts equal scores by distance. Results
 * are built from the same Place fields by nominatimPlace or feature and cut at the limit
 * parameter.
 */
final class Search implements WebStandIn.Handler {
    private static final Pattern SPECIAL = Pattern.compile("\\[\\s*([a-z_]+)\\s*=\\s*([a-z_]+)\\s*\\]");
    private final Data data;

    Search(Data data) {
        this.data = data;
    }

    @Override
    public Resp handle(Req req) {
        boolean photon = req.host.equals("photon.komoot.io");
        String path = req.path.replaceAll("/+$", "");
        if (photon && path.equals("/api")) return photon(req);
        if (photon && path.equals("/reverse")) return photonReverse(req);
        if (!photon && (path.equals("/search") || path.equals("/search.php"))) return nominatim(req);
        if (!photon && (path.equals("/reverse") || path.equals("/reverse.php"))) return reverse(req);
        return Resp.error(404, "unknown path " + req.path);
    }

    // ---- matching ----

    private static final class Hit {
        Place place;
        int score;
    }

    static List<String> words(String text) {
        List<String> w = new ArrayList<>();
        for (String s : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!s.isEmpty()) w.add(s);
        return w;
    }

    private static boolean wordMatches(String token, Set<String> words, boolean prefix) {
        for (String w : words) {
            if (w.equals(token) || (token.endsWith("s") && w.equals(token.substring(0, token.length() - 1)))) return true;
            if (prefix && token.length() >= 3 && w.startsWith(token)) return true;
        }
        return false;
    }

    /**
     * Places matching the query, best first. Strict (Nominatim): every word must match; lenient (Photon): two words
     * of three. A name word counts 3, a category word 2, an address word 1.
     */
    private List<Hit> match(String query, boolean lenient) {
        String category = null;
        Matcher m = SPECIAL.matcher(query.toLowerCase(Locale.ROOT));
        if (m.find()) {
            category = m.group(1) + ":" + m.group(2);
            query = m.replaceAll(" ");
        }
        List<String> tokens = words(query);
        List<Hit> hits = new ArrayList<>();
        if (tokens.isEmpty() && category == null) return hits;
        int need = lenient ? (int) Math.ceil(tokens.size() * 2 / 3.0) : tokens.size();
        for (Place p : data.places) {
            if (category != null && !(p.key() + ":" + p.value()).equals(category)) continue;
            Set<String> name = new LinkedHashSet<>(words(p.name));
            Set<String> cat = data.wordsOf(p);
            Set<String> addr = new LinkedHashSet<>(words(String.join(" ", p.housenumber, p.street, p.suburb,
                    p.city, p.state, p.postcode, p.country)));
            int matched = 0, score = 0;
            for (String t : tokens) {
                if (wordMatches(t, name, lenient)) score += 3;
                else if (wordMatches(t, cat, lenient)) score += 2;
                else if (wordMatches(t, addr, lenient)) score += 1;
                else continue;
                matched++;
            }
            if (matched < need || (tokens.isEmpty() ? category == null : matched == 0)) continue;
            Hit h = new Hit();
            h.place = p;
            h.score = score;
            hits.add(h);
        }
        hits.sort(Comparator.comparingInt((Hit h) -> -h.score).thenComparingDouble(h -> -importance(h.place)));
        return hits;
    }

    static double importance(Place p) {
        switch (p.key()) {
            case "place": return p.value().equals("city") ? 0.8 : 0.55;
            case "railway": return 0.5;
            case "highway": return 0.3;
            default: return 0.4;
        }
    }

    private static double[] box(Place p) {
        double dLat = p.radiusM / 111320.0, dLon = p.radiusM / (111320.0 * Math.max(0.1, Math.cos(Math.toRadians(p.lat))));
        return new double[]{p.lat - dLat, p.lat + dLat, p.lon - dLon, p.lon + dLon}; // south, north, west, east
    }

    private static double[] numbers(String csv, int n) {
        String[] f = csv.split(",");
        if (f.length != n) throw new IllegalArgumentException("expected " + n + " numbers: " + csv);
        double[] d = new double[n];
        for (int k = 0; k < n; k++) d[k] = Double.parseDouble(f[k].trim());
        return d;
    }

    private static int limit(Req req, int dflt, int max) {
        String l = req.param("limit");
        return l.isEmpty() ? dflt : Math.max(1, Math.min(max, Integer.parseInt(l.trim())));
    }

    private static String coord(double d) {
        return String.format(Locale.US, "%.7f", d);
    }

    /**
     * Only India, United Kingdom and Germany get their ISO 3166-1 alpha-2 code. Any other country
     * name gives its first two letters in lower case, so Spain gives sp where Nominatim would give
     * es, and an empty name gives an empty code.
     */
    static String countryCode(String country) {
        switch (country) {
            case "India": return "in";
            case "United Kingdom": return "gb";
            case "Germany": return "de";
            default: return country.isEmpty() ? "" : country.substring(0, 2).toLowerCase(Locale.ROOT);
        }
    }

    // ---- Nominatim ----

    private Resp nominatim(Req req) {
        String q = req.param("q").trim();
        if (q.isEmpty()) return Resp.error(400, "Nominatim needs a q parameter");
        int limit = limit(req, 10, 40);
        double[] vb = req.param("viewbox").isEmpty() ? null : numbers(req.param("viewbox"), 4);
        boolean bounded = req.param("bounded").equals("1");
        // viewbox is x1,y1,x2,y2: any two opposite corners
        double west = 0, east = 0, south = 0, north = 0;
        if (vb != null) {
            west = Math.min(vb[0], vb[2]);
            east = Math.max(vb[0], vb[2]);
            south = Math.min(vb[1], vb[3]);
            north = Math.max(vb[1], vb[3]);
        }
        List<Hit> hits = match(q, false);
        List<Object> out = new ArrayList<>();
        List<Hit> inBox = new ArrayList<>(), outside = new ArrayList<>();
        for (Hit h : hits) {
            boolean in = vb != null && h.place.lat >= south && h.place.lat <= north && h.place.lon >= west && h.place.lon <= east;
            if (in) inBox.add(h);
            else if (!bounded || vb == null) outside.add(h);
        }
        // Without bounded=1 the viewbox only ranks: places inside it come first.
        List<Hit> ordered = new ArrayList<>(inBox);
        ordered.addAll(outside);
        boolean details = req.param("addressdetails").equals("1");
        for (Hit h : ordered) {
            if (out.size() >= limit) break;
            out.add(nominatimPlace(h.place, details));
        }
        return Resp.json(out);
    }

    private Map<String, Object> nominatimPlace(Place p, boolean details) {
        double[] b = box(p);
        Map<String, Object> o = Json.obj(
                "place_id", 100000 + p.id,
                "licence", "Data: web stand-in (made-up map)",
                "osm_type", p.key().equals("place") || p.key().equals("highway") ? "way" : "node",
                "osm_id", 9000000 + p.id,
                "lat", coord(p.lat),
                "lon", coord(p.lon),
                "class", p.key(),
                "type", p.value(),
                "place_rank", p.key().equals("place") ? (p.value().equals("city") ? 16 : 20) : 30,
                "importance", importance(p),
                "addresstype", p.value(),
                "name", p.name,
                "display_name", displayName(p),
                "boundingbox", Arrays.asList(coord(b[0]), coord(b[1]), coord(b[2]), coord(b[3])));
        if (details) o.put("address", address(p));
        return o;
    }

    private static String displayName(Place p) {
        Set<String> parts = new LinkedHashSet<>();
        parts.add(p.name);
        for (String s : new String[]{p.housenumber, p.street, p.suburb, p.city, p.state, p.postcode, p.country}) {
            if (!s.isEmpty()) parts.add(s);
        }
        return String.join(", ", parts);
    }

    private static Map<String, Object> address(Place p) {
        Map<String, Object> a = Json.obj();
        if (!p.key().equals("place") && !p.key().equals("highway")) a.put(p.value(), p.name);
        if (p.key().equals("highway")) a.put("road", p.name);
        if (!p.housenumber.isEmpty()) a.put("house_number", p.housenumber);
        if (!p.street.isEmpty()) a.put("road", p.street);
        if (!p.suburb.isEmpty() && !p.suburb.equals(p.name)) a.put("suburb", p.suburb);
        if (!p.city.isEmpty()) a.put("city", p.city);
        if (!p.state.isEmpty()) a.put("state", p.state);
        if (!p.postcode.isEmpty()) a.put("postcode", p.postcode);
        if (!p.country.isEmpty()) {
            a.put("country", p.country);
            a.put("country_code", countryCode(p.country));
        }
        return a;
    }

    /** Nominatim reverse: the nearest road (zoom 16 and up), the area the point lies in, and its city. */
    private Resp reverse(Req req) {
        double lat = Double.parseDouble(req.param("lat").trim()), lon = Double.parseDouble(req.param("lon").trim());
        int zoom = req.param("zoom").isEmpty() ? 18 : Integer.parseInt(req.param("zoom").trim());
        Place city = within(lat, lon, "place:city");
        if (city == null) return Resp.json(Json.obj("error", "Unable to geocode"));
        Map<String, Object> a = Json.obj();
        List<String> display = new ArrayList<>();
        double outLat = city.lat, outLon = city.lon;
        String kind = "city";
        if (zoom >= 17) {
            Place poi = nearestPoi(lat, lon, 60);
            if (poi != null) {
                a.put(poi.value(), poi.name);
                if (!poi.housenumber.isEmpty()) a.put("house_number", poi.housenumber);
                display.add(poi.name);
                outLat = poi.lat;
                outLon = poi.lon;
                kind = poi.value();
            }
        }
        if (zoom >= 16) {
            Data.Snap s = data.snap(lat, lon);
            if (s != null && s.distM <= 150 && !s.edge.road.cls.equals("roundabout")) {
                a.put("road", s.edge.road.name);
                display.add(s.edge.road.name);
                if (kind.equals("city")) {
                    outLat = s.lat;
                    outLon = s.lon;
                    kind = "road";
                }
            }
        }
        if (zoom >= 14) {
            Place hood = within(lat, lon, "place:neighbourhood");
            if (hood != null) {
                a.put("neighbourhood", hood.name);
                display.add(hood.name);
            }
            Place suburb = within(lat, lon, "place:suburb");
            if (suburb != null) {
                a.put("suburb", suburb.name);
                display.add(suburb.name);
            }
        }
        a.put("city", city.city);
        a.put("state", city.state);
        a.put("postcode", city.postcode);
        a.put("country", city.country);
        a.put("country_code", countryCode(city.country));
        for (String s : new String[]{city.city, city.state, city.postcode, city.country}) if (!s.isEmpty()) display.add(s);
        return Resp.json(Json.obj(
                "place_id", 200000 + Math.abs((coord(outLat) + coord(outLon)).hashCode() % 100000),
                "licence", "Data: web stand-in (made-up map)",
                "lat", coord(outLat),
                "lon", coord(outLon),
                "addresstype", kind,
                "display_name", String.join(", ", new LinkedHashSet<>(display)),
                "address", a));
    }

    /** The nearest place of the category whose radius covers the point. */
    private Place within(double lat, double lon, String category) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : data.places) {
            if (!p.category.equals(category)) continue;
            double d = Data.distanceM(lat, lon, p.lat, p.lon);
            if (d <= p.radiusM && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private Place nearestPoi(double lat, double lon, double maxM) {
        Place best = null;
        double bestD = maxM;
        for (Place p : data.places) {
            if (p.key().equals("place") || p.key().equals("highway")) continue;
            double d = Data.distanceM(lat, lon, p.lat, p.lon);
            if (d <= bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // ---- Photon ----

    private Resp photon(Req req) {
        String q = req.param("q").trim();
        if (q.isEmpty()) return Resp.json(400, Json.obj("message", "missing search term 'q': /?q=berlin"));
        int limit = limit(req, 15, 50);
        double[] bbox = req.param("bbox").isEmpty() ? null : numbers(req.param("bbox"), 4); // minLon,minLat,maxLon,maxLat
        String tag = req.param("osm_tag");
        boolean near = !req.param("lat").isEmpty() && !req.param("lon").isEmpty();
        double lat = near ? Double.parseDouble(req.param("lat")) : 0, lon = near ? Double.parseDouble(req.param("lon")) : 0;
        List<Hit> hits = new ArrayList<>();
        for (Hit h : match(q, true)) {
            Place p = h.place;
            if (bbox != null && (p.lon < bbox[0] || p.lat < bbox[1] || p.lon > bbox[2] || p.lat > bbox[3])) continue;
            if (!tag.isEmpty() && !tagMatches(tag, p)) continue;
            hits.add(h);
        }
        // With a location, relevance first, then the nearer place.
        if (near) {
            hits.sort(Comparator.comparingInt((Hit h) -> -h.score)
                    .thenComparingDouble(h -> Data.distanceM(lat, lon, h.place.lat, h.place.lon)));
        }
        List<Object> features = new ArrayList<>();
        for (Hit h : hits) {
            if (features.size() >= limit) break;
            features.add(feature(h.place));
        }
        return Resp.json(Json.obj("features", features, "type", "FeatureCollection"));
    }

    private static boolean tagMatches(String tag, Place p) {
        boolean not = tag.startsWith("!");
        String t = not ? tag.substring(1) : tag;
        boolean yes = t.contains(":") ? (p.key() + ":" + p.value()).equals(t) || (t.startsWith(":") && p.value().equals(t.substring(1)))
                : p.key().equals(t);
        return yes != not;
    }

    private Resp photonReverse(Req req) {
        double lat = Double.parseDouble(req.param("lat").trim()), lon = Double.parseDouble(req.param("lon").trim());
        int limit = limit(req, 1, 50);
        List<Place> all = new ArrayList<>(data.places);
        all.sort(Comparator.comparingDouble(p -> Data.distanceM(lat, lon, p.lat, p.lon)));
        List<Object> features = new ArrayList<>();
        for (Place p : all) {
            if (features.size() >= limit) break;
            if (!p.key().equals("place") || Data.distanceM(lat, lon, p.lat, p.lon) < 1000) features.add(feature(p));
        }
        return Resp.json(Json.obj("features", features, "type", "FeatureCollection"));
    }

    private static Map<String, Object> feature(Place p) {
        Map<String, Object> props = Json.obj(
                "osm_type", p.key().equals("place") || p.key().equals("highway") ? "W" : "N",
                "osm_id", 9000000 + p.id,
                "osm_key", p.key(),
                "osm_value", p.value(),
                "type", p.key().equals("highway") ? "street" : p.key().equals("place")
                        ? (p.value().equals("city") ? "city" : "district") : "house",
                "name", p.name);
        if (!p.housenumber.isEmpty()) props.put("housenumber", p.housenumber);
        if (!p.street.isEmpty()) props.put("street", p.street);
        if (!p.suburb.isEmpty() && !p.suburb.equals(p.name)) props.put("district", p.suburb);
        if (!p.postcode.isEmpty()) props.put("postcode", p.postcode);
        if (!p.city.isEmpty() && !p.city.equals(p.name)) props.put("city", p.city);
        if (!p.state.isEmpty()) props.put("state", p.state);
        if (!p.country.isEmpty()) {
            props.put("country", p.country);
            props.put("countrycode", countryCode(p.country).toUpperCase(Locale.ROOT));
        }
        if (p.key().equals("place")) {
            double[] b = box(p);
            props.put("extent", Arrays.asList(b[2], b[1], b[3], b[0]));
        }
        return Json.obj(
                "geometry", Json.obj("coordinates", Arrays.asList(p.lon, p.lat), "type", "Point"),
                "type", "Feature",
                "properties", props);
    }
}
