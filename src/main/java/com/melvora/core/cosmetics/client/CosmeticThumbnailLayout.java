package com.melvora.core.cosmetics.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Pure thumbnail layout used by rendering.
 *
 * <p>Image dimensions are read from the image metadata without decoding pixels. The rendering
 * code applies one scale factor to the original dimensions, so wide, tall, square, 16px and
 * 64px bitmaps never acquire separate scale axes.
 */
final class CosmeticThumbnailLayout {
    record Size(int width, int height) {}

    /**
     * Centered translation and one uniform scale for source pixels, ready for a
     * render state transform of the form translate(x, y), scale(scale).
     */
    record Fit(float x, float y, float scale) {}

    private CosmeticThumbnailLayout() {}

    /**
     * Reads only the first image's dimensions; the stream is consumed but not decoded into pixels.
     */
    static Size readSize(InputStream stream) throws IOException {
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // No registered ImageIO reader recognises the format.
            if (!readers.hasNext()) throw new IOException("Unsupported cosmetic thumbnail");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                if (width <= 0 || height <= 0) throw new IOException("Invalid thumbnail dimensions");
                return new Size(width, height);
            } finally {
                // Readers hold native or cached state, so they are disposed even when reading the
                // size fails.
                reader.dispose();
            }
        }
    }

    /**
     * Fits the source into the box while keeping its aspect ratio; any non-positive size yields
     * scale 0 so nothing is drawn.
     */
    static Fit fit(int x, int y, int width, int height, int sourceWidth, int sourceHeight) {
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return new Fit(x, y, 0F);
        }
        // The smaller axis ratio wins, e.g. 64x32 into 32x32 gives scale 0.5 and a 32x16 result
        // centered with y offset 8.
        float scale = Math.min((float) width / sourceWidth, (float) height / sourceHeight);
        return new Fit(
                x + (width - sourceWidth * scale) / 2F,
                y + (height - sourceHeight * scale) / 2F,
                scale);
    }
}
