/*
 * Territory keyed by a string of 1 to 256 characters that is not blank. A null denial marks it
 * claimable; any other denial makes it unclaimable.
 */
package com.melvora.core.api.territory;

import net.minecraft.network.chat.Component;

public record CoreTerritory(String key, Component label, Component denial) {
    public CoreTerritory(String key, Component label, Component denial) {
        if (key == null || key.isBlank() || key.length() > 256) throw new IllegalArgumentException("Invalid territory key");
        // A null label falls back to a component built from the key.
        if (label == null) label = Component.m_237113_(key);
        this.key = key;
        this.label = label;
        this.denial = denial;
    }

    public static CoreTerritory claimable(String key, Component label) {
        return new CoreTerritory(key, label, null);
    }

    public boolean claimable() {
        return denial == null;
    }
}
