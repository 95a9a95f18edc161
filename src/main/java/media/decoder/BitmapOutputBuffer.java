/*
 * Output buffer that carries a decoded Bitmap; calling g() returns it to the free pool of its
 * owning decoder.
 */
package media.decoder;

import android.graphics.Bitmap;

public final class BitmapOutputBuffer extends H.h_2 {

	public final AsyncMediaDecoder owner;

	public Bitmap bitmap;
	public BitmapOutputBuffer(AsyncMediaDecoder asyncMediaDecoder) {
		this.owner = asyncMediaDecoder;
	}

	@Override public void g() {
		owner.releaseOutputBuffer(this);
	}
}
