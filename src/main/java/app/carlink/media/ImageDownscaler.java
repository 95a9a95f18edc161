/*
 * Narrows images to at most twice halfMaxSize in width while decoding, keeping the aspect ratio,
 * and makes the decoder use software allocation.
 */
package app.carlink.media;

import android.graphics.ImageDecoder;

import kotlin.jvm.internal.Intrinsics;

public final class ImageDownscaler implements ImageDecoder.OnHeaderDecodedListener {
    public final int halfMaxSize;

    public ImageDownscaler(int halfMaxSize) {
        this.halfMaxSize = halfMaxSize;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(source, "<anonymous parameter 2>");
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        int width = info.getSize().getWidth();
        // Images no wider than the limit keep their size. Example: halfMaxSize 256 gives a 512
        // limit, so 2048×1536 becomes 512×384.
        if (width > this.halfMaxSize * 2) {
            // The product is computed in long to avoid int overflow, and the height is floored at
            // 1 so very wide images still get a valid size.
            int height = (int) ((((long) this.halfMaxSize) * 2) * ((long) info.getSize().getHeight()) / width);
            if (height < 1) {
                height = 1;
            }
            decoder.setTargetSize(this.halfMaxSize * 2, height);
        }
    }
}
