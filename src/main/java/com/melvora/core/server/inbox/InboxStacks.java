/*
 * Adapts native item stacks, and optionally Bukkit and Skript item values, to the inbox's goods
 * and codec contracts. GOODS and CODEC work only on the native stack inside a Unit, while key and
 * hash derive an identity string that ignores count. When a Bukkit server is present, a lazily
 * built reflective Bridge converts between Bukkit and native stacks. units flattens arbitrary
 * input into a merged list of Units, and bukkit turns Units back into Bukkit stacks with their
 * current counts. icon separately produces a size-bounded Base64 preview of a stack.
 */
package com.melvora.core.server.inbox;

import com.melvora.core.api.ui.UiItemStackCodec;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Server-side ItemStack implementation of the shared inbox goods contract. */
public final class InboxStacks {
    private InboxStacks() {}

    /**
     * stack is the native stack the inbox works on. bukkit is the Bukkit stack it came from, or
     * null when it came from native code or the codec, and it is used to rebuild an equivalent
     * Bukkit stack later.
     */
    public record Unit(ItemStack stack, Object bukkit) {}

    public static final InboxEngine.Goods<Unit> GOODS = new InboxEngine.Goods<>() {
        @Override public boolean empty(Unit value) { return value.stack().m_41619_(); }
        // Identical references match without the full comparison.
        @Override public boolean same(Unit left, Unit right) {
            return left.stack() == right.stack() || ItemStack.m_150942_(left.stack(), right.stack());
        }
        @Override public int max(Unit value) {
            // Clamped to 1..64, so a stack reporting 0 still counts as 1 per slot and anything
            // larger is capped at 64.
            return Math.max(1, Math.min(64, value.stack().m_41741_()));
        }
        @Override public int count(Unit value) { return value.stack().m_41613_(); }
        // Copies the stack with the requested count and keeps the Bukkit origin, so converting
        // back later clones that original.
        @Override public Unit copy(Unit value, int qty) {
            ItemStack out = value.stack().m_41777_();
            out.m_41764_(qty);
            return new Unit(out, value.bukkit());
        }
        @Override public String key(Unit value) { return InboxStacks.key(value.stack()); }
    };

    public static final InboxClaim.Codec<Unit> CODEC = new InboxClaim.Codec<>() {
        @Override public CompoundTag write(Unit value) {
            // Saved with count 1, so the stored tag describes the item and not the quantity; read
            // brings back a single-count stack with no Bukkit origin.
            ItemStack one = value.stack().m_41777_();
            one.m_41764_(1);
            return one.m_41739_(new CompoundTag());
        }
        @Override public Unit read(CompoundTag tag) { return new Unit(ItemStack.m_41712_(tag), null); }
    };

    /**
     * Empty stacks key to an empty string. Otherwise the registry id and the saved tag and
     * ForgeCaps entries of a single-count copy are joined with "|" and hashed. Stacks that differ
     * only in count therefore share a key, and a missing entry contributes the text null.
     */
    public static String key(ItemStack stack) {
        if (stack.m_41619_()) return "";
        ItemStack one = stack.m_41777_();
        one.m_41764_(1);
        CompoundTag tag = one.m_41739_(new CompoundTag());
        return hash(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                + "|" + String.valueOf(tag.m_128423_("tag"))
                + "|" + String.valueOf(tag.m_128423_("ForgeCaps")));
    }

    /**
     * Returns the first 12 digest bytes as 24 lowercase hex digits, high nibble first; for example
     * a byte 0xA3 gives a and then 3. If SHA-256 is unavailable it falls back to the string's
     * hashCode in hex, which is shorter and collides more easily.
     */
    static String hash(String source) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256").digest(
                    source.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                out.append(Character.forDigit((raw[i] >> 4) & 15, 16))
                        .append(Character.forDigit(raw[i] & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            return Integer.toHexString(source.hashCode());
        }
    }

    /**
     * Works on a single-count copy whose tag has the listed keys plus display Name and Lore
     * removed; the tag is dropped when nothing is left.
     */
    public static String icon(ItemStack source, int limit) {
        if (source.m_41619_()) return "";
        try {
            ItemStack stack = source.m_41777_();
            stack.m_41764_(1);
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                CompoundTag safe = tag.m_6426_();
                for (String removed : List.of("AttributeModifiers", "CanDestroy", "CanPlaceOn", "RepairCost")) {
                    safe.m_128473_(removed);
                }
                // 10 = compound tag type
                if (safe.m_128425_("display", 10)) {
                    CompoundTag display = safe.m_128469_("display");
                    display.m_128473_("Name");
                    display.m_128473_("Lore");
                    // An emptied display compound is removed so that it does not keep the tag
                    // non-empty.
                    if (display.m_128456_()) safe.m_128473_("display");
                }
                stack.m_41751_(safe.m_128456_() ? null : safe);
            }
            byte[] raw = UiItemStackCodec.encode(stack);
            // An encoding of up to 512 bytes is returned directly. A larger one falls back to
            // encoding an unstripped single-count copy, which is kept only if it fits the caller's
            // limit and otherwise gives the empty string.
            if (raw.length <= 512) return Base64.getEncoder().encodeToString(raw);
            ItemStack plain = source.m_41777_();
            plain.m_41764_(1);
            byte[] minimal = UiItemStackCodec.encode(plain);
            return minimal.length <= limit ? Base64.getEncoder().encodeToString(minimal) : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Reflective handles into the Bukkit API and its CraftItemStack. The CraftBukkit package is
     * taken from the running server object's class, so the lookup follows whatever that package is
     * named. Construction fails if any method is missing.
     */
    private static final class Bridge {
        final Class<?> stackClass;
        final Method toNative;
        final Method toBukkit;
        final Method type;
        final Method meta;
        final Method cloned;
        final Method amount;
        final Method setAmount;

        Bridge() throws ReflectiveOperationException {
            String craftRoot = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null).getClass()
                    .getPackageName();
            Class<?> craft = Class.forName(craftRoot + ".inventory.CraftItemStack");
            stackClass = Class.forName("org.bukkit.inventory.ItemStack");
            toNative = craft.getMethod("asNMSCopy", stackClass);
            Method snapshot = null;
            // Among the asBukkitCopy overloads, only the one taking the native stack is accepted.
            for (Method candidate : craft.getMethods()) {
                if (candidate.getName().equals("asBukkitCopy") && candidate.getParameterCount() == 1
                        && candidate.getParameterTypes()[0] == ItemStack.class) snapshot = candidate;
            }
            if (snapshot == null) throw new NoSuchMethodException("asBukkitCopy");
            toBukkit = snapshot;
            type = stackClass.getMethod("getType");
            meta = stackClass.getMethod("hasItemMeta");
            cloned = stackClass.getMethod("clone");
            amount = stackClass.getMethod("getAmount");
            setAmount = stackClass.getMethod("setAmount", int.class);
        }
    }

    private static volatile Bridge bridge;
    private static volatile Method random;

    /**
     * Cached once built. A failed build returns null and is not cached, so each later call tries
     * again. Two threads may both build one, and the last write wins.
     */
    private static Bridge bridge() {
        Bridge current = bridge;
        if (current != null) return current;
        try {
            return bridge = new Bridge();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean available() { return bridge() != null; }

    private static boolean skriptType(Object value) {
        return value.getClass().getName().startsWith("ch.njol.skript.");
    }

    /**
     * Non-Skript values pass through unchanged. A Skript value is turned into an item through its
     * getRandom method; the Method is cached and looked up again when the value's class differs. A
     * failed call gives null.
     */
    private static Object stack(Object item) {
        if (item == null || !skriptType(item)) return item;
        try {
            Method method = random;
            if (method == null || method.getDeclaringClass() != item.getClass()) {
                random = method = item.getClass().getMethod("getRandom");
            }
            return method.invoke(item);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Native stacks are wrapped without a Bukkit origin. Anything else must resolve to a Bukkit
     * stack and is converted through asNMSCopy; otherwise the result is null.
     */
    static Unit unit(Object raw) {
        if (raw instanceof ItemStack stack) return new Unit(stack, null);
        Bridge api = bridge();
        Object bukkit = stack(raw);
        if (api == null || !api.stackClass.isInstance(bukkit)) return null;
        try {
            Object native_ = api.toNative.invoke(null, bukkit);
            return native_ instanceof ItemStack stack ? new Unit(stack, bukkit) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns null if any element cannot be turned into an item, so one bad value rejects the
     * whole input. Empty stacks are skipped.
     */
    public static List<Unit> units(Object raw) {
        List<Object> order = new ArrayList<>(); flatten(raw, order);
        List<Unit> out = new ArrayList<>();
        Bridge api = bridge(); Object lastType = null; int last = -1;
        for (Object item : order) {
            Object bukkit = stack(item);
            if (bukkit == null) return null;
            try {
                // A Bukkit stack without item meta, of the same type as the last plain entry, adds
                // to that entry's count instead of creating a new one; for example plain stone 5
                // then plain stone 3 becomes one stone 8. The target stays the last plain entry
                // even if entries with meta were added after it, and counts of 0 or less are
                // dropped.
                if (api != null && api.stackClass.isInstance(bukkit)
                        && api.type.invoke(bukkit) == lastType && last >= 0
                        && !(boolean) api.meta.invoke(bukkit)) {
                    int count = (int) api.amount.invoke(bukkit);
                    if (count <= 0) continue;
                    Unit previous = out.get(last);
                    long total = (long) previous.stack().m_41613_() + count;
                    // If the sum would exceed the int range, the item is added as its own entry.
                    if (total <= Integer.MAX_VALUE) {
                        previous.stack().m_41764_((int) total);
                        continue;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            Unit unit = unit(bukkit); if (unit == null) return null;
            if (unit.stack().m_41619_()) continue;
            out.add(unit);
            try {
                // Only entries with no Bukkit meta and no native tag become merge targets.
                if (api != null && api.stackClass.isInstance(bukkit)
                        && !(boolean) api.meta.invoke(bukkit)
                        && unit.stack().m_41783_() == null) {
                    lastType = api.type.invoke(bukkit); last = out.size() - 1;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A failed type lookup stops merging into the current target until a new plain
                // entry is recorded.
                lastType = null;
            }
        }
        return out;
    }

    /**
     * Arrays and iterables are expanded recursively in order and nulls are dropped. A Skript value
     * is kept whole even when it is iterable, because it is checked first.
     */
    private static void flatten(Object raw, List<Object> out) {
        if (raw == null) {
            return;
        }
        if (raw instanceof Object[] values) {
            for (Object value : values) flatten(value, out);
        } else if (skriptType(raw)) {
            out.add(raw);
        } else if (raw instanceof Iterable<?> values) {
            for (Object value : values) flatten(value, out);
        } else out.add(raw);
    }

    static Object bukkit(Unit unit) {
        Bridge api = bridge();
        // Without a Bukkit bridge, the native stack itself is returned.
        if (api == null) return unit.stack();
        try {
            // Clones the original Bukkit stack when there is one, otherwise converts the native
            // stack. The amount is then set from the native count so merged or split counts carry
            // over, and a reflective failure becomes an IllegalStateException.
            Object copy = unit.bukkit() != null ? api.cloned.invoke(unit.bukkit())
                    : api.toBukkit.invoke(null, unit.stack());
            api.setAmount.invoke(copy, unit.stack().m_41613_());
            return copy;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalStateException("bukkit_copy", ex);
        }
    }

    /**
     * Converts in order; the first failure propagates and no partial array is returned.
     */
    public static Object[] bukkit(List<Unit> units) {
        Object[] out = new Object[units.size()];
        for (int i = 0; i < out.length; i++) out[i] = bukkit(units.get(i));
        return out;
    }
}
