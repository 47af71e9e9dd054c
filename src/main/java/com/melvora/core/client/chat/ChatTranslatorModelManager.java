/*
 * Downloads the catalog's initial translation models into the game directory and reports progress
 * through a volatile Status snapshot that callers poll. A single daemon worker thread runs each
 * preparation job. Files stream into a .part file while being hashed, and only a file whose byte
 * count and SHA-256 match the catalog is moved into place. Readiness checks hash files on disk,
 * caching size and modification time per verified path to skip repeat hashing, and accept a
 * complete copy in a legacy directory as well as the current one. Cancellation works by setting a
 * flag that the download loops poll.
 */
package com.melvora.core.client.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.loading.FMLPaths;

/** Model acquisition from the fixed revisions in {@link ChatTranslatorModelCatalog}. */
public final class ChatTranslatorModelManager {
    public enum State { NOT_STARTED, DOWNLOADING, READY, FAILED, CANCELLED }
    /**
     * done and total count bytes of the current artifact. error carries text only in the FAILED
     * and CANCELLED states.
     */
    public record Status(State state, String repository, String artifact, long done, long total, String error) {
        public static Status idle() { return new Status(State.NOT_STARTED, "", "", 0L, 0L, ""); }
    }

    private static final ChatTranslatorModelManager INSTANCE = new ChatTranslatorModelManager();

    private final Path root;
    private final Path legacyRoot;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20)).build();
    /**
     * With one thread, jobs run strictly one after another, so a new job's reset of the cancel
     * flag happens only after earlier work ends. As a daemon thread it does not keep the JVM
     * running.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChampionsCore-ChatTranslator-Download");
        thread.setDaemon(true); return thread;
    });
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /** Size and modification time of a file whose hash was already verified, so it is not rehashed. */
    private record FileSignature(long size, long modifiedMillis) { }
    /**
     * Keyed by file path, and cleared whenever a check fails or a new download replaces the file.
     */
    private final ConcurrentHashMap<Path, FileSignature> verifiedFiles = new ConcurrentHashMap<>();
    /**
     * Each update replaces the whole record, so a reader never sees fields from two different
     * updates mixed together.
     */
    private volatile Status status = Status.idle();
    private volatile CompletableFuture<Status> active;
    private volatile long lastProgressNanos;

    private ChatTranslatorModelManager() {
        root = FMLPaths.GAMEDIR.get().resolve("championscore/chattranslator/models");
        legacyRoot = FMLPaths.GAMEDIR.get().resolve("chattranslator/models");
    }
    public static ChatTranslatorModelManager instance() { return INSTANCE; }

    public Path root() { return root; }
    public Status status() { return status; }

    /**
     * Prefers the current root, falls back to a fully verified legacy copy, and otherwise returns
     * the current root, which is where downloads go.
     */
    public Path modelDirectory(String repository) {
        if (readyAt(root.resolve(repository), repository)) return root.resolve(repository);
        if (!legacyRoot.equals(root) && readyAt(legacyRoot.resolve(repository), repository)) return legacyRoot.resolve(repository);
        return root.resolve(repository);
    }

    public boolean isReady(String repository) {
        ChatTranslatorModelCatalog.Model model = ChatTranslatorModelCatalog.model(repository);
        if (model == null) return false;
        return readyAt(root.resolve(repository), repository)
            || (!legacyRoot.equals(root) && readyAt(legacyRoot.resolve(repository), repository));
    }
    public boolean initialReady() {
        for (String repo : ChatTranslatorModelCatalog.initialRepositories()) if (!isReady(repo)) return false;
        return true;
    }

    /**
     * When automatic is false, the status is reset and no download starts. While a job is still
     * running, callers get that same future instead of a second job.
     */
    public synchronized CompletableFuture<Status> prepareInitial(boolean automatic) {
        if (!automatic) { status = Status.idle(); return CompletableFuture.completedFuture(status); }
        if (active != null && !active.isDone()) return active;
        active = CompletableFuture.supplyAsync(() -> {
            try {
                // Cleared only once the single worker thread has finished any earlier job.
                synchronized (this) { cancelled.set(false); if (active.isCancelled()) throw new CancellationException(); }
                // Checks again on the worker, since files may have become valid between scheduling
                // and running.
                if (initialReady()) return status = new Status(State.READY, "", "", 0L, 0L, "");
                for (String repository : ChatTranslatorModelCatalog.initialRepositories()) ensure(repository);
                return status = new Status(State.READY, "", "", 0L, 0L, "");
            } catch (CancellationException ex) {
                return status = new Status(State.CANCELLED, "", "", 0L, 0L, "cancelled");
            } catch (Throwable t) {
                // FAILED keeps the repository, artifact and byte counts from the last status, so
                // the failure shows where it stopped; a null message falls back to the exception's
                // class name.
                String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                return status = new Status(State.FAILED, status.repository(), status.artifact(), status.done(), status.total(), message);
            }
        }, downloader);
        return active;
    }
    /**
     * cancel(false) does not interrupt the worker. The flag makes isCancelled true, so download
     * loops throw at their next check, and the flag stays set until the next job starts.
     */
    public void cancel() {
        CompletableFuture<Status> current = active; if (current != null) current.cancel(false); cancelled.set(true);
    }

    private void ensure(String repository) throws IOException, InterruptedException {
        ChatTranslatorModelCatalog.Model model = ChatTranslatorModelCatalog.model(repository);
        if (model == null) throw new IOException("Unknown translator model: " + repository);
        // Returns as soon as either root holds a complete copy. Otherwise only the files that are
        // missing or fail the check are fetched, always into the current root.
        if (isReady(repository)) return;
        for (ChatTranslatorModelCatalog.Artifact artifact : model.artifacts()) {
            if (isCancelled()) throw new CancellationException();
            Path target = root.resolve(repository).resolve(artifact.path());
            if (!valid(target, artifact)) download(model, artifact, target);
        }
    }

    private void download(ChatTranslatorModelCatalog.Model model,
                          ChatTranslatorModelCatalog.Artifact artifact,
                          Path target) throws IOException, InterruptedException {
        Files.createDirectories(target.getParent());
        // The .part file sits beside the target, so the final move stays within one directory.
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        IOException last = null;
        // At most three attempts. After the first and second failures, the wait is 500L <<
        // attempt, which is 500 ms and then 1000 ms; there is no wait after the last.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (isCancelled()) throw new CancellationException();
            try {
                status = new Status(State.DOWNLOADING, model.repository(), artifact.path(), 0L, artifact.size(), "");
                HttpRequest request = HttpRequest.newBuilder(URI.create(model.url(artifact.path()))).GET()
                    .timeout(Duration.ofMinutes(30)).header("User-Agent", "ChampionsCore-ChatTranslator/1").build();
                HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
                // A non-2xx reply closes the body and is retried like any other IOException.
                if (response.statusCode() / 100 != 2) { response.body().close(); throw new IOException("HTTP " + response.statusCode()); }
                MessageDigest digest = sha256(); long done = 0L;
                // newOutputStream truncates any .part left by an earlier attempt. The digest is
                // updated with each chunk as it is written, so the file is not read back.
                try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(partial)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (isCancelled()) throw new CancellationException();
                        if (read == 0) continue;
                        output.write(buffer, 0, read); digest.update(buffer, 0, read);
                        done += read; report(model.repository(), artifact.path(), done, artifact.size());
                    }
                }
                // Size is checked before the hash, and neither passing leads to the move, so a
                // short or altered stream never replaces the target.
                if (done != artifact.size()) throw new IOException("Unexpected size " + done + " (expected " + artifact.size() + ")");
                String hash = HexFormat.of().formatHex(digest.digest());
                if (!hash.equalsIgnoreCase(artifact.sha256())) throw new IOException("SHA-256 mismatch for " + artifact.path());
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                try { Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ignored) { Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING); }
                // Dropping the cache entry makes the next valid() call hash the new file once.
                verifiedFiles.remove(target);
                return;
            } catch (CancellationException ex) { throw ex; }
            catch (IOException | InterruptedException ex) {
                // InterruptedException is wrapped so that a retry loop ending in failure always
                // rethrows an IOException.
                last = ex instanceof IOException io ? io : new IOException(ex);
                try { Files.deleteIfExists(partial); } catch (IOException ignored) { }
                if (attempt < 2) try { Thread.sleep(500L << attempt); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw e; }
            }
        }
        throw last == null ? new IOException("Download failed") : last;
    }

    private void report(String repository, String artifact, long done, long total) {
        long now = System.nanoTime();
        // Progress is published at most once per second, but the final chunk, where done equals
        // total, is always published.
        if (done != total && now - lastProgressNanos < 1_000_000_000L) return;
        lastProgressNanos = now;
        status = new Status(State.DOWNLOADING, repository, artifact, done, total, "");
    }

    private boolean valid(Path file, ChatTranslatorModelCatalog.Artifact artifact) {
        try {
            // A missing file or wrong byte count fails before any hashing, and its cache entry is
            // dropped.
            if (!Files.isRegularFile(file) || Files.size(file) != artifact.size()) {
                verifiedFiles.remove(file);
                return false;
            }
            FileSignature signature = new FileSignature(
                Files.size(file), Files.getLastModifiedTime(file).toMillis());
            // Unchanged size and modification time since the last match skip the rehash; any
            // change, such as a rewritten file, forces a full hash.
            if (signature.equals(verifiedFiles.get(file))) return true;
            MessageDigest digest = sha256();
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) >= 0) if (read > 0) digest.update(buffer, 0, read);
            }
            boolean matches = HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(artifact.sha256());
            if (matches) verifiedFiles.put(file, signature);
            else verifiedFiles.remove(file);
            return matches;
        } catch (IOException ignored) {
            verifiedFiles.remove(file);
            return false;
        }
    }
    /**
     * True only when every artifact of a known model passes valid() in the given directory.
     */
    private boolean readyAt(Path directory, String repository) {
        ChatTranslatorModelCatalog.Model model = ChatTranslatorModelCatalog.model(repository);
        if (model == null) return false;
        for (ChatTranslatorModelCatalog.Artifact artifact : model.artifacts()) {
            if (!valid(directory.resolve(artifact.path()), artifact)) return false;
        }
        return true;
    }
    private boolean isCancelled() { return cancelled.get() || Thread.currentThread().isInterrupted(); }
    /**
     * Every Java platform must support SHA-256, so the AssertionError is not expected to happen.
     */
    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
}
