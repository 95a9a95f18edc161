/*
 * Runs one Photon keyword search inside a bounding box as a Callable, so that searchPhoton can
 * submit one per keyword to a thread pool and merge the parsed places.
 */
package app.geo;

import app.ui.NetworkClient;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PhotonQuery implements Callable {
    public final String bbox;
    public final String tag;
    public final String word;

    /**
     * The arguments arrive as word, tag, bbox, which is the order searchPhoton passes them.
     */
    public PhotonQuery(String str, String str2, String str3) {
        this.word = str;
        this.tag = str2;
        this.bbox = str3;
    }

    @Override
    public final Object call() throws UnsupportedEncodingException {
        String str = this.word;
        Intrinsics.checkNotNullParameter(str, "$w");
        String str2 = this.tag;
        Intrinsics.checkNotNullParameter(str2, "$tag");
        String str3 = this.bbox;
        Intrinsics.checkNotNullParameter(str3, "$bbox");
        // Word and tag are URL-encoded but bbox is appended as given, so it must already be a
        // plain comma-separated list of numbers.
        String concat = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(str, "UTF-8") + "&osm_tag="
                + URLEncoder.encode(str2, "UTF-8") + "&limit=50&bbox=" + str3;
        try {
            return PlaceSearch.parsePhotonFeatures(NetworkClient.fetchText(concat));
        } catch (Exception unused) {
            return CollectionsKt.emptyList();
        }
    }
}
