/*
 * Keeps a per-player file of pending cosmetic selection changes, one JSON document per player UUID
 * inside a fixed folder. put reads the current document, replaces the entry for one category and
 * writes the whole document back. load reads the document and clear deletes it. A document holds
 * at most 16 changes, one per category, and is capped at 64 KiB on both read and write.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.Cosmetics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class CosmeticPendingStore {
	private static final int MAX_BYTES = 64 * 1024;
	public record Change(String categoryId, Cosmetics.Selection selection, long timeMillis, String actor) {
		public Change { Cosmetics.id(categoryId); actor = actor == null ? "" : actor; }
	}
	public record Document(int version, List<Change> changes) {
		/**
		 * More than 16 changes throws IllegalArgumentException, not IOException, so put fails that
		 * way when a 17th distinct category is added.
		 */
		public Document { changes = List.copyOf(changes); if (changes.size() > 16) throw new IllegalArgumentException("pending_limit"); }
	}
	private final Path folder;
	public CosmeticPendingStore(Path folder) throws IOException { this.folder = folder.toAbsolutePath().normalize(); Files.createDirectories(this.folder); }
	private Path path(UUID player) { return folder.resolve(player + ".json"); }
	public List<Change> load(UUID player) throws IOException {
		Path file = path(player); if (!Files.exists(file)) return List.of();
		if (Files.size(file) > MAX_BYTES) throw new IOException("pending_document_too_large");
		// Any parse or validation failure becomes an IOException with the cause attached, and the
		// file stays on disk.
		try { Document document = CosmeticJson.read(Files.readString(file, StandardCharsets.UTF_8), Document.class); return document.changes() == null ? List.of() : document.changes(); }
		catch (RuntimeException corrupt) { throw new IOException("pending_document_corrupt_preserved", corrupt); }
	}
	public void put(UUID player, String categoryId, Cosmetics.Selection selection, long now, String actor) throws IOException {
		LinkedHashMap<String, Change> byCategory = new LinkedHashMap<>(); for (Change change : load(player)) byCategory.put(change.categoryId(), change);
		// Removing before putting moves the category to the end of the insertion order, because a
		// plain put on an existing key keeps its old position. For example, changes hat then cape,
		// after put hat, become cape then hat.
		byCategory.remove(categoryId); byCategory.put(categoryId, new Change(categoryId, selection, now, actor));
		save(player, new Document(1, new ArrayList<>(byCategory.values())));
	}
	public void clear(UUID player) throws IOException { Files.deleteIfExists(path(player)); }
	private void save(UUID player, Document document) throws IOException {
		byte[] data = CosmeticJson.GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
		if (data.length > MAX_BYTES) throw new IOException("pending_document_too_large");
		// The temp file sits in the same folder so the move can be an atomic rename over the
		// target. force(true) writes the bytes to disk before the move, so a reader sees either
		// the old document or the new one.
		Path temp = Files.createTempFile(folder, player + "-", ".tmp");
		try {
			try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { ByteBuffer buffer = ByteBuffer.wrap(data); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); }
			// After a successful move the temp path no longer exists, so the finally delete does
			// nothing. On failure, that delete removes the leftover temp file.
			Files.move(temp, path(player), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally { Files.deleteIfExists(temp); }
	}
}
