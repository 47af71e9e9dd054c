/*
 * Scans the two schematic folders for supported files, keeps a short-lived sorted cache of them,
 * and sends one chosen file to the server in parts. A call to upload reads the file on a
 * background executor, then begin, on the client thread, stores the bytes and sends BEGIN. An
 * ACCEPTED status lets tick send CHUNK parts, each with a CRC32, and then END. STORED or REJECTED
 * clears the upload, and abort sends ABORT and drops it. All state is static, and a non-null
 * uploading array blocks a second upload.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side list of schematic files players can upload to the server. Supports
 * .schem, .schematic, .litematic and .nbt files found in the two standard schematic
 * folders.
 */
public final class LocalSchematics {
    /**
     * The name is the path relative to its root, with forward slashes, and is used for display and
     * sorting.
     */
    public record Entry(Path path, String name, long size, long modified) {}

    private static List<Entry> cache = List.of();
    private static long scannedAt;
    /**
     * Bytes of the file in flight. It stays set after END until the server replies STORED or
     * REJECTED, so busy() stays true until then.
     */
    private static byte[] uploading;
    private static int uploadId;
    /**
     * Offset of the next chunk to send, and also the numerator of progress().
     */
    private static long sent;
    /**
     * Gates tick: chunks flow only between ACCEPTED and END.
     */
    private static boolean accepted;
    private static String uploadName = "";

    private LocalSchematics() {}

    public static List<Path> roots() {
        Path game = Minecraft.m_91087_().f_91069_.toPath();
        return List.of(
                game.resolve("schematics"),
                game.resolve("config").resolve("worldedit").resolve("schematics"));
    }

    /**
     * Within 5000 ms of the last scan, and unless refresh is set, the cached list is returned
     * without touching the disk.
     */
    public static List<Entry> list(boolean refresh) {
        long now = Util.m_137550_();
        if (!refresh && now - scannedAt < 5000) {
            return cache;
        }
        scannedAt = now;
        List<Entry> entries = new ArrayList<>();
        for (Path root : roots()) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            // The walk goes at most 4 levels deep, and the 2000 limit applies to each root's
            // stream, so up to 4000 entries can be listed.
            try (Stream<Path> stream = Files.walk(root, 4)) {
                stream.filter(Files::isRegularFile)
                        .filter(p -> supported(p.getFileName().toString()))
                        .limit(2000)
                        .forEach(p -> {
                            try {
                                entries.add(new Entry(p,
                                        root.relativize(p).toString().replace('\\', '/'),
                                        Files.size(p),
                                        Files.getLastModifiedTime(p).toMillis()));
                            } catch (IOException ignored) {
                                // A file that vanished mid-scan is not an error.
                            }
                        });
            } catch (IOException ignored) {
                // An unreadable schematic folder simply shows nothing.
            }
        }
        // The sort is case-insensitive by relative name, and List.copyOf makes the shared cache
        // unmodifiable.
        entries.sort(Comparator.comparing(e -> e.name().toLowerCase(Locale.ROOT)));
        cache = List.copyOf(entries);
        return cache;
    }

    /**
     * The match ignores case, so "House.SCHEM" is accepted.
     */
    static boolean supported(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".schem") || lower.endsWith(".schematic")
                || lower.endsWith(".litematic") || lower.endsWith(".nbt");
    }

    public static boolean busy() {
        return uploading != null;
    }

    public static String uploadName() {
        return uploadName;
    }

    /**
     * For example, 48 KiB sent of a 96 KiB file gives 0.5, and an empty or absent upload gives 0.
     */
    public static float progress() {
        return uploading == null || uploading.length == 0 ? 0 : (float) sent / uploading.length;
    }

    /** Reads the file off-thread and starts an upload to the server. */
    public static void upload(Entry entry) {
        if (uploading != null) {
            return;
        }
        // With no capability the limit is 0, so any non-empty file is refused; a 0-byte file still
        // passes, because 0 > 0 is false.
        long max = BuilderClient.capability() == null ? 0L : BuilderClient.capability().maxUpload();
        if (entry.size() > max) {
            BuilderClient.toast(BuilderProtocol.NoticeLevel.ERROR,
                    Component.m_237115_("championsbuilder.error.upload_too_large"));
            return;
        }
        Util.m_183992_().execute(() -> {
            byte[] data;
            try {
                data = Files.readAllBytes(entry.path());
            } catch (IOException failure) {
                Minecraft.m_91087_().execute(() -> BuilderClient.toast(
                        BuilderProtocol.NoticeLevel.ERROR,
                        Component.m_237110_("championsbuilder.error.io", "read")));
                return;
            }
            Minecraft.m_91087_().execute(() -> begin(entry, data));
        });
    }

    private static void begin(Entry entry, byte[] data) {
        // Checked again on the client thread, because two upload calls can both finish reading
        // before either begins.
        if (uploading != null) {
            return;
        }
        uploading = data;
        // Current millis masked to a non-negative int, used to match the server's status replies
        // to this upload.
        uploadId = (int) (Util.m_137550_() & 0x7fffffff);
        sent = 0;
        accepted = false;
        uploadName = entry.path().getFileName().toString();
        String name = uploadName;
        BuilderClient.upload(new BuilderMessages.UploadPart(BuilderProtocol.UploadKind.BEGIN,
                uploadId, name, data.length, 0, new byte[0], 0));
    }

    static void onStatus(BuilderMessages.UploadStatus status) {
        // Replies for any other id are ignored, so a late answer for an aborted upload changes
        // nothing.
        if (status.uploadId() != uploadId) {
            return;
        }
        switch (status.state()) {
            case ACCEPTED -> accepted = true;
            case REJECTED -> {
                uploading = null;
                accepted = false;
                BuilderClient.toast(BuilderProtocol.NoticeLevel.ERROR,
                        Component.m_237115_(status.message().isEmpty()
                                ? "championsbuilder.error.upload_corrupt"
                                : status.message()));
            }
            case STORED -> {
                uploading = null;
                accepted = false;
                BuilderClient.toast(BuilderProtocol.NoticeLevel.SUCCESS,
                        Component.m_237110_("championsbuilder.notice.uploaded", status.message()));
            }
            default -> { }
        }
    }

    /** Drip-feeds the next slice each client tick so uploads never flood the connection. */
    public static void tick() {
        if (uploading == null || !accepted) {
            return;
        }
        // At most 6 chunks of 24 KiB go out per tick. For example, a 100 KiB file goes as 24, 24,
        // 24, 24 and 4 KiB, all in one tick, and END follows in that same tick.
        for (int i = 0; i < 6 && sent < uploading.length; i++) {
            int length = (int) Math.min(24L * 1024, uploading.length - sent);
            byte[] chunk = new byte[length];
            System.arraycopy(uploading, (int) sent, chunk, 0, length);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            BuilderClient.upload(new BuilderMessages.UploadPart(BuilderProtocol.UploadKind.CHUNK,
                    uploadId, "", uploading.length, sent, chunk, (int) crc.getValue()));
            sent += length;
        }
        if (sent >= uploading.length) {
            BuilderClient.upload(new BuilderMessages.UploadPart(BuilderProtocol.UploadKind.END,
                    uploadId, "", uploading.length, sent, new byte[0], 0));
            // Clearing accepted stops later ticks from sending END again while the server's final
            // status is awaited.
            accepted = false;
        }
    }

    public static void abort() {
        if (uploading == null) {
            return;
        }
        BuilderClient.upload(new BuilderMessages.UploadPart(BuilderProtocol.UploadKind.ABORT,
                uploadId, "", 0, 0, new byte[0], 0));
        uploading = null;
        accepted = false;
    }
}
