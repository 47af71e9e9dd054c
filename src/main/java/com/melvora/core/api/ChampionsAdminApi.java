package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridge to explicitly registered maintenance modules. Modules handle authorization and their own
 * state; this class only routes calls to them by id.
 */
public final class ChampionsAdminApi {
    /**
     * Concurrent map so register, unregister and modules() may run off the server thread; only
     * routed calls require the server thread.
     */
    private static final Map<String, Module> MODULES = new ConcurrentHashMap<>();

    private ChampionsAdminApi() {}

    public static AutoCloseable register(String id, Module module) {
        // Ids are 1 to 32 characters of lowercase letters, digits and underscore; anything else,
        // or a null module, is rejected before touching the map.
        if (id == null || !id.matches("[a-z0-9_]{1,32}") || module == null) {
            throw new IllegalArgumentException("invalid_admin_module");
        }
        // A second registration under a taken id fails instead of replacing the first module.
        if (MODULES.putIfAbsent(id, module) != null) throw new IllegalStateException("admin_module_already_registered");
        // Removes only if this exact module is still mapped, so closing a stale handle cannot
        // evict a later registration under the same id.
        return () -> MODULES.remove(id, module);
    }

    /**
     * Returns a snapshot copy, so callers never see or mutate the live key set.
     */
    public static Set<String> modules() { return Set.copyOf(MODULES.keySet()); }

    /**
     * Every routed call asserts the server thread here, so modules can assume it.
     */
    private static Module module(String id) { ChampionsCoreServer.requireServerThreadStatic(); return MODULES.get(id); }

    /** Returns the module's description or unknown_module. */
    public static String describe(String id) { Module module = module(id); return module == null ? "unknown_module" : module.describe(); }

    /** Returns the module's value for a key or unknown_module. */
    public static String get(String id, String key) { Module module = module(id); return module == null ? "unknown_module" : module.get(key); }

    /** Returns the module's status for a set request or unknown_module. */
    public static String set(String id, String key, String value, String actor) {
        Module module = module(id); return module == null ? "unknown_module" : module.set(key, value, actor);
    }

    /** Returns the module's status for an action or unknown_module. */
    public static String execute(String id, String action, String argument, String actor) {
        Module module = module(id); return module == null ? "unknown_module" : module.execute(action, argument, actor);
    }

    /**
     * Drops all modules; handles returned earlier then have nothing left to remove.
     */
    public static void clear() { MODULES.clear(); }

    public interface Module {
        String describe();
        String get(String key);
        String set(String key, String value, String actor);
        String execute(String action, String argument, String actor);
    }
}
