/*
 * Checks remote icon URLs, resolved addresses and downloaded PNG headers against fixed limits.
 * validate accepts only https URLs on port 443 with a dotted, non-numeric, non-local hostname;
 * publicAddress rejects local, private and reserved ranges; pngDimensions reads width and height
 * from the IHDR header and bounds them. Byte and cache caps are exposed as constants.
 */
package com.melvora.core.api.portal;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class RemoteIconPolicy {
    public static final int MAX_BYTES = 8 * 1024 * 1024; public static final long MAX_CACHE_BYTES = 128L * 1024 * 1024; public static final int MAX_EDGE = 4096;
    private RemoteIconPolicy() {}

    public static String validate(String value) {
        // Empty input is returned as-is without parsing.
        if (value.isEmpty()) return value;
        // The digits-and-dots pattern rejects IPv4 literals; any runtime exception, including the
        // rule failures thrown here, is rewrapped as Invalid iconUrl with the cause kept.
        try { URI uri = URI.create(value); if (value.length() > 2048 || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() != -1 && uri.getPort() != 443) throw new IllegalArgumentException("Icon URL requires HTTPS on port 443 without credentials or fragment"); String host = uri.getHost().toLowerCase(Locale.ROOT); if (!host.contains(".") || host.endsWith(".local") || host.endsWith(".localhost") || host.matches("[0-9.]+")) throw new IllegalArgumentException("Public CDN hostname required"); return value;
        } catch (RuntimeException exception) { throw new IllegalArgumentException("Invalid iconUrl", exception); }
    }

    public static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        // For 16-byte IPv6 addresses, beyond the checks above only the fc00::/7 unique-local block
        // is rejected.
        byte[] bytes = address.getAddress(); int first = bytes[0] & 0xFF; if (bytes.length == 16) return (first & 0xFE) != 0xFC;
        // IPv4 rejects 0.x, 224 and above, 100.64 to 100.127 (shared carrier-grade NAT space) and
        // 169.254.
        return first != 0 && first < 224 && (first != 100 || ((bytes[1] & 0xFF) < 64 || (bytes[1] & 0xFF) > 127)) && (first != 169 || (bytes[1] & 0xFF) != 254);
    }

    public static int[] pngDimensions(byte[] data) {
        // 33 bytes is the 8-byte signature plus the 25-byte IHDR chunk: length, type, 13 data
        // bytes and CRC.
        if (data.length < 33 || data.length > MAX_BYTES) throw new IllegalArgumentException("Icon PNG size");
        // After the PNG signature, the first chunk must be IHDR with a data length of 13.
        var buffer = ByteBuffer.wrap(data); if (buffer.getLong() != 0x89504E470D0A1A0AL || buffer.getInt() != 13 || buffer.getInt() != 0x49484452) throw new IllegalArgumentException("PNG required");
        // Width and height open the IHDR data; ByteBuffer reads big-endian by default, matching
        // PNG's byte order.
        int width = buffer.getInt(), height = buffer.getInt(); if (width < 1 || height < 1 || width > MAX_EDGE || height > MAX_EDGE) throw new IllegalArgumentException("Image dimensions exceed " + MAX_EDGE); return new int[] { width, height };
    }
}
