package com.melvora.core.api;

import com.melvora.core.api.ui.UiItemStackCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoneyBottleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** Helpers that describe items for Skript market scripts. */
public final class ChampionsMarketScriptApi {
	private ChampionsMarketScriptApi() {}

	/**
	 * Indexed by the hex digit after a section sign, so "§c" gives Integer.parseInt("c", 16) = 12
	 * and selects the 13th entry; the table needs exactly 16 entries.
	 */
	private static final int[] LEGACY = {
		0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
		0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
		0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
		0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
	};

	/**
	 * Returns a cheap, fixed-shape JSON description (group, preview, tier, lore) of a native,
	 * Skript or Bukkit stack.
	 */
	public static String info(Object value) {
		// nms never returns null: null and unresolvable objects come back as ItemStack.f_41583_,
		// so this one check covers them.
		ItemStack stack = nms(value);
		if (stack.m_41619_()) return "{}";
		JsonObject out = new JsonObject();
		out.addProperty("group", group(stack));
		out.addProperty("preview", preview(stack));
		// Lore is built before tier because tier classifies these lines, and it is added after
		// tier to keep the group, preview, tier, lore order.
		JsonArray lore = lore(stack);
		out.addProperty("tier", tier(stack, lore));
		out.add("lore", lore);
		return out.toString();
	}

	/** Max raw codec bytes carried to the client as Base64 (overflow ships as ""). */
	public static final int DETAIL_BYTES = 2400;

	/**
	 * Descriptor travelling with each page: "" (empty stack or oversized encoding), "=" (no name,
	 * lore, attribute or placement data to carry, or a visual state too large), or the Base64 codec
	 * bytes of a single-count copy of the stack.
	 */
	public static String detail(Object value) {
		ItemStack stack = nms(value);
		if (stack.m_41619_()) return "";
		// The count is set on the single-count copy the doc names, so the descriptor does not
		// depend on stack size.
		ItemStack one = stack.m_41777_();
		one.m_41764_(1);
		CompoundTag tag = one.m_41783_();
		// These are the same keys iconBytes strips (RepairCost aside), so keep both lists in step.
		boolean dropped = tag != null && (tag.m_128441_("AttributeModifiers") || tag.m_128441_("CanDestroy")
			|| tag.m_128441_("CanPlaceOn")
			|| (tag.m_128425_("display", 10)
				&& (tag.m_128469_("display").m_128441_("Name") || tag.m_128469_("display").m_128441_("Lore"))));
		// Only stacks carrying data that "=" would lose, and whose visual state stays small, ship bytes.
		if (dropped && iconBytes(one) <= 512) {
			try {
				byte[] bytes = UiItemStackCodec.encode(one);
				// Over DETAIL_BYTES ships "" rather than "=", so an oversized item still differs
				// from a plain one; 2400 raw bytes become 3200 Base64 characters.
				return bytes.length <= DETAIL_BYTES ? Base64.getEncoder().encodeToString(bytes) : "";
			} catch (IllegalArgumentException ignored) {
				// An encoding failure is reported like an oversized one.
				return "";
			}
		}
		return "=";
	}

	/**
	 * Codec size of the stack's visual state: attribute, placement and repair-cost data and the
	 * display Name/Lore are stripped before encoding. Returns Integer.MAX_VALUE when encoding fails.
	 */
	static int iconBytes(ItemStack one) {
		ItemStack icon = one.m_41777_();
		CompoundTag original = icon.m_41783_();
		if (original != null) {
			CompoundTag visual = original.m_6426_();
			visual.m_128473_("AttributeModifiers");
			visual.m_128473_("CanDestroy");
			visual.m_128473_("CanPlaceOn");
			visual.m_128473_("RepairCost");
			if (visual.m_128425_("display", 10)) {
				CompoundTag display = visual.m_128469_("display");
				display.m_128473_("Name");
				display.m_128473_("Lore");
				// An empty display left behind would change the measured size.
				if (display.m_128456_()) visual.m_128473_("display");
			}
			// With nothing left, the tag is cleared so the icon measures like an untagged stack.
			icon.m_41751_(visual.m_128456_() ? null : visual);
		}
		try {
			return UiItemStackCodec.encode(icon).length;
		} catch (IllegalArgumentException ignored) {
			// MAX_VALUE fails the 512-byte test in detail, which then returns "=".
			return Integer.MAX_VALUE;
		}
	}

	/** Serialized bytes still available under PAGE_BUDGET for the given page. */
	public static int room(Object page) {
		if (page == null) return 0;
		// The budget counts UTF-8 bytes, not chars. A null page has no room, and a page over 53248
		// bytes gives 0, never a negative value.
		return Math.max(0, PAGE_BUDGET - page.toString().getBytes(StandardCharsets.UTF_8).length);
	}

	/** Byte budget for one serialized page. */
	public static final int PAGE_BUDGET = 52 * 1024;

	/** Canonical local name/search key: strips legacy color, decomposes accents and keeps a-z/0-9 only. */
	public static String nameKey(String name) {
		if (name == null) return "";
		// "§." removes the section sign together with its code character, so nameKey("§aÉpée
		// Rare!") yields "epeerare".
		String plain = name.replaceAll("§.", "");
		plain = Normalizer.normalize(plain, Normalizer.Form.NFD);
		plain = plain.replaceAll("\\p{M}+", "");
		return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
	}

	static String group(ItemStack stack) {
		Item item = stack.m_41720_();
		String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
		// Checks run in order: a "cosmetic" path wins over every type test, then armor, weapons,
		// consumables, with materials as the fallback.
		if (path.contains("cosmetic")) return "cosmetics";
		EquipmentSlot slot = Mob.m_147233_(stack);
		// Block items in an armor slot fall through to later checks unless they are ArmorItem.
		if (item instanceof ArmorItem || (slot.m_20743_() == EquipmentSlot.Type.ARMOR
			&& slot != EquipmentSlot.MAINHAND && !(item instanceof BlockItem))) return "armor";
		if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem
			|| item instanceof ProjectileWeaponItem
			|| path.matches(".*(sword|katana|blade|pole|lance|scythe|glaive|claymore|wand|staff|spear|dagger|hammer).*")) return "weapons";
		if (stack.m_41614_() || item instanceof PotionItem || item instanceof HoneyBottleItem
			|| path.matches(".*(potion|elixir|bean|senzu|shinzu|capsul|food|pill|biscoito).*")) return "consumables";
		return "materials";
	}

	static String preview(ItemStack stack) {
		String group = group(stack);
		EquipmentSlot slot = Mob.m_147233_(stack);
		// This uses the same armor test as group. An armor-typed item with a non-armor slot gets
		// "".
		if ((slot.m_20743_() == EquipmentSlot.Type.ARMOR && !(stack.m_41720_() instanceof BlockItem)) || stack.m_41720_() instanceof ArmorItem) {
			return switch (slot) {
				case HEAD -> "head";
				case CHEST -> "chest";
				case LEGS -> "legs";
				case FEET -> "feet";
				default -> "";
			};
		}
		return group.equals("weapons") || group.equals("cosmetics") ? "hand" : "";
	}

	/**
	 * Integer high-tier hint merged with (never replacing) the lore/vanilla-rarity heuristics.
	 * 0 common, 1 uncommon, 2 rare, 3 epic, 4 legendary, 5 mythic, 6 exotic; negative means no
	 * opinion. Hints are registered through {@link #tierHint}.
	 */
	@FunctionalInterface
	public interface TierHint {
		int tier(ItemStack stack);
	}

	private static final List<TierHint> TIER_HINTS = new CopyOnWriteArrayList<>();

	public static void tierHint(TierHint hint) {
		// Duplicates are compared with equals. The copy-on-write list lets hints register while
		// tier is iterating.
		if (hint != null && !TIER_HINTS.contains(hint)) TIER_HINTS.add(hint);
	}

	static int tier(ItemStack stack, JsonArray lore) {
		// Hints and lore can only raise this base. A hint of 9 counts as 6, and -1 is ignored.
		int tier = switch (stack.m_41791_()) {
				case UNCOMMON -> 1;
				case RARE -> 2;
				case EPIC -> 3;
				default -> 0;
			};
		for (TierHint hint : TIER_HINTS) {
			try {
				int t = hint.tier(stack);
				if (t >= 0) tier = Math.max(tier, Math.min(6, t));
			} catch (RuntimeException | LinkageError ignored) {
				// A failing hint is ignored.
			}
		}
		for (JsonElement line : lore) {
			String raw = line.getAsString();
			// Lore arrives as "#RRGGBB|text" or plain text: only the text part is classified.
			String text = nameKeySpaced(raw.length() > 8 && raw.charAt(0) == '#' ? raw.substring(8) : raw);
			// Checks run from highest to lowest, so one line contributes only its highest keyword.
			// \b needs the spaces that nameKeySpaced keeps.
			if (text.matches(".*\\b(exotic|exotico|exotica)\\b.*")) tier = Math.max(tier, 6);
			else if (text.matches(".*\\b(mythic|mitico|mitica)\\b.*")) tier = Math.max(tier, 5);
			else if (text.matches(".*\\b(legendary|lendario|lendaria|legendario|legendaria)\\b.*")) tier = Math.max(tier, 4);
			else if (text.matches(".*\\b(epic|epico|epica)\\b.*")) tier = Math.max(tier, 3);
			else if (text.matches(".*\\b(rare|raro|rara)\\b.*")) tier = Math.max(tier, 2);
			else if (text.matches(".*\\b(uncommon|incomum|infrecuente)\\b.*")) tier = Math.max(tier, 1);
		}
		return tier;
	}

	/** nameKey variant that preserves token boundaries: lore words are keywords, not searchable text. */
	private static String nameKeySpaced(String text) {
		String plain = Normalizer.normalize(text.replaceAll("§.", ""), Normalizer.Form.NFD);
		return plain.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
	}

	static JsonArray lore(ItemStack stack) {
		JsonArray out = new JsonArray();
		CompoundTag tag = stack.m_41783_();
		if (tag == null || !tag.m_128425_("display", 10)) return out;
		CompoundTag display = tag.m_128469_("display");
		if (!display.m_128425_("Lore", 9)) return out;
		ListTag list = display.m_128437_("Lore", 8);
		// Only non-empty output lines count toward MAX_LORE, so skipped blank lines do not use up
		// the limit.
		for (int i = 0; i < list.size() && out.size() < MAX_LORE; i++) {
			String json = list.m_128778_(i);
			Component component;
			try { component = Component.Serializer.m_130701_(json); }
			catch (RuntimeException ignored) { component = Component.m_237113_(json); }
			if (component == null) continue;
			// The array lets the lambda write the result. The first non-blank part with a color
			// wins.
			int[] color = {-1};
			component.m_7451_((style, part) -> {
				if (color[0] < 0 && !part.isBlank() && style.m_131135_() != null) color[0] = style.m_131135_().m_131265_();
				return Optional.empty();
			}, Style.f_131099_);
			String text = component.getString();
			// Legacy codes are used only when no style color was found, and the first code wins.
			if (color[0] < 0) {
				Matcher legacy = Pattern.compile("§([0-9a-fA-F])").matcher(text);
				if (legacy.find()) color[0] = LEGACY[Integer.parseInt(legacy.group(1), 16)];
			}
			text = text.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", "").strip();
			// 117 characters plus "..." keeps the line at exactly MAX_LORE_CHARS (120).
			if (text.length() > MAX_LORE_CHARS) text = text.substring(0, MAX_LORE_CHARS - 3) + "...";
			// This is the "#RRGGBB|" prefix that tier strips. The mask keeps only the low 24 bits.
			if (!text.isEmpty()) out.add(color[0] < 0 ? text : String.format(Locale.ROOT, "#%06X|%s", color[0] & 0xFFFFFF, text));
		}
		return out;
	}

	private static ItemStack nms(Object value) {
		if (value instanceof ItemStack stack) return stack;
		if (value == null) return ItemStack.f_41583_;
		try {
			Object stack = value;
			if (stack.getClass().getName().startsWith("ch.njol.skript.")) {
				// Skript values are first reduced to a stack through their getRandom method.
				stack = stack.getClass().getMethod("getRandom").invoke(stack);
			}
			Object server = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
			// CraftItemStack is found relative to the running server's package rather than by a
			// fixed name.
			Class<?> craft = Class.forName(server.getClass().getPackageName() + ".inventory.CraftItemStack");
			for (Method method : craft.getMethods()) {
				// The first asNMSCopy overload that accepts this object is used.
				if (method.getName().equals("asNMSCopy") && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(stack)) {
					Object nativeStack = method.invoke(null, stack);
					if (nativeStack instanceof ItemStack item) return item;
				}
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			// An unavailable optional addon simply produces no descriptor.
		}
		return ItemStack.f_41583_;
	}

	private static final int MAX_LORE = 8;
	private static final int MAX_LORE_CHARS = 120;
}
