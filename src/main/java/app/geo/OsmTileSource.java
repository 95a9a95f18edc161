/*
 * Stateless function object with two unrelated jobs. The one-argument invoke returns the whole
 * matched text of a regex match, and the three-argument invoke builds an OpenStreetMap raster tile
 * address from zoom, x and y.
 */
package app.geo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.text.MatchResult;

/**
 * Maps a regex match to its matched text, and tile coordinates to standard OSM raster tiles:
 * https://tile.openstreetmap.org/{z}/{x}/{y}.png
 */
public final class OsmTileSource implements Function1<MatchResult, String>, Function3<Integer, Integer, Integer, String> {

	public static final OsmTileSource INSTANCE = new OsmTileSource();
	public static final OsmTileSource TILE_URL = new OsmTileSource();

	@Override
	public String invoke(MatchResult match) {
		return match.getValue();
	}

	@Override
	public String invoke(Integer zoom, Integer x, Integer y) {
		// Zoom 12, x 3000 and y 1500 give the path /12/3000/1500.png on the tile host.
		return "https://tile.openstreetmap.org/" + zoom.intValue() + "/" + x.intValue() + "/" + y.intValue() + ".png";
	}
}
