package com.melvora.core.server.character;

import com.melvora.core.api.character.CharacterDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the {@link CharacterDataProvider} objects.
 *
 * <p>Registration is thread-safe.
 */
public final class CharacterProviders {

    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Personagens");

    /** Legal provider ids: 1..32 chars of {@code [a-zA-Z0-9_.-]}. */
    public static final Pattern ID = Pattern.compile("[a-zA-Z0-9_.-]{1,32}");

    private static final Object LOCK = new Object();

    /**
     * Copy-on-write: writers swap in a new immutable list under LOCK, so readers need no lock and
     * never see a half-built list.
     */
    private static volatile List<CharacterDataProvider> providers = List.of();

    private CharacterProviders() {}

    /**
     * Registers a provider; re-registering the same id replaces the previous one.
     *
     * @throws IllegalArgumentException when the id doesn't match {@link #ID}
     */
    public static void register(CharacterDataProvider provider) {
        Objects.requireNonNull(provider, "provider");
        String id = provider.id();
        // The id is read once and validated before taking the lock, so a bad provider never
        // touches the list.
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Id de provedor de personagem inválido: " + id
                + " (use [a-zA-Z0-9_.-]{1,32})");
        }
        boolean replaced;
        synchronized (LOCK) {
            List<CharacterDataProvider> next = new ArrayList<>(providers);
            // Removes any entry with the same id, then appends, so a replaced provider moves to
            // the end of the order.
            replaced = next.removeIf(old -> id.equals(old.id()));
            next.add(provider);
            providers = List.copyOf(next);
        }
        LOGGER.info("{} o provedor de personagem '{}' ({})",
            replaced ? "Trocado" : "Registrado", id, provider.getClass().getName());
    }

    /** Removes a provider; {@code true} when it was registered. */
    public static boolean unregister(String id) {
        boolean removed;
        synchronized (LOCK) {
            List<CharacterDataProvider> next = new ArrayList<>(providers);
            removed = next.removeIf(old -> Objects.equals(id, old.id()));
            // The list is republished only on removal, so an unknown or null id leaves the
            // snapshot untouched.
            if (removed) providers = List.copyOf(next);
        }
        return removed;
    }

    /** Snapshot of the registered providers (registration order). */
    public static List<CharacterDataProvider> all() {
        // Returns the current immutable list; later registrations do not change a list already
        // handed out.
        return providers;
    }

    /** Ids of the registered providers (registration order). */
    public static Set<String> ids() {
        // LinkedHashSet keeps registration order; ids are unique because register removes
        // duplicates.
        Set<String> ids = new LinkedHashSet<>();
        for (CharacterDataProvider provider : providers) ids.add(provider.id());
        return ids;
    }
}
