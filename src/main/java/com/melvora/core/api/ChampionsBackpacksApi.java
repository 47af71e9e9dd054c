/*
 * Guards the portal document and intent calls so they only accept snapshots whose parsed kind is
 * backpacks, and builds the small strings the backpack UI binds to: a Base64 stack preview and a
 * capacity marker.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.ui.UiItemStackCodec;

import java.util.Base64;

import net.minecraft.world.item.ItemStack;

/** Backpacks-specific wrappers around the portal API. */
public final class ChampionsBackpacksApi {
    private ChampionsBackpacksApi() {}

    public static String document(String snapshot, String view) {
        // The kind check runs before the portal API gets the snapshot.
        if (!PortalModel.parse(snapshot).kind().equals("backpacks")) throw new IllegalArgumentException("backpacks portal required");
        return ChampionsPortalApi.document(snapshot, view);
    }

    public static String validateIntent(String snapshot, String request) {
        if (!PortalModel.parse(snapshot).kind().equals("backpacks")) throw new IllegalArgumentException("backpacks portal required");
        return ChampionsPortalApi.validateIntent(snapshot, request);
    }

    /** Encodes a stack as Base64 for UI previews. */
    public static String preview(ItemStack stack) { return Base64.getEncoder().encodeToString(UiItemStackCodec.encode(stack)); }

    /** Returns a capacity binding string of the form @backpack_capacity|used|maximum. */
    public static String capacity(long used, long maximum) {
        // Zero used is allowed, but maximum must be at least 1, and used above maximum is not
        // rejected: capacity(3, 10) returns "@backpack_capacity|3|10".
        if (used < 0 || maximum < 1) throw new IllegalArgumentException("Invalid capacity");
        return "@backpack_capacity|" + used + "|" + maximum;
    }
}
