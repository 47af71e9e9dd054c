/*
 * Records a one-time tutorial reward claim per player under the tutorial_benefit type, keyed by
 * player UUID with a fixed suffix. claim writes a receipt with an operation id, a draw count of 10
 * and the 1_weapons pool, but only while the given step is a practice step and no receipt exists.
 * used, available and operation read that same row.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.UUID;

public final class TutorialWeaponPractice
{
    public static final String TUTORIAL = "champions_start_v1";
    private static final String TYPE = "tutorial_benefit";
    private final SqliteStore store;

    public TutorialWeaponPractice(SqliteStore store)
    {
        this.store = store;
    }

    private String key(UUID uuid)
    {
        return uuid + "/weapons_tier1_ten";
    }

    public boolean used(UUID uuid) throws SQLException
    {
        return store.loadOne(TYPE, key(uuid)) != null;
    }

    // Returns the operation id of the stored receipt, or "" if none; a malformed receipt is reported as SQLException
    public String operation(UUID uuid) throws SQLException
    {
        if (uuid == null)
        {
            throw new IllegalArgumentException("Player required");
        }

        try
        {
            JsonElement element = store.loadOne(TYPE, key(uuid));

            if (element == null)
            {
                return "";
            }

            JsonObject receipt = element.getAsJsonObject();

            // A receipt with any other draw count, pool or field types is rejected rather than
            // returned.
            if (!receipt.getAsJsonPrimitive("draws").isNumber() ||
                    !receipt.getAsJsonPrimitive("pool").isString() ||
                    !receipt.getAsJsonPrimitive("operation").isString() ||
                    !"10".equals(receipt.get("draws").getAsString()) ||
                    !"1_weapons".equals(receipt.get("pool").getAsString()))
            {
                throw new IllegalArgumentException("Unexpected tutorial reward contract");
            }

            String asString = receipt.get("operation").getAsString();
            // The round trip through UUID rejects text that parses but differs from the canonical
            // form, such as uppercase hex digits.
            String canonical = UUID.fromString(asString).toString();

            if (!canonical.equals(asString))
            {
                throw new IllegalArgumentException("Noncanonical operation id");
            }

            return canonical;
        }
        catch (RuntimeException e)
        {
            throw new SQLException("Invalid weapon practice receipt; recovery required", e);
        }
    }

    private static boolean practiceStep(String s)
    {
        return "convergence".equals(s) || "lugar".equals(s);
    }

    public boolean available(UUID uuid, String step) throws SQLException
    {
        return practiceStep(step) && !used(uuid);
    }

    public String claim(UUID uuid, String step, String operation) throws SQLException
    {
        // Rejects operation ids that are not UUIDs
        operation = UUID.fromString(operation).toString();

        // Returns unavailable without writing when the step is not a practice step or a receipt
        // already exists.
        if (!available(uuid, step))
        {
            return "unavailable";
        }

        // The operation is stored in its lowercase canonical form.
        JsonObject object = new JsonObject();
        object.addProperty("operation", operation);
        // Stored as a number, which operation checks with isNumber.
        object.addProperty("draws", 10);
        object.addProperty("pool", "1_weapons");
        store.save(TYPE, key(uuid), object);
        return "claimed";
    }
}
