/*
 * Turns item values that arrive as server stacks, Bukkit stacks or Skript values into server
 * ItemStacks through nms, then builds compact JSON summaries, equality checks, hash keys and
 * armor-slot checks from them. fit shrinks a JSON backpack model in stages until its UTF-8 size,
 * measured by bytes, is at most BUDGET, and it starts with compactTranslations. recent, sortKeys
 * and when format list strings and timestamps for display. The methods keep no mutable shared
 * state; only the constants BUDGET and MAX_LORE are shared.
 */
package com.melvora.core.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class ChampionsBagApi {
    /**
     * The budget is 51,200 bytes, compared against UTF-8 lengths and not character counts: 51,200
     * ASCII characters fit, but 30,000 two-byte characters (60,000 bytes) do not.
     */
    public static final int BUDGET = 50 * 1024;
    public static final int MAX_LORE = 3;
    private ChampionsBagApi() {}

    /**
     * Builds the summary with these keys: "g" group letter, "ms" clamped stack size, optional "pv"
     * preview, "ar"/"tg" armor totals for armor items, "t" tier, and up to MAX_LORE lore lines
     * under "l". Optional keys are left out instead of being written as zero or empty. A stack for
     * which m_41619_ is true gives "{}".
     */
    public static String info(Object value) {
        ItemStack stack = nms(value);
        if (stack.m_41619_()) return "{}";
        JsonObject out = new JsonObject();
        out.addProperty("g", group(stack));
        // The value from m_41741_ is clamped to the range 1..64, so 0 becomes 1 and 99 becomes 64.
        out.addProperty("ms", Math.max(1, Math.min(64, stack.m_41741_())));
        String preview = ChampionsMarketScriptApi.preview(stack);
        if (!preview.isEmpty()) out.addProperty("pv", preview);
        EquipmentSlot worn = armorSlot(stack);
        if (worn != null) {
            int armor = 0, tough = 0;
            // Modifiers are read only for the ARMOR slot from armorSlot. Each value is rounded
            // before it is summed, so two 1.5 modifiers give 2+2=4 rather than 3.
            for (Map.Entry<Attribute, AttributeModifier> e : stack.m_41638_(worn).entries()) {
                if (e.getKey() == Attributes.f_22284_) armor += (int) Math.round(e.getValue().m_22218_());
                else if (e.getKey() == Attributes.f_22285_) tough += (int) Math.round(e.getValue().m_22218_());
            }
            if (armor > 0) out.addProperty("ar", armor);
            if (tough > 0) out.addProperty("tg", tough);
        }
        JsonArray lore = ChampionsMarketScriptApi.lore(stack);
        // tier receives the full lore array before it is cut down to MAX_LORE lines.
        out.addProperty("t", ChampionsMarketScriptApi.tier(stack, lore));
        JsonArray kept = new JsonArray();
        for (int i = 0; i < Math.min(MAX_LORE, lore.size()); i++) kept.add(lore.get(i));
        if (kept.size() > 0) out.add("l", kept);
        return out.toString();
    }

    public static String detail(Object value) {
        return ChampionsMarketScriptApi.detail(nms(value));
    }

    /**
     * Returns the slot from Mob.m_147233_ only when that slot's type is ARMOR. Any other slot
     * gives null, so info skips the armor totals and the fits fallback never matches.
     */
    private static EquipmentSlot armorSlot(ItemStack stack) {
        EquipmentSlot slot = Mob.m_147233_(stack);
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? slot : null;
    }

    /** Encaixe nos slots de armadura do Bukkit (36 pés, 37 pernas, 38 peito, 39 cabeça). */
    public static boolean fits(Object value, long bukkitSlot) {
        ItemStack stack = nms(value);
        if (stack.m_41619_()) return false;
        // Only Bukkit numbers 36 to 39 map to a slot. Any other number returns false without
        // checking the item.
        EquipmentSlot slot = bukkitSlot == 36 ? EquipmentSlot.FEET : bukkitSlot == 37 ? EquipmentSlot.LEGS
                : bukkitSlot == 38 ? EquipmentSlot.CHEST : bukkitSlot == 39 ? EquipmentSlot.HEAD : null;
        if (slot == null) return false;
        try {
            // canEquip is called with a null entity. If that call throws, the item is judged by
            // its natural armor slot instead, so a helmet still fits 39.
            return stack.canEquip(slot, null);
        } catch (RuntimeException needsEntity) {
            // sem entidade o item pode recusar a checagem — cai para o slot de armadura natural
            return armorSlot(stack) == slot;
        }
    }

    public static boolean bound(Object value) {
        ItemStack stack = nms(value);
        return !stack.m_41619_() && EnchantmentHelper.m_44920_(stack);
    }

    /** Igualdade de pilha ignorando um Damage 0 explícito. */
    public static boolean same(Object a, Object b) {
        // Both stacks pass through clean first, so a Damage:0 tag does not make them differ. If
        // either side is empty by m_41619_, the result is false, even when both sides are empty.
        ItemStack x = clean(nms(a)), y = clean(nms(b));
        return !x.m_41619_() && !y.m_41619_() && ItemStack.m_41728_(x, y);
    }

    /**
     * Edits the stack returned by m_41777_, not the argument. Once a zero Damage entry is removed,
     * a tag left with nothing in it is cleared with m_41751_(null), so a stack whose only tag was
     * Damage:0 matches one with no tag.
     */
    private static ItemStack clean(ItemStack stack) {
        if (stack.m_41619_()) return stack;
        ItemStack copy = stack.m_41777_();
        CompoundTag tag = copy.m_41783_();
        // Only a Damage of exactly 0 is stripped; a Damage of 5 leaves the tag unchanged.
        if (tag != null && tag.m_128441_("Damage") && tag.m_128451_("Damage") == 0) {
            tag.m_128473_("Damage");
            if (tag.m_128456_()) copy.m_41751_(null);
        }
        return copy;
    }

    /** Chave estável: SHA-256 de id do item + NBT, primeiros 12 bytes em hex. */
    public static String key(Object value) {
        ItemStack stack = nms(value);
        if (stack.m_41619_()) return "";
        // The hashed text is the registry id, then "|", then the tag's toString, or nothing after
        // "|" when there is no tag. Unlike same, any tag difference changes the key, Damage:0
        // included.
        String text = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))
                + "|" + (stack.m_41783_() == null ? "" : stack.m_41783_().toString());
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Twelve bytes give 24 hex characters. "%02x" prints a negative byte such as -1 as
            // "ff".
            for (int i = 0; i < 12; i++) out.append(String.format("%02x", hash[i]));
            return out.toString();
        } catch (NoSuchAlgorithmException never) {
            // The fallback key has a different form: at most 8 hex characters from
            // String.hashCode.
            return Integer.toHexString(text.hashCode());
        }
    }

    /** c = consumível, e = equipamento/ferramenta, s = cosmético/chave, m = misc. */
    static String group(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        // The path pattern is checked before DiggerItem and the market group, so an id path such
        // as "ship_part" returns "s" even for a tool.
        if (path.matches(".*(key|chave|capsule|capsula|nimbus|ship|nave|radar|cosmetic).*")) return "s";
        if (stack.m_41720_() instanceof DiggerItem) return "e";
        // Market groups outside the listed names, and any unknown name, fall to "m".
        return switch (ChampionsMarketScriptApi.group(stack)) {
            case "consumables" -> "c";
            case "weapons", "armor" -> "e";
            case "cosmetics" -> "s";
            default -> "m";
        };
    }

    /** Mantém no mapa de tradução SÓ as entradas referenciadas pelo modelo. */
    static void compactTranslations(JsonObject root) {
        // The table is taken out before the scan so that its own values are not collected as
        // references. If it is not an object, it is put back unchanged; if it is absent, it stays
        // absent.
        JsonElement table = root.remove("translations");
        if (table == null || !table.isJsonObject()) {
            if (table != null) root.add("translations", table);
            return;
        }
        Set<String> used = new HashSet<>();
        collectKeys(root, used);
        JsonObject kept = new JsonObject();
        // Referenced keys that have no entry in the table are ignored. Table entries that nothing
        // references are dropped.
        for (String k : used) if (table.getAsJsonObject().has(k)) kept.add(k, table.getAsJsonObject().get(k));
        root.add("translations", kept);
    }

    private static void collectKeys(JsonElement e, Set<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonObject()) for (var en : e.getAsJsonObject().entrySet()) collectKeys(en.getValue(), out);
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collectKeys(x, out);
        else if (e.getAsJsonPrimitive().isString()) {
            String v = e.getAsString();
            // A reference is any string that starts with "@", cut at the first "|". So
            // "@ui.title|Bag" keeps the key "@ui.title", "@" included.
            if (v.startsWith("@")) out.add(v.split("\\|", 2)[0]);
        }
    }

    /**
     * Enxuga o modelo para caber no orçamento: compacta traduções, tira d diferentes de "=",
     * corta l para 1 e depois 0 linhas e, por fim, remove item começando pelos maiores.
     */
    public static String fit(String model) {
        // Rejects null, or more than 2,000,000 characters (UTF-16 units, not bytes), before any
        // parsing.
        if (model == null || model.length() > 2_000_000) throw new IllegalArgumentException("Backpack model budget");
        // A model that already fits comes back as the same string. Every later stage returns
        // re-serialized JSON.
        if (bytes(model) <= BUDGET) return model;
        // Input that is not a JSON object makes this throw instead of returning.
        JsonObject root = JsonParser.parseString(model).getAsJsonObject();
        compactTranslations(root);
        if (bytes(root.toString()) <= BUDGET) return root.toString();
        // Without an entries array, only translation compaction applies, and the result may still
        // be over BUDGET.
        if (!root.has("entries") || !root.get("entries").isJsonArray()) return root.toString();
        List<JsonObject> entries = new ArrayList<>();
        // Non-object entries are skipped, but they stay in the array. The collected objects are
        // the same instances held in root, so edits to them change the output.
        for (JsonElement e : root.getAsJsonArray("entries")) if (e.isJsonObject()) entries.add(e.getAsJsonObject());

        // Stage one walks from the last entry to the first, removing bag "d" values other than "="
        // one at a time and measuring after each. Earlier entries keep their "d" if the later
        // removals are enough.
        for (int i = entries.size() - 1; i >= 0; i--) {
            JsonObject e = entries.get(i);
            if (!(e.has("bag") && e.get("bag").isJsonObject())) continue;
            JsonObject b = e.getAsJsonObject("bag");
            if (b.has("d") && !b.get("d").getAsString().equals("=")) {
                b.remove("d");
                if (bytes(root.toString()) <= BUDGET) return root.toString();
            }
        }
        // Stage two first trims every bag's "l" to 1 line and measures once, then removes "l"
        // entirely on the second pass.
        for (int keep = 1; keep >= 0; keep--) {
            for (JsonObject e : entries) {
                if (!(e.has("bag") && e.get("bag").isJsonObject())) continue;
                JsonObject b = e.getAsJsonObject("bag");
                if (!b.has("l")) continue;
                JsonArray l = b.getAsJsonArray("l");
                if (keep == 0) b.remove("l");
                else while (l.size() > keep) l.remove(l.size() - 1);
            }
            if (bytes(root.toString()) <= BUDGET) return root.toString();
        }
        // Stage three ranks entries by the length of their "item" string, longest first; entries
        // with no "item" rank 0. The sort reorders only this local list, so entries keep their
        // order in the JSON array.
        entries.sort(Comparator.comparingInt((JsonObject e) -> e.has("item") ? e.get("item").getAsString().length() : 0).reversed());
        for (JsonObject e : entries) {
            if (!e.has("item")) continue;
            e.remove("item");
            if (bytes(root.toString()) <= BUDGET) return root.toString();
        }
        // When every stage is used up, the smallest form reached is returned, even if it is still
        // over BUDGET.
        return root.toString();
    }

    /**
     * Counts UTF-8 bytes: "é" counts 2 and "a" counts 1.
     */
    static int bytes(String s) { return s.getBytes(StandardCharsets.UTF_8).length; }

    /** Ordena pares "id:timestamp;id:timestamp" do mais recente e devolve até limit IDs separados por vírgula. */
    public static String recent(String pairs, long limit) {
        record P(String id, long when, int at) {}
        List<P> all = new ArrayList<>();
        if (pairs != null) for (String raw : pairs.split(";")) {
            // Splits at the last colon, so "mod:item:1700" gives the id "mod:item". A piece with
            // no colon, or with a colon at index 0, is skipped.
            int c = raw.lastIndexOf(':');
            if (c <= 0) continue;
            // Removing ".0" lets "1700.0" parse as 1700. A time that cannot be parsed becomes 0.
            long w; try { w = Long.parseLong(raw.substring(c + 1).trim().replace(".0", "")); }
                     catch (NumberFormatException e) { w = 0L; }
            all.add(new P(raw.substring(0, c), w, all.size()));
        }
        // Newest comes first; at breaks ties by input order. For example, "a:5;b:9;c:5" with limit
        // 2 gives "b,a".
        all.sort(Comparator.comparingLong((P p) -> -p.when()).thenComparingInt(P::at));
        StringBuilder out = new StringBuilder();
        // A limit of zero or less gives an empty string.
        for (int i = 0; i < Math.min(all.size(), Math.max(0L, limit)); i++) {
            if (i > 0) out.append(',');
            out.append(all.get(i).id());
        }
        return out.toString();
    }

    /** Ordena as chaves separadas por ";" sem diferenciar maiúsculas e devolve até limit delas. */
    public static String sortKeys(String keys, long limit) {
        List<String> all = new ArrayList<>();
        // Blank pieces are dropped and duplicates are kept. For example, "b;A;;c" with limit 2
        // gives "A;b".
        if (keys != null) for (String k : keys.split(";")) if (!k.isBlank()) all.add(k);
        all.sort(String.CASE_INSENSITIVE_ORDER);
        // The limit is capped by the list size before the int cast, so a limit above
        // Integer.MAX_VALUE still returns every key.
        return String.join(";", all.subList(0, (int) Math.min(all.size(), Math.max(0L, limit))));
    }

    /**
     * Carimbo por fuso local: "hoje HH:mm" / "ontem HH:mm" / "DD/MM HH:mm" (en_us: "MM/DD HH:mm").
     */
    public static String when(long epochMs, String lang) {
        // Both the stamp and today use the JVM default zone. Today and yesterday are calendar
        // dates, not 24-hour windows: 23:50 on the previous day reads as "ontem 23:50" twenty
        // minutes later.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime t = Instant.ofEpochMilli(epochMs).atZone(zone);
        LocalDate today = LocalDate.now(zone);
        String hm = String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
        String l = lang == null ? "pt_br" : lang;
        // A null or unknown lang falls back to the Portuguese words.
        if (t.toLocalDate().equals(today)) return (switch (l) {
            case "en_us" -> "today "; case "es_es" -> "hoy "; case "fr_fr" -> "auj. "; default -> "hoje ";
        }) + hm;
        if (t.toLocalDate().equals(today.minusDays(1))) return (switch (l) {
            case "en_us" -> "yesterday "; case "es_es" -> "ayer "; case "fr_fr" -> "hier "; default -> "ontem ";
        }) + hm;
        // Only en_us puts the month first, so 5 March at 14:07 becomes "03/05 14:07" in en_us and
        // "05/03 14:07" otherwise. The year is never shown.
        return l.equals("en_us")
                ? String.format(Locale.ROOT, "%02d/%02d %s", t.getMonthValue(), t.getDayOfMonth(), hm)
                : String.format(Locale.ROOT, "%02d/%02d %s", t.getDayOfMonth(), t.getMonthValue(), hm);
    }

    /** Converte uma pilha nativa, do Bukkit ou do Skript em ItemStack do servidor; vazio se não der. */
    static ItemStack nms(Object value) {
        // A server stack is returned as it is. Null, and every failure below, gives
        // ItemStack.f_41583_.
        if (value instanceof ItemStack s) return s;
        if (value == null) return ItemStack.f_41583_;
        try {
            Object resolved = value;
            // A value whose class is under ch.njol.skript. is first reduced to the result of its
            // getRandom method.
            if (resolved.getClass().getName().startsWith("ch.njol.skript.")) resolved = resolved.getClass().getMethod("getRandom").invoke(resolved);
            Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
            // CraftItemStack is looked up in the running Bukkit server class's package plus
            // ".inventory".
            Class<?> craft = Class.forName(server.getClass().getPackageName() + ".inventory.CraftItemStack");
            // The first public asNMSCopy overload whose parameter accepts the value, and whose
            // result is a server ItemStack, wins. If no overload matches, the method falls through
            // to f_41583_.
            for (Method m : craft.getMethods()) if (m.getName().equals("asNMSCopy") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(resolved)) {
                Object nativeStack = m.invoke(null, resolved);
                if (nativeStack instanceof ItemStack item) return item;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }
}
