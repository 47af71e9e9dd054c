/*
 * Persists permanent floating texts as a SavedData entry, storing each text as a Gson JSON string
 * in an entries list. get fetches the instance from m_8895_() of m_129783_() under a fixed name,
 * using load for stored data or the constructor otherwise. replace swaps in a new list and calls
 * m_77762_(), and m_7176_ writes the current list back under entries.
 */
package com.melvora.core.server.visual;

import com.melvora.core.api.model.FloatingText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FloatingTextSavedData extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * Always an unmodifiable list, empty until load or replace sets it.
     */
    private List<FloatingText> values = List.of();

    public static FloatingTextSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FloatingTextSavedData::load, FloatingTextSavedData::new,
                "championscore_floating_text");
    }

    static FloatingTextSavedData load(CompoundTag tag) {
        FloatingTextSavedData data = new FloatingTextSavedData();
        ArrayList<FloatingText> loaded = new ArrayList<>();
        // 8 = string tag type
        ListTag list = tag.m_128437_("entries", 8);
        // Only the first 256 entries are read; an entry that fails to parse is skipped without
        // failing the load.
        for (int i = 0; i < Math.min(256, list.size()); i++) {
            try {
                FloatingText value = JSON.fromJson(list.m_128778_(i), FloatingText.class);
                // only permanent texts are kept
                if (value != null && value.durationTicks() == 0) loaded.add(value);
            } catch (RuntimeException ignored) {
            }
        }
        data.values = List.copyOf(loaded);
        return data;
    }

    public List<FloatingText> values() {
        return values;
    }

    /**
     * Copying means later changes to the caller's list do not reach the stored data; a null
     * element makes List.copyOf throw.
     */
    public void replace(List<FloatingText> value) {
        values = List.copyOf(value);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Every current value is written in list order, each as its own string tag.
        for (FloatingText value : values) list.add(StringTag.m_129297_(JSON.toJson(value)));
        tag.m_128365_("entries", list);
        return tag;
    }
}
