/*
 * Holds the client's copy of the builder session and turns server packets into it: handle decodes
 * each inbound op, stores the result in the matching static field and bumps revision so screens
 * and the HUD can tell that something changed. Clipboard previews and selection ghosts arrive as
 * numbered parts, which are collected per stream, joined once every index is filled, decoded on a
 * worker, and published back through Minecraft's execute only if no newer stream replaced them
 * meanwhile. Thumbnails arrive as single parts and become registered textures capped at 96.
 * Outbound intents all go through send with a fixed op number, and reset wipes the session on
 * logout.
 */
package com.melvora.core.builder.client;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderNetwork;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.editor.BuilderEditorScreen;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side state store and server conversation for the builder. Preview transfers are reassembled here and
 *  decoded off the render thread. */
public final class BuilderClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsBuilder/Client");

    /**
     * Null until the server's first 101 reply; allowed() and requestOpen treat null as not yet
     * granted.
     */
    private static BuilderMessages.Capability capability;
    /**
     * Set when the player asked to open before a grant arrived, so a later granting 101 opens the
     * editor; cleared by open, by a denial and by reset.
     */
    private static boolean openRequested;
    /**
     * Time of the last hello, used to space repeat hellos once a denial is known.
     */
    private static long helloSentAt;

    private static ClientSelection selection = ClientSelection.EMPTY;
    private static BuilderMessages.ClipboardInfo clipboard = BuilderMessages.ClipboardInfo.none();
    private static PreviewModel preview;
    /**
     * Id of the clipboard preview stream being collected; -1 before any stream has been announced.
     */
    private static int assemblingId = -1;
    /**
     * One slot per announced part, null between streams; previewProgress reads it to report
     * completion.
     */
    private static byte[][] assemblingParts;
    private static int assemblingReceived;
    private static BuilderMessages.HistorySync history = new BuilderMessages.HistorySync(List.of(), 0);
    /**
     * Keyed by opId in insertion order, so a repeated status replaces its value in place and the
     * first key is the oldest when trimming to 32.
     */
    private static final LinkedHashMap<Long, Op> operations = new LinkedHashMap<>();
    private static BuilderMessages.LibraryList library;
    private static final Map<String, Thumb> thumbnails = new LinkedHashMap<>();
    private static BuilderMessages.UploadStatus upload;
    private static BuilderMessages.SettingsSync settings = new BuilderMessages.SettingsSync(0.05F, false);
    private static final ArrayDeque<Toast> toasts = new ArrayDeque<>();
    /**
     * Bumped on each state change; screens can compare it against a stored value to know when to
     * rebuild.
     */
    private static int revision;
    /**
     * Incremented per selection update and on reset, letting an off-thread mask decode see that it
     * was superseded.
     */
    private static int selectionSyncSerial;

    public record Op(BuilderMessages.OperationStatus status, long endedAt) {}
    public record Toast(BuilderProtocol.NoticeLevel level, Component text, long createdAt) {}
    public record Thumb(ResourceLocation texture, int width, int height, DynamicTexture handle) {}

    private BuilderClient() {}

    // ---------- read-side access for screens and HUD ----------

    public static BuilderMessages.Capability capability() { return capability; }
    public static boolean allowed() { return capability != null && capability.allowed(); }
    public static ClientSelection selection() { return selection; }
    public static BuilderMessages.ClipboardInfo clipboard() { return clipboard; }
    public static PreviewModel preview() { return preview; }
    public static float previewProgress() {
        // Fraction of parts received, e.g. 3 of 8 gives 0.375; with no stream being collected,
        // including once the last part arrived, it reports 1.
        if (assemblingParts == null) return 1F;
        return (float) assemblingReceived / assemblingParts.length;
    }
    public static BuilderMessages.HistorySync history() { return history; }
    public static BuilderMessages.LibraryList library() { return library; }
    public static BuilderMessages.UploadStatus upload() { return upload; }
    public static BuilderMessages.SettingsSync settings() { return settings; }
    public static int revision() { return revision; }
    public static Thumb thumbnail(String path) { return thumbnails.get(path); }

    // Clipboard index, last analysis, bookmarks and selection ghost
    private static BuilderMessages.ClipboardHistory clipboardHistory =
        new BuilderMessages.ClipboardHistory(List.of());
    private static BuilderMessages.Analysis analysis;
    private static int analysisSerial;
    private static BuilderMessages.Bookmarks bookmarks = new BuilderMessages.Bookmarks(List.of());
    private static BuilderMessages.SelectionPreviewInfo selectionInfo;
    private static byte[][] selectionParts;
    private static int selectionReceived;
    private static PreviewModel selectionModel;
    /**
     * The MIN_VALUE markers never match a real revision and history pair, so the first request
     * after reset always goes out.
     */
    private static int selectionRequested = Integer.MIN_VALUE;
    private static long selectionRequestedHistory = Long.MIN_VALUE;

    public static BuilderMessages.ClipboardHistory clipboardHistory() { return clipboardHistory; }
    public static BuilderMessages.Analysis analysis() { return analysis; }
    public static int analysisSerial() { return analysisSerial; }
    public static BuilderMessages.Bookmarks bookmarks() { return bookmarks; }

    /** True when the exact committed selection has a ready ghost model. */
    public static boolean selectionGhostReady() {
        // The ghost counts only while its info revision equals the current selection's sync
        // revision, so a ghost built for an older region is not reported ready after the selection
        // changes.
        return selectionInfo != null && selectionModel != null && !selection.isEmpty()
            && selectionInfo.revision() == selection.sync.revision() && PreviewMesher.SELECTION.ready();
    }

    /** Ask for the current region as a translucent clipboard ghost. Re-asks when either the committed region or
        the history changes; oversized regions are never fetched. */
    public static void requestSelectionPreview() {
        if (selection.isEmpty() || !allowed()) return;
        // Volume is the product of the three inclusive extents computed in long, e.g. extents 200,
        // 100 and 200 give 4,000,000, which still passes the limit below.
        long volume = (long) (selection.sync.max().m_123341_() - selection.sync.min().m_123341_() + 1)
            * (selection.sync.max().m_123342_() - selection.sync.min().m_123342_() + 1)
            * (selection.sync.max().m_123343_() - selection.sync.min().m_123343_() + 1);
        // Folds history length and cursor into one key, e.g. 4 entries at cursor 2 gives 400014,
        // so an undo or a new edit re-asks even when the region stays the same.
        long historyKey = history.entries().size() * 100003L + history.cursor();
        if (selection.sync.revision() == selectionRequested && historyKey == selectionRequestedHistory) return;
        // The markers are recorded before the size check, so an oversized region is skipped once
        // and not re-evaluated until the region or history changes.
        selectionRequested = selection.sync.revision();
        selectionRequestedHistory = historyKey;
        if (volume > 4_000_000L) return; // too large for a ghost
        clipboard(new BuilderMessages.ClipboardOp(BuilderProtocol.ClipboardKind.PREVIEW_SELECTION, "", 0));
    }

    /** Operations for display, finished entries expire after 2.5 seconds. */
    public static List<Op> operations() {
        long now = Util.m_137550_();
        // Running entries carry endedAt 0 and never expire here; removal works on the live map, so
        // calling this also prunes the store itself.
        operations.values().removeIf(op -> op.endedAt() > 0 && now - op.endedAt() > 2500);
        return new ArrayList<>(operations.values());
    }

    public static List<Toast> toasts() {
        long now = Util.m_137550_();
        while (!toasts.isEmpty() && now - toasts.peekFirst().createdAt() > 5000) toasts.pollFirst();
        return new ArrayList<>(toasts);
    }

    // ---------- lifecycle ----------

    /** Opens the editor once the server grants capability; until then a hello is sent, at most every 3 seconds. */
    public static void requestOpen() {
        // Without the builder channel on the server nothing is sent and no pending request is
        // remembered.
        if (!BuilderNetwork.serverPresent()) return;
        if (allowed()) {
            open();
            return;
        }
        openRequested = true;
        long now = Util.m_137550_();
        // While no capability has arrived a hello goes out on every call; after a denial, only
        // once more than 3000 has passed since the previous one.
        if (capability == null || now - helloSentAt > 3000) {
            helloSentAt = now;
            send(1, b -> new BuilderMessages.Hello(1).write(b));
        }
    }

    private static void open() {
        // Cleared first so a capability packet arriving later does not open the editor a second
        // time.
        openRequested = false;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing opens without a local player or when the editor is already the current screen.
        if (mc.f_91074_ == null || mc.f_91080_ instanceof BuilderEditorScreen) return;
        mc.m_91152_(new BuilderEditorScreen());
    }

    /** Drop everything session-scoped: capability, selection echo, preview, history, operations, uploads. */
    public static void reset() {
        capability = null;
        openRequested = false;
        selection = ClientSelection.EMPTY;
        // Bumping the serial makes any mask decode still running discard its result instead of
        // restoring the old selection.
        selectionSyncSerial++;
        clipboard = BuilderMessages.ClipboardInfo.none();
        PreviewMesher.clear();
        preview = null;
        assemblingParts = null;
        assemblingId = -1;
        history = new BuilderMessages.HistorySync(List.of(), 0);
        operations.clear();
        library = null;
        clipboardHistory = new BuilderMessages.ClipboardHistory(List.of());
        analysis = null;
        bookmarks = new BuilderMessages.Bookmarks(List.of());
        selectionInfo = null;
        selectionParts = null;
        selectionModel = null;
        selectionRequested = Integer.MIN_VALUE;
        selectionRequestedHistory = Long.MIN_VALUE;
        PreviewMesher.SELECTION.clear();
        // Each thumbnail texture is released the same way forgetLibraryThumbnails does before the
        // map is emptied.
        for (Thumb thumb : thumbnails.values()) Minecraft.m_91087_().m_91097_().m_118513_(thumb.texture());
        thumbnails.clear();
        upload = null;
        toasts.clear();
        // Bumped last so open screens notice the wiped state.
        revision++;
    }

    // ---------- inbound dispatch ----------

    static void handle(int op, FriendlyByteBuf buf) {
        // Each case replaces or updates one piece of state from the packet; unknown ops fall to
        // the default and still bump revision, while a read that throws escapes to the caller
        // before revision changes.
        switch (op) {
            case 101 -> {
                capability = BuilderMessages.Capability.read(buf);
                // A grant opens the editor only if the player asked for it; a denial drops the
                // pending request so a later grant does not open it unasked.
                if (capability.allowed() && openRequested) open();
                if (!capability.allowed()) openRequested = false;
            }
            case 102 -> {
                BuilderMessages.SelectionSync sync = BuilderMessages.SelectionSync.read(buf);
                // Each update takes a new serial; a selection without a mask is applied at once,
                // and the bump still invalidates any earlier mask decode in flight.
                final int serial = ++selectionSyncSerial;
                if (sync.mask() == null) {
                    selection = ClientSelection.decode(sync);
                } else {
                    // Decoding a mask is off-thread work; publish the finished view on the client thread.
                    Util.m_183991_().execute(() -> {
                        ClientSelection decoded = ClientSelection.decode(sync);
                        Minecraft.m_91087_().execute(() -> {
                            if (serial != selectionSyncSerial) return; // superseded while decoding
                            selection = decoded;
                            revision++;
                        });
                    });
                }
            }
            case 103 -> {
                BuilderMessages.ClipboardInfo info = BuilderMessages.ClipboardInfo.read(buf);
                clipboard = info;
                // An empty clipboard drops the preview and any partial stream.
                if (!info.present()) {
                    preview = null;
                    PreviewMesher.clear();
                    assemblingParts = null;
                } else if (info.previewId() != assemblingId) {
                    // New preview stream incoming; the old preview is dropped.
                    assemblingId = info.previewId();
                    preview = null;
                    PreviewMesher.clear();
                    // A count of 0 leaves no array, so previewProgress reports 1 and parts for
                    // this id are ignored; a repeated previewId skips this branch and keeps the
                    // stream already being collected.
                    assemblingParts = info.previewParts() > 0 ? new byte[info.previewParts()][] : null;
                    assemblingReceived = 0;
                    if (info.previewParts() == 0) { preview = null; PreviewMesher.clear(); }
                }
            }
            case 104 -> receivePreview(BuilderMessages.PreviewPart.read(buf));
            case 105 -> {
                BuilderMessages.OperationStatus status = BuilderMessages.OperationStatus.read(buf);
                // Preview operations are not listed.
                if (status.label().equals("preview")) return;
                // Only terminal states get an end stamp; every other state keeps 0 so operations()
                // keeps listing it.
                boolean ended = status.state() == BuilderProtocol.OperationState.DONE
                    || status.state() == BuilderProtocol.OperationState.FAILED
                    || status.state() == BuilderProtocol.OperationState.CANCELLED;
                operations.put(status.opId(), new Op(status, ended ? Util.m_137550_() : 0));
                // Beyond 32 entries the oldest by insertion is removed, even if it is still
                // running.
                while (operations.size() > 32) {
                    Iterator<Long> it = operations.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            case 106 -> history = BuilderMessages.HistorySync.read(buf);
            case 107 -> library = BuilderMessages.LibraryList.read(buf);
            case 113 ->
                clipboardHistory = BuilderMessages.ClipboardHistory.read(buf);
            case 114 -> {
                analysis = BuilderMessages.Analysis.read(buf);
                analysisSerial++;
            }
            case 115 -> bookmarks = BuilderMessages.Bookmarks.read(buf);
            case 116 -> {
                BuilderMessages.SelectionPreviewInfo info = BuilderMessages.SelectionPreviewInfo.read(buf);
                selectionInfo = info;
                selectionModel = null;
                PreviewMesher.SELECTION.clear();
                selectionParts = info.parts() > 0 ? new byte[info.parts()][] : null;
                selectionReceived = 0;
            }
            case 117 ->
                receiveSelectionPart(BuilderMessages.PreviewPart.read(buf));
            case 108 -> receiveThumbnail(BuilderMessages.ThumbnailPart.read(buf));
            case 109 -> {
                BuilderMessages.Notice notice = BuilderMessages.Notice.read(buf);
                // Args with the championsbuilder. prefix are turned into Components, the rest stay
                // plain strings, and both fill the placeholders of the notice key.
                Object[] args = notice.args().stream()
                    .map(a -> a.startsWith("championsbuilder.") ? Component.m_237115_(a) : a)
                    .toArray();
                toast(notice.level(), Component.m_237110_(notice.key(), args));
            }
            case 110 -> {
                upload = BuilderMessages.UploadStatus.read(buf);
                LocalSchematics.onStatus(upload);
            }
            case 111 -> settings = BuilderMessages.SettingsSync.read(buf);
            // Op 112 repeats the open request with the same hello spacing as a key press.
            case 112 -> requestOpen();
            default -> { }
        }
        revision++;
    }

    public static void toast(BuilderProtocol.NoticeLevel level, Component text) {
        toasts.addLast(new Toast(level, text, Util.m_137550_()));
        while (toasts.size() > 5) toasts.pollFirst();
        revision++;
    }

    private static void receivePreview(BuilderMessages.PreviewPart part) {
        // Parts for another stream, or arriving while no stream is open, are ignored.
        if (part.previewId() != assemblingId || assemblingParts == null) return;
        // The index must be in range and the part's count must agree with the announced count,
        // otherwise the part is dropped.
        if (part.index() < 0 || part.index() >= assemblingParts.length || part.count() != assemblingParts.length) return;
        // A repeated index overwrites its data without counting twice, so completion needs every
        // slot filled at least once.
        if (assemblingParts[part.index()] == null) assemblingReceived++;
        assemblingParts[part.index()] = part.data();
        if (assemblingReceived < assemblingParts.length) return;

        // Reassemble here and decode off the render thread. Capture locals so a superseding session cannot
        // splice parts across previews.
        final byte[][] parts = assemblingParts;
        // Cleared before decoding so later parts for this id are ignored and previewProgress
        // returns 1.
        assemblingParts = null;
        final int previewId = assemblingId;
        // Decode ceiling is the capability's maxClipboard raised to at least 1, or 64,000,000 when
        // no capability is known.
        final long maxVolume = capability == null ? 64_000_000L : Math.max(1L, capability.maxClipboard());
        // Parts are joined in index order, e.g. parts of 3, 5 and 2 bytes land at offsets 0, 3 and
        // 8 of a 10-byte buffer.
        int total = 0;
        for (byte[] p : parts) total += p.length;
        final byte[] data = new byte[total];
        int offset = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, data, offset, p.length);
            offset += p.length;
        }
        Util.m_183991_().execute(() -> {
            PreviewModel model;
            try {
                model = PreviewModel.decode(previewId, data, maxVolume);
            } catch (RuntimeException failure) {
                // A corrupt or spliced stream is dropped.
                LOGGER.warn("Champions Builder preview rejected: {}", failure.toString());
                return;
            }
            Minecraft.m_91087_().execute(() -> {
                // Matched against the clipboard's current previewId, so a clipboard change
                // announced during decoding wins over this result.
                if (clipboard.previewId() != previewId) return; // superseded while decoding
                preview = model;
                // The mesher is rebuilt from the same model that preview now holds.
                PreviewMesher.build(model);
                revision++;
            });
        });
    }

    private static void receiveSelectionPart(BuilderMessages.PreviewPart part) {
        // Captured once so the completion path and the worker both use the announcement these
        // parts belong to.
        BuilderMessages.SelectionPreviewInfo info = selectionInfo;
        if (info == null || selectionParts == null || part.previewId() != info.previewId()) return;
        if (part.index() < 0 || part.index() >= selectionParts.length || part.count() != selectionParts.length) return;
        // Same counting rule as receivePreview: a repeated index is not counted twice.
        if (selectionParts[part.index()] == null) selectionReceived++;
        selectionParts[part.index()] = part.data();
        if (selectionReceived < selectionParts.length) return;
        final byte[][] parts = selectionParts;
        // Cleared so stray parts after completion are dropped.
        selectionParts = null;
        int total = 0;
        for (byte[] p : parts) total += p.length;
        final byte[] data = new byte[total];
        int offset = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, data, offset, p.length);
            offset += p.length;
        }
        Util.m_183991_().execute(() -> {
            PreviewModel model;
            try {
                // The 4,200,000 ceiling sits above the 4,000,000 volume that
                // requestSelectionPreview still asks for.
                model = PreviewModel.decode(info.previewId(), data, 4_200_000L);
            } catch (RuntimeException failure) {
                LOGGER.warn("Champions Builder selection ghost rejected: {}", failure.toString());
                return;
            }
            Minecraft.m_91087_().execute(() -> {
                // The identity test means any newer 116, even one with identical content, discards
                // this result.
                if (selectionInfo != info) return; // superseded while decoding
                selectionModel = model;
                PreviewMesher.SELECTION.build(model);
                revision++;
            });
        });
    }

    private static void receiveThumbnail(BuilderMessages.ThumbnailPart part) {
        if (part.count() != 1 || part.data().length == 0) return; // only single-part thumbnails are accepted
        try {
            // The image is decoded before the old entry is touched, so an unreadable image leaves
            // the previous thumbnail in place.
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(part.data()));
            // A thumbnail for the same path replaces the old entry, whose texture is released
            // first.
            Thumb old = thumbnails.remove(part.path());
            if (old != null) Minecraft.m_91087_().m_91097_().m_118513_(old.texture());
            DynamicTexture texture = new DynamicTexture(image);
            ResourceLocation location = new ResourceLocation("championscore",
                "builder_thumb/" + Integer.toHexString(part.path().hashCode()) + "_" + thumbnails.size());
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            thumbnails.put(part.path(), new Thumb(location, image.m_84982_(), image.m_85084_(), texture));
            // The map keeps insertion order, so the entry evicted past 96 is the oldest one.
            if (thumbnails.size() > 96) {
                String first = thumbnails.keySet().iterator().next();
                Thumb evicted = thumbnails.remove(first);
                if (evicted != null) Minecraft.m_91087_().m_91097_().m_118513_(evicted.texture());
            }
        } catch (Exception failure) {
            // Any failure is logged at debug level and the packet is otherwise ignored.
            LOGGER.debug("Thumbnail rejected: {}", failure.toString());
        }
    }

    // ---------- outbound intents ----------

    public static void send(int op, Consumer<FriendlyByteBuf> writer) {
        // Outbound op numbers run from 1 to 12, while replies from the server are dispatched in
        // handle under 101 and above.
        BuilderNetwork.sendToServer(op, writer);
    }

    public static void editorActive(boolean active) {
        send(2, b -> new BuilderMessages.EditorState(active).write(b));
    }

    public static void selection(BuilderMessages.SelectionOp op) {
        send(3, op::write);
    }

    public static void clipboard(BuilderMessages.ClipboardOp op) {
        send(4, op::write);
    }

    public static void place(BuilderMessages.PlaceRequest request) {
        send(5, request::write);
    }

    public static void tool(BuilderMessages.ToolRequest request) {
        send(6, request::write);
    }

    public static void stroke(BuilderMessages.StrokeRequest request) {
        send(7, request::write);
    }

    public static void history(BuilderMessages.HistoryOp op) {
        send(8, op::write);
    }

    public static void cancel(long opId) {
        send(9, b -> new BuilderMessages.Cancel(opId).write(b));
    }

    public static void library(BuilderMessages.LibraryRequest request) {
        send(10, request::write);
    }

    public static void upload(BuilderMessages.UploadPart part) {
        send(11, part::write);
    }

    public static void bookmark(String op, String name) {
        // Bookmark commands travel as a tool request named bookmark, carrying the mode and name as
        // options with an empty pattern and no mask.
        tool(new BuilderMessages.ToolRequest("bookmark", List.of(), -1,
            options("mode", op, "name", name), BuilderMessages.PatternSpec.EMPTY, BuilderMessages.MaskSpec.NONE));
    }

    public static void settings(float flySpeed, boolean nightVision) {
        // The local copy is updated before sending so screens show the new values at once; a later
        // 111 from the server replaces it.
        settings = new BuilderMessages.SettingsSync(flySpeed, nightVision);
        send(12, b -> new BuilderMessages.SettingsRequest(flySpeed, nightVision).write(b));
    }

    /** Release all thumbnail textures and forget them. */
    public static void forgetLibraryThumbnails() {
        // Unlike reset, this leaves the rest of the session intact.
        for (Thumb thumb : thumbnails.values()) Minecraft.m_91087_().m_91097_().m_118513_(thumb.texture());
        thumbnails.clear();
    }

    static Map<String, String> options(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads key and value pairs in order; a trailing key without a value is dropped and a
        // repeated key keeps its last value, e.g. options("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
