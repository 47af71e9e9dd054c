package com.melvora.core.server.character;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Codec dos blobs de estado de personagem: NBT gzip em Base64 como valor
 * string, e o envelope indexado {@code {providers: {id: tag}}}. Os limites de
 * tamanho são coerentes: uma gravação nunca produz blob maior que o teto
 * aceito na leitura.
 */
public final class CharacterSnapshotCodec {
    public static final int MAX_ENCODED = 8 * 1024 * 1024;
    static final String PROVIDERS = "providers";

    private CharacterSnapshotCodec() {
    }

    /** Codifica uma CompoundTag em Base64(gzip(NBT)). */
    public static String encode(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(bytes)))) {
            // A null tag is written as an empty compound, so decode always has something to read.
            NbtIo.m_128941_(tag == null ? new CompoundTag() : tag, out);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        String encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
        // The size is checked on the Base64 text, the same measure decode uses. An encoded blob
        // that passes here therefore passes decode's check.
        if (encoded.length() > MAX_ENCODED) {
            throw new IllegalStateException("snapshot grande demais: " + encoded.length() + " caracteres");
        }
        return encoded;
    }

    /** Decodifica o inverso de {@link #encode}; vazio/nulo vale um compound vazio. */
    public static CompoundTag decode(String encoded) {
        // null and "" decode to an empty compound, the counterpart of encoding null.
        if (encoded == null || encoded.isEmpty()) {
            return new CompoundTag();
        }
        // The length is checked before Base64 decoding, so oversized input is refused without
        // allocating its bytes.
        if (encoded.length() > MAX_ENCODED) {
            throw new IllegalArgumentException("snapshot grande demais");
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("snapshot não é base64", invalid);
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new ByteArrayInputStream(raw))))) {
            return NbtIo.m_128928_(in);
        } catch (IOException | RuntimeException invalid) {
            throw new IllegalArgumentException("snapshot corrompido: " + invalid.getMessage(), invalid);
        }
    }

    /** Envelope indexado: um tag por fonte. */
    public static CompoundTag wrap(Map<String, CompoundTag> parts) {
        CompoundTag root = new CompoundTag();
        CompoundTag providers = new CompoundTag();
        // Each part is copied into the envelope, so later changes to the caller's tags do not
        // affect it; null becomes an empty compound.
        parts.forEach((id, data) -> providers.m_128365_(id, data == null ? new CompoundTag() : data.m_6426_()));
        root.m_128365_(PROVIDERS, providers);
        return root;
    }

    /** Tags por fonte de um envelope; entradas que não são compound ficam fora do mapa. */
    public static Map<String, CompoundTag> unwrap(CompoundTag root) {
        Map<String, CompoundTag> parts = new LinkedHashMap<>();
        if (root == null || !root.m_128425_(PROVIDERS, 10)) {
            return parts;
        }
        CompoundTag providers = root.m_128469_(PROVIDERS);
        for (String id : providers.m_128431_()) {
            if (providers.m_128425_(id, 10)) {
                // Returned tags are copies, independent of the envelope.
                parts.put(id, providers.m_128469_(id).m_6426_());
            }
        }
        return parts;
    }
}
