/*
 * Caps the image data a mesh model may carry. dimensions reads width and height from the header of
 * a PNG or JPEG byte array without decoding any pixels. allowed checks those sizes against
 * per-side limits and a decoded-size limit, and encodedSizeAllowed checks the raw byte count. The
 * decoded size is counted as four bytes per pixel.
 */
package com.melvora.core.client.mesh;

final class MeshImageLimits {
    static final int MAX_WIDTH = 4096;
    static final int MAX_HEIGHT = 4096;
    static final long MAX_DECODED_BYTES_PER_MODEL = 64L * 1024L * 1024L;
    static final long MAX_ENCODED_BYTES_PER_MODEL = 32L * 1024L * 1024L;
    @Deprecated static final long MAX_PIXELS_PER_MODEL = 16L * 1024L * 1024L;

    private MeshImageLimits() {
    }

    /**
     * Returns null for null input, too-short input or an unrecognised format. PNG is recognised by
     * its 8-byte signature plus an IHDR chunk type at offset 12, and JPEG by its two leading
     * marker bytes.
     */
    static Dimensions dimensions(byte[] bytes) {
        if (bytes == null) return null;
        if (bytes.length >= 24
                && (bytes[0] & 0xff) == 0x89
                && bytes[1] == 'P'
                && bytes[2] == 'N'
                && bytes[3] == 'G'
                && bytes[4] == '\r'
                && bytes[5] == '\n'
                && bytes[6] == 0x1a
                && bytes[7] == '\n'
                && bytes[12] == 'I'
                && bytes[13] == 'H'
                && bytes[14] == 'D'
                && bytes[15] == 'R') {
            // IHDR stores width and then height as big-endian 32-bit ints at offsets 16 and 20. A
            // value with the top bit set comes out negative and later fails allowed.
            return new Dimensions(readInt(bytes, 16), readInt(bytes, 20));
        }
        if (bytes.length >= 4
                && (bytes[0] & 0xff) == 0xff
                && (bytes[1] & 0xff) == 0xd8) {
            return jpegDimensions(bytes);
        }
        return null;
    }

    /**
     * Every check must pass, and a null or non-positive side fails. Example: 4096 x 4096 gives
     * 4096*4096*4 = 67,108,864 bytes, exactly the decoded cap, so it is accepted.
     */
    static boolean allowed(Dimensions dimensions) {
        return dimensions != null
                && dimensions.width() > 0
                && dimensions.height() > 0
                && dimensions.width() <= MAX_WIDTH
                && dimensions.height() <= MAX_HEIGHT
                && decodedBytes(dimensions) <= MAX_DECODED_BYTES_PER_MODEL;
    }

    /**
     * Computed in long with multiplyExact, so overflow throws ArithmeticException instead of
     * wrapping. Null maps to Long.MAX_VALUE, which exceeds the decoded cap.
     */
    static long decodedBytes(Dimensions dimensions) {
        if (dimensions == null) return Long.MAX_VALUE;
        return Math.multiplyExact(Math.multiplyExact((long) dimensions.width(), dimensions.height()), 4L);
    }

    /**
     * Rejects an empty array as well as one over 32 MiB.
     */
    static boolean encodedSizeAllowed(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes.length <= MAX_ENCODED_BYTES_PER_MODEL;
    }

    /**
     * Walks the marker segments after the two leading bytes until it finds a start-of-frame
     * segment. It returns null if the data ends, a length is below 2, or a segment would run past
     * the array.
     */
    private static Dimensions jpegDimensions(byte[] bytes) {
        int offset = 2;
        while (offset + 3 < bytes.length) {
            while (offset < bytes.length && (bytes[offset] & 0xff) != 0xff) offset++;
            while (offset < bytes.length && (bytes[offset] & 0xff) == 0xff) offset++;
            if (offset >= bytes.length) return null;
            int marker = bytes[offset++] & 0xff;
            // SOI, EOI and restart markers carry no length field
            if (marker == 0xd8 || marker == 0xd9 || marker >= 0xd0 && marker <= 0xd7) continue;
            if (offset + 1 >= bytes.length) return null;
            // The big-endian segment length counts its own two bytes, so offset + length is where
            // the next marker search starts.
            int length = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
            if (length < 2 || offset + length > bytes.length) return null;
            // start-of-frame segments hold the image size
            boolean sof = marker >= 0xc0 && marker <= 0xc3
                    || marker >= 0xc5 && marker <= 0xc7
                    || marker >= 0xc9 && marker <= 0xcb
                    || marker >= 0xcd && marker <= 0xcf;
            if (sof) {
                if (length < 7) return null;
                // In a frame header the length takes offset and offset+1 and a precision byte sits
                // at offset+2. So height is read at offset+3 and width at offset+5, both as
                // unsigned 16-bit values.
                int height = ((bytes[offset + 3] & 0xff) << 8) | (bytes[offset + 4] & 0xff);
                int width = ((bytes[offset + 5] & 0xff) << 8) | (bytes[offset + 6] & 0xff);
                return new Dimensions(width, height);
            }
            offset += length;
        }
        return null;
    }

    /**
     * Big-endian 32-bit read. The caller has already checked that the array holds at least offset
     * + 4 bytes.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    record Dimensions(int width, int height) {
    }
}
