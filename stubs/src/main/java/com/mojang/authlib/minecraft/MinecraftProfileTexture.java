// Stand-in for authlib, written from this project's calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    /**
     * Stored only: this stub has no getUrl or getHash, which authlib provides.
     */
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }

    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }
}
