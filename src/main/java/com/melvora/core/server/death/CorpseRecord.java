/*
 * Holds one player's corpse: the owner's identity and skin strings, position and yaw, timing
 * fields, stored experience, an optional appearance tag and a list of slot-numbered item entries.
 * toJson writes everything except the id, and fromJson rebuilds a record from an id plus such an
 * object, so the caller keeps the id as the key. add and fromJson drop stacks that pass m_41619_,
 * and itemCount, empty, armor and toJson also skip any such stacks still in the list until compact
 * removes them.
 */
package com.melvora.core.server.death;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Persisted snapshot of a player's corpse and its contents. */
public final class CorpseRecord {
    /**
     * Pairs an inventory slot number with a stack; the slot is fixed but the stack can be replaced
     * in place.
     */
    public static final class Entry {
        public final int slot;
        public ItemStack stack;
        Entry(int slot, ItemStack stack) { this.slot = slot; this.stack = stack; }
    }

    public final UUID id;
    public final UUID owner;
    public final String ownerName;
    public final String skinValue;
    public final String skinSignature;
    public final String dimension;
    public final double x, y, z;
    public final float yaw;
    public final long createdAt;
    /**
     * expiresAt, warned, experience and appearance can change after construction, unlike the
     * identity and position fields.
     */
    public long expiresAt;
    public final long exclusiveUntil;
    public boolean warned;
    public int experience;
    public final String killer;
    public CompoundTag appearance;
    public final List<Entry> items = new ArrayList<>();

    CorpseRecord(UUID id, UUID owner, String ownerName, String skinValue, String skinSignature,
                 String dimension, double x, double y, double z, float yaw,
                 long createdAt, long expiresAt, long exclusiveUntil, String killer) {
        this.id = id;
        this.owner = owner;
        // A null owner name, skin string or killer becomes an empty string, so toJson always
        // writes a string for these; dimension is stored as given.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.skinValue = skinValue == null ? "" : skinValue;
        this.skinSignature = skinSignature == null ? "" : skinSignature;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.exclusiveUntil = exclusiveUntil;
        this.killer = killer == null ? "" : killer;
    }

    public ResourceKey<Level> levelKey() {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
    }
    public BlockPos blockPos() { return BlockPos.m_274561_(x, y, z); }
    public int itemCount() {
        // Sums m_41613_ over stacks that fail m_41619_; entries holding 64 and 3 give 67.
        int total = 0;
        for (Entry entry : items) if (!entry.stack.m_41619_()) total += entry.stack.m_41613_();
        return total;
    }
    public boolean empty() {
        for (Entry entry : items) if (!entry.stack.m_41619_()) return false;
        // With no remaining items, the record still counts as non-empty while experience is
        // positive.
        return experience <= 0;
    }
    public void compact() { items.removeIf(entry -> entry.stack.m_41619_()); }
    /** Armour from inventory slots 39 down to 36: helmet, chestplate, leggings, boots. */
    public List<ItemStack> armor() {
        // Slot 39 lands at index 0 and slot 36 at index 3, so entries in slots 36 and 39 give
        // [slot 39 stack, f_41583_, f_41583_, slot 36 stack]; when two entries share a slot the
        // later one wins.
        List<ItemStack> equipment = new ArrayList<>(List.of(
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_));
        for (Entry entry : items) {
            if (entry.slot >= 36 && entry.slot <= 39 && !entry.stack.m_41619_()) {
                equipment.set(39 - entry.slot, entry.stack);
            }
        }
        return equipment;
    }

    /**
     * The id is not written; fromJson takes it as a separate argument.
     */
    JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("owner", owner.toString());
        object.addProperty("ownerName", ownerName);
        object.addProperty("skinValue", skinValue);
        object.addProperty("skinSignature", skinSignature);
        object.addProperty("dimension", dimension);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("z", z);
        object.addProperty("yaw", yaw);
        object.addProperty("createdAt", createdAt);
        object.addProperty("expiresAt", expiresAt);
        object.addProperty("exclusiveUntil", exclusiveUntil);
        object.addProperty("warned", warned);
        object.addProperty("experience", experience);
        object.addProperty("killer", killer);
        // The appearance tag is saved in its string form and parsed back with TagParser on load.
        if (appearance != null) object.addProperty("appearance", appearance.toString());
        JsonArray array = new JsonArray();
        for (Entry entry : items) {
            if (entry.stack.m_41619_()) continue;
            JsonObject item = new JsonObject();
            item.addProperty("slot", entry.slot);
            item.addProperty("nbt", entry.stack.m_41739_(new CompoundTag()).toString());
            array.add(item);
        }
        object.add("items", array);
        return object;
    }

    static CorpseRecord fromJson(String id, JsonObject object) throws Exception {
        // owner, dimension, x, y, z, createdAt and expiresAt are required: an absent key makes get
        // return null and the call throws, while yaw and exclusiveUntil default to zero and the
        // string fields to empty.
        CorpseRecord record = new CorpseRecord(UUID.fromString(id),
            UUID.fromString(object.get("owner").getAsString()), string(object, "ownerName"),
            string(object, "skinValue"), string(object, "skinSignature"), object.get("dimension").getAsString(),
            object.get("x").getAsDouble(), object.get("y").getAsDouble(), object.get("z").getAsDouble(),
            object.has("yaw") ? object.get("yaw").getAsFloat() : 0f,
            object.get("createdAt").getAsLong(), object.get("expiresAt").getAsLong(),
            object.has("exclusiveUntil") ? object.get("exclusiveUntil").getAsLong() : 0L,
            string(object, "killer"));
        record.warned = object.has("warned") && object.get("warned").getAsBoolean();
        record.experience = object.has("experience") ? object.get("experience").getAsInt() : 0;
        if (object.has("appearance")) {
            // An unparsable appearance only clears that field instead of failing the whole record.
            try {
                record.appearance = TagParser.m_129359_(object.get("appearance").getAsString());
            } catch (Exception ignored) { record.appearance = null; }
        }
        if (object.has("items")) for (JsonElement element : object.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            // Item parsing is not guarded, so a bad nbt string or a missing slot throws out of
            // fromJson; stacks that pass m_41619_ after parsing are dropped.
            ItemStack stack = ItemStack.m_41712_(TagParser.m_129359_(item.get("nbt").getAsString()));
            if (!stack.m_41619_()) record.items.add(new Entry(item.get("slot").getAsInt(), stack));
        }
        return record;
    }
    void add(int slot, ItemStack stack) {
        // Stores the m_41777_ result of the stack, not the caller's instance.
        if (stack != null && !stack.m_41619_()) items.add(new Entry(slot, stack.m_41777_()));
    }
    private static String string(JsonObject object, String name) {
        // Absent keys and JSON nulls both read as the empty string.
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }
}
