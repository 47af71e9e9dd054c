/*
 * Turns a three-dimensional grid of palette indices into a header plus run-length pairs,
 * compresses it with DEFLATE, and reverses this with checks on every field. encode reads the
 * indices in linear order through IndexSource and merges equal neighbours into runs. decode
 * inflates under a size cap, parses the header, passes it to an optional header consumer before
 * any run, then reports runs by start, length and value. Out and In are the growable writer and
 * bounds-checked reader for the 7-bit varints that both sides use.
 */
package com.melvora.core.builder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Shared wire contract for compact multi-state previews, transmitted as an indexed palette with
 * run-length encoded indices.
 *
 * Layout v1, after DEFLATE: varint(version), sizes, palette strings, then run-length
 * varint(count), varint(index). Runs with palette index 0 are not reported to the run consumer.
 */
public final class BuilderPreviewCodec {
    public static final int VERSION = 1;
    /** Upper bound on the inflated size, guarding against decompression bombs. */
    public static final int MAX_INFLATED = 256 * 1024 * 1024;

    private BuilderPreviewCodec() {}

    @FunctionalInterface
    public interface IndexSource { int at(int index); }

    public record Header(int sizeX, int sizeY, int sizeZ, List<String> palette) {
        public long volume() { return (long) sizeX * sizeY * sizeZ; }
    }

    public static byte[] encode(int sizeX, int sizeY, int sizeZ, List<String> palette, IndexSource indices) {
        // Starts at 1024 bytes or 32 per palette entry, whichever is larger; Out grows the buffer
        // when needed.
        Out raw = new Out(Math.max(1024, palette.size() * 32));
        raw.varint(VERSION); raw.varint(sizeX); raw.varint(sizeY); raw.varint(sizeZ);
        raw.varint(palette.size());
        for (String state : palette) {
            // A null palette entry is written with length 0 and so decodes as an empty string.
            byte[] bytes = (state == null ? "" : state).getBytes(StandardCharsets.UTF_8);
            raw.varint(bytes.length); raw.bytes(bytes, bytes.length);
        }
        int volume = sizeX * sizeY * sizeZ;
        // A run grows while the next index equals the current one. For example, indices 0,0,0,5,5
        // are written as the pairs (3,0) and (2,5).
        for (int i = 0; i < volume;) {
            int value = indices.at(i), run = 1;
            while (i + run < volume && indices.at(i + run) == value) run++;
            raw.varint(run); raw.varint(value); i += run;
        }
        // BEST_SPEED favours encoding time over output size.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw.buffer, 0, raw.size); deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, raw.size / 4));
            byte[] chunk = new byte[64 * 1024];
            // After finish(), deflating in 64 KiB chunks until finished drains all of the
            // compressed output.
            while (!deflater.finished()) { int n = deflater.deflate(chunk); out.write(chunk, 0, n); }
            return out.toByteArray();
        } finally { deflater.end(); }
    }

    @FunctionalInterface
    public interface RunConsumer { void run(int start, int length, int value); }

    /** Decodes without a header callback. */
    public static Header decode(byte[] compressed, long maxVolume, RunConsumer consumer) {
        return decode(compressed, maxVolume, null, consumer);
    }

    public static Header decode(byte[] compressed, long maxVolume,
                                Consumer<Header> headerConsumer, RunConsumer consumer) {
        // The whole input is inflated first, under MAX_INFLATED, so header and runs are parsed
        // from memory.
        byte[] data = inflate(compressed);
        In in = new In(data);
        int version = in.varint();
        if (version != VERSION) throw new IllegalArgumentException("Unsupported preview version " + version);
        int sx = in.varint(), sy = in.varint(), sz = in.varint();
        long volume = (long) sx * sy * sz;
        // Every dimension must be positive, and the volume, computed as a long, must not exceed
        // the caller's maxVolume.
        if (sx <= 0 || sy <= 0 || sz <= 0 || volume > maxVolume)
            throw new IllegalArgumentException("Preview size out of range");
        int paletteSize = in.varint();
        // Caps the palette at 1,048,576 entries before the list is allocated with that capacity.
        if (paletteSize < 0 || paletteSize > 1_048_576) throw new IllegalArgumentException("Preview palette too large");
        List<String> palette = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) palette.add(in.utf(in.varint()));
        Header header = new Header(sx, sy, sz, List.copyOf(palette));
        // The header is delivered before any run, so a consumer can size its storage first.
        if (headerConsumer != null) headerConsumer.accept(header);
        for (long position = 0; position < volume;) {
            int run = in.varint(), value = in.varint();
            // A run must be positive, stay inside the volume and name an existing palette index,
            // and with an empty palette only index 0 passes. For example, with volume 10 at
            // position 8, a run of 3 fails.
            if (run <= 0 || position + run > volume || value < 0 || value >= Math.max(1, paletteSize))
                throw new IllegalArgumentException("Corrupt preview run");
            // Runs of index 0 only advance the position; other runs report their start cast to
            // int.
            if (consumer != null && value != 0) consumer.run((int) position, run, value);
            position += run;
        }
        return header;
    }

    private static byte[] inflate(byte[] compressed) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, compressed.length * 4));
            byte[] chunk = new byte[64 * 1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // Stops when nothing was produced and the inflater wants more input or a
                // dictionary, so truncated input returns what was decoded rather than looping.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(chunk, 0, n);
                // Checked after each write, so the output can pass the cap by up to one 64 KiB
                // chunk before this throws.
                if (out.size() > MAX_INFLATED) throw new IllegalArgumentException("Preview too large");
            }
            return out.toByteArray();
        } catch (DataFormatException e) { throw new IllegalArgumentException("Corrupt preview", e); }
        finally { inflater.end(); }
    }

    private static final class Out {
        byte[] buffer; int size;
        Out(int capacity) { buffer = new byte[capacity]; }
        void ensure(int more) {
            // Grows to at least double the current length, or to the exact size needed if that is
            // larger.
            if (size + more > buffer.length) buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + more));
        }
        /**
         * Writes 7 bits per byte, lowest group first, with the high bit meaning more bytes follow.
         * The unsigned shift makes a negative value take five bytes. For example, 300 is written
         * as 0xAC 0x02.
         */
        void varint(int value) { ensure(5); while ((value & ~0x7F) != 0) { buffer[size++] = (byte) ((value & 0x7F) | 0x80); value >>>= 7; } buffer[size++] = (byte) value; }
        void bytes(byte[] data, int length) { ensure(length); System.arraycopy(data, 0, buffer, size, length); size += length; }
    }

    private static final class In {
        final byte[] data; int position;
        In(byte[] data) { this.data = data; }
        /**
         * Reverses Out.varint; a fifth byte that still has its continuation bit set raises shift
         * to 35 and throws.
         */
        int varint() {
            int value = 0, shift = 0;
            while (true) {
                if (position >= data.length) throw new IllegalArgumentException("Truncated preview");
                byte b = data[position++]; value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value; shift += 7;
                if (shift > 28) throw new IllegalArgumentException("Varint too long");
            }
        }
        String utf(int length) {
            // Lengths over 4096 bytes or past the end of the data are rejected before decoding as
            // UTF-8.
            if (length < 0 || position + length > data.length || length > 4096) throw new IllegalArgumentException("Bad preview string");
            String value = new String(data, position, length, StandardCharsets.UTF_8); position += length; return value;
        }
    }
}
