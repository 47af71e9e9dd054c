package com.melvora.core.api;

import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.clan.ClanStorageService;
import com.melvora.core.server.clan.ClanStorageSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.function.IntToLongFunction;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static facade over {@link ClanStorageService}: storage rules, capacity tuning, and
 * staff access to clan storage. Clans are referenced by UUID, name or tag.
 */
public final class ChampionsClanStorageApi {
	private ChampionsClanStorageApi() {
	}

	// ---- tuning ----

	public static boolean isEnabled() {
		// service() is looked up twice. Each call checks the running server on its own.
		return service() != null && service().enabled();
	}

	public static void setEnabled(Boolean enabled) {
		ClanStorageSettings.INSTANCE.enabled(enabled);
	}

	public static boolean isRaidEnabled() {
		var core = ChampionsCoreServer.getIfRunning();
		// A null config is passed when the server is down. The settings then fall back to their
		// override or built-in default.
		return ClanStorageSettings.INSTANCE.raidEnabled(core == null ? null : core.config());
	}

	public static void setRaidEnabled(Boolean enabled) {
		ClanStorageSettings.INSTANCE.raidEnabled(enabled);
	}

	public static double raidShare() {
		var core = ChampionsCoreServer.getIfRunning();
		return ClanStorageSettings.INSTANCE.raidShare(core == null ? null : core.config());
	}

	public static void setRaidShare(Double share) {
		ClanStorageSettings.INSTANCE.raidShare(share);
	}

	public static void setCapacityForLevel(int level, Long capacity) {
		ClanStorageSettings.INSTANCE.capacity(level, capacity);
	}

	public static long capacityForLevel(int level) {
		var core = ChampionsCoreServer.getIfRunning();
		// Level-specific capacity. It is resolved from override, resolver or config inside the
		// settings object, not here.
		return ClanStorageSettings.INSTANCE.capacity(core == null ? null : core.config(), level);
	}

	public static void setCapacityResolver(IntToLongFunction resolver) {
		ClanStorageSettings.INSTANCE.capacityResolver(resolver);
	}

	public static void setItemFilter(Predicate<ItemStack> filter) {
		ClanStorageSettings.INSTANCE.itemFilter(filter);
	}

	/** Restores all tuning knobs to their config/default behavior. */
	public static void resetSettings() {
		ClanStorageSettings.INSTANCE.reset();
	}

	/**
	 * Generic tuning entry point: keys "enabled", "raidEnabled", "raidShare" and
	 * "capacity.&lt;level&gt;"; the value "default" resets a single knob.
	 * Returns "OK" or "INVALID".
	 */
	public static String set(String key, String value) {
		if (key == null || value == null) return "INVALID";
		var k = key.trim();
		var v = value.trim();
		// "default" resets a knob. It is checked before parsing, so it never reaches Double/Long
		// parsing.
		boolean reset = v.equalsIgnoreCase("default");
		try {
			switch (k) {
				case "enabled" -> setEnabled(reset ? null : parseBoolean(v));
				case "raidEnabled" -> setRaidEnabled(reset ? null : parseBoolean(v));
				case "raidShare" -> setRaidShare(reset ? null : Double.parseDouble(v));
				default -> {
					// Any key without the "capacity." prefix is rejected. "capacity.abc" and an
					// int overflow are rejected through the NumberFormatException catch.
					if (!k.startsWith("capacity.")) return "INVALID";
					int level = Integer.parseInt(k.substring("capacity.".length()));
					setCapacityForLevel(level, reset ? null : Long.parseLong(v));
				}
			}
			return "OK";
		} catch (RuntimeException invalid) {
			return "INVALID";
		}
	}

	private static boolean parseBoolean(String value) {
		if (value.equalsIgnoreCase("true")) return true;
		if (value.equalsIgnoreCase("false")) return false;
		throw new IllegalArgumentException("true/false expected");
	}

	// ---- lookup ----

	/** Resolves a clan from a UUID string or its name/tag; null when unknown. */
	public static UUID clanId(String clan) {
		var core = ChampionsCoreServer.getIfRunning();
		if (core == null || clan == null || clan.isBlank()) return null;
		var value = clan.trim();
		try {
			var id = UUID.fromString(value);
			// A well-formed UUID for an unknown clan does not return null here. It falls through
			// to the name and tag lookup, so a clan literally named like a UUID still resolves.
			if (core.clans().snapshot(id) != null) return id;
		} catch (IllegalArgumentException ignored) {
			// Not a UUID — fall through to name/tag.
		}
		var found = core.clans().findByName(value);
		// Name lookup wins over tag when both match different clans.
		if (found == null) found = core.clans().findByTag(value);
		return found == null ? null : found.id();
	}

	// ---- read ----

	public static long capacity(UUID clan) {
		return service() == null ? 0 : service().capacity(clan);
	}

	public static long capacity(String clan) {
		var id = clanId(clan);
		return id == null ? 0 : capacity(id);
	}

	public static long used(UUID clan) {
		return service() == null ? 0 : service().used(clan);
	}

	public static long used(String clan) {
		var id = clanId(clan);
		return id == null ? 0 : used(id);
	}

	public static long bonus(String clan) {
		var id = clanId(clan);
		return id == null || service() == null ? 0 : service().bonus(id);
	}

	public static boolean setBonus(String clan, long bonus) {
		var id = clanId(clan);
		return id != null && service() != null && service().setBonus(id, bonus);
	}

	public static List<ClanStorageService.Stored> contents(UUID clan) {
		return service() == null ? List.of() : service().contents(clan);
	}

	/** Rows of {id, item, name, amount, by} as a JSON array. */
	public static String contentsJson(String clan) {
		var rows = new JsonArray();
		var id = clanId(clan);
		// Unknown clans yield "[]" rather than an error, so callers always get a JSON array.
		if (id == null) return rows.toString();
		for (var stored : contents(id)) {
			var row = new JsonObject();
			row.addProperty("id", stored.id());
			row.addProperty("item", String.valueOf(ForgeRegistries.ITEMS.getKey(stored.stack().m_41720_())));
			row.addProperty("name", stored.stack().m_41786_().getString());
			row.addProperty("amount", stored.amount());
			row.addProperty("by", stored.depositor());
			rows.add(row);
		}
		return rows.toString();
	}

	// ---- write / take ----

	/** Stores up to {@code amount} of {@code stack}; without a clan or service, returns the amount unchanged. */
	public static long insert(String clan, ItemStack stack, long amount, String source) {
		var id = clanId(clan);
		// Returning the full amount tells the caller nothing was stored, so it still holds the
		// items. Negative amounts clamp to 0.
		if (id == null || service() == null) return Math.max(0, amount);
		return service().insert(id, stack, amount, source);
	}

	/** Withdraws a stored entry as item stacks. */
	public static List<ItemStack> extract(String clan, String entry, long amount) {
		var id = clanId(clan);
		return id == null || service() == null ? List.of() : service().extract(id, entry, amount);
	}

	/** Moves up to {@code amount} of an entry straight into a player's inventory
	 *  (items that do not fit are stored back). Returns how much was delivered. */
	public static long give(String clan, String entry, long amount, String playerName) {
		var player = player(playerName);
		if (player == null) return 0;
		long given = 0;
		for (var stack : extract(clan, entry, amount)) {
			int before = stack.m_41613_();
			player.m_150109_().m_36054_(stack);
			// The inventory add shrinks the stack in place. Delivered count = size before minus
			// what remained. Example: 64 before, 20 left means 44 given.
			given += before - stack.m_41613_();
			if (!stack.m_41619_()) {
				// Leftovers go back to the same clan's storage with source "return", so extraction
				// never loses items. Whatever storage cannot take is dropped at the player.
				long left = insert(clan, stack, stack.m_41613_(), "return");
				if (left > 0) {
					stack.m_41764_((int) left);
					player.m_36176_(stack, false);
				}
			}
		}
		// Syncs the container to the client once, after all stacks, instead of once per stack.
		player.f_36095_.m_38946_();
		return given;
	}

	/** Clears a clan's entire storage. */
	public static boolean clear(String clan) {
		var id = clanId(clan);
		return id != null && service() != null && service().clear(id);
	}

	// ---- UI ----

	/** Opens the staff browser for an admin on a chosen clan; returns the ResultCode name. */
	public static String openAdmin(String adminName, String clan) {
		var admin = player(adminName);
		var id = clanId(clan);
		// Any missing piece (admin, clan, service) reports NOT_FOUND, the same code as a lookup
		// miss.
		if (admin == null || id == null || service() == null) return ResultCode.NOT_FOUND.name();
		return service().openAdmin(admin, id).name();
	}

	/** Opens a player's own clan storage UI; returns the ResultCode name. */
	public static String openMember(String playerName) {
		var core = ChampionsCoreServer.getIfRunning();
		var player = player(playerName);
		if (core == null || player == null) return ResultCode.NOT_FOUND.name();
		var clan = core.clans().clanOf(player.m_20148_());
		// Opening storage requires the clan to own a base. A clan without one reports NOT_FOUND.
		var base = clan == null ? null : core.cores().findForClan(clan);
		if (base == null) return ResultCode.NOT_FOUND.name();
		// service() is not null-checked here. core was non-null a moment earlier, so only a
		// clanStorage() of null would reach this call.
		return service().openMember(player, base.id).name();
	}

	private static ClanStorageService service() {
		var core = ChampionsCoreServer.getIfRunning();
		return core == null ? null : core.clanStorage();
	}

	private static ServerPlayer player(String name) {
		var core = ChampionsCoreServer.getIfRunning();
		return core == null || name == null ? null : core.server().m_6846_().m_11255_(name);
	}
}
