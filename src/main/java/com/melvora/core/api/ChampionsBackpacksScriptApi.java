package com.melvora.core.api;

/**
 * Script-facing wrappers that build backpack portal documents and pass them to the UI script API.
 */
public final class ChampionsBackpacksScriptApi {
    private ChampionsBackpacksScriptApi() {}

    /**
     * The action string is passed as the view of the backpack document.
     */
    public static String document(String model, String action) { return ChampionsBackpacksApi.document(model, action); }

    public static String validateIntent(String snapshot, String request) {
        return ChampionsBackpacksApi.validateIntent(snapshot, request);
    }

    public static String register(String id, String model, String action, ChampionsUiScriptApi.Callback callback) {
        // The kind check in document runs before registration, so a non-backpack model never
        // reaches the UI script API.
        return ChampionsUiScriptApi.register(id, document(model, action), action, callback);
    }

    public static String open(String player, String definition) { return ChampionsUiScriptApi.open(player, definition); }

    /** Replaces the document of an open session. */
    public static String update(String player, String session, String model, String action) {
        // Rebuilds and validates the document before replacing the session content.
        return ChampionsUiScriptApi.update(player, session, document(model, action));
    }

    public static String unregister(String token) { return ChampionsUiScriptApi.unregister(token); }
}
