/*
 * Holds one player's spirit state and converts it to and from a JSON object. toJson does not write
 * the player id, so fromJson takes it from a separate id argument, usually the key the object was
 * stored under. Missing fields read back as false or 0, and corpse stays null unless it is
 * present.
 */
package com.melvora.core.server.death;

import com.google.gson.JsonObject;

import java.util.UUID;

/** Per-player Spirit state, stored as JSON. */
public final class GhostRecord {

    public final UUID player;
    public boolean pending;
    public long diedAt;
    public long since;
    public long spiritReadyAt;
    public UUID corpse;

    GhostRecord(UUID player) {
        this.player = player;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("pending", pending);
        json.addProperty("diedAt", diedAt);
        json.addProperty("since", since);
        json.addProperty("spiritReadyAt", spiritReadyAt);
        // Left out when null, so a record without a corpse comes back with corpse still null.
        if (corpse != null) json.addProperty("corpse", corpse.toString());
        return json;
    }

    static GhostRecord fromJson(String id, JsonObject json) {
        // UUID.fromString throws IllegalArgumentException if the id string is malformed, so one
        // bad entry stops this load.
        GhostRecord record = new GhostRecord(UUID.fromString(id));
        record.pending = json.has("pending") && json.get("pending").getAsBoolean();
        record.diedAt = json.has("diedAt") ? json.get("diedAt").getAsLong() : 0L;
        record.since = json.has("since") ? json.get("since").getAsLong() : 0L;
        record.spiritReadyAt = json.has("spiritReadyAt") ? json.get("spiritReadyAt").getAsLong() : 0L;
        // A corpse value that is present must be a valid UUID string, or loading throws.
        if (json.has("corpse")) record.corpse = UUID.fromString(json.get("corpse").getAsString());
        return record;
    }
}
