/*
 * Reports whether the core server is running, either as a boolean or as RUNNING or STOPPED, along
 * with the version and protocol constants from Reference.
 */
package com.melvora.core.api;

import com.melvora.core.Reference;
import com.melvora.core.server.ChampionsCoreServer;

/** Public availability, version and protocol queries for the core. */
public final class ChampionsCoreApi {
    private ChampionsCoreApi() {
    }

    public static boolean isAvailable() {
        return ChampionsCoreServer.isRunning();
    }

    public static String version() {
        return Reference.VERSION;
    }

    public static int protocol() {
        return Reference.PROTOCOL;
    }

    public static String status() {
        return isAvailable() ? "RUNNING" : "STOPPED";
    }
}
