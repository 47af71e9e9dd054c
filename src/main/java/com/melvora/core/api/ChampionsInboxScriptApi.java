/*
 * Exposes the inbox service to scripts. Every entry point takes loose Objects (strings, numbers or
 * nulls), turns them into values with text and number, and finds players by UUID or name. On
 * failure it logs and returns a fallback value. Claim runs one claim in a fixed order: set the
 * wish, feed entries, commit, read the changes by index, then done. Repair lists a player's open
 * receipts and confirms them. View draws paged screens and keeps per-player state in static maps
 * (READ, PRINT, LAST, PAGES), which forget(UUID) clears.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.BagPresentation;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.inbox.InboxClaim;
import com.melvora.core.server.inbox.InboxEngine;
import com.melvora.core.server.inbox.InboxOrigins;
import com.melvora.core.server.inbox.InboxReceipts;
import com.melvora.core.server.inbox.InboxService;
import com.melvora.core.server.inbox.InboxStacks;
import com.melvora.core.server.inbox.InboxView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsInboxScriptApi {
	/**
	 * Single shared instance; the constructor is private, so callers reach the non-static methods
	 * through this field.
	 */
	static final ChampionsInboxScriptApi INSTANCE = new ChampionsInboxScriptApi();
	/**
	 * Wraps one InboxClaim for a player. Wish methods come first, then entry for each record, then
	 * commit, then changed/event/seq/left/taken/rest by index, and finally done.
	 */
	public static final class Claim {
		private final ServerPlayer player;
		private final InboxClaim<InboxStacks.Unit> claim;
		private final Map<String, InboxView.Read<InboxStacks.Unit>> read;
		/**
		 * Stays empty until a commit that is not reported as "unreadable", so index accessors
		 * called before that throw IndexOutOfBoundsException.
		 */
		private List<InboxClaim.Change<InboxStacks.Unit>> changes = List.of();
		/**
		 * Counts entries that were refused because their stack could not be read or their handling
		 * threw; commit reads it.
		 */
		private int unreadable;

		Claim(ServerPlayer player, String wish, boolean would) {
			this.player = player;
			this.claim = InboxService.claim(player.f_8924_, player, wish, would);
			// The read map is per player and is the same map View gets through blank, so state
			// recorded while viewing is visible to wants.
			this.read = READ.computeIfAbsent(player.m_20148_(), unused -> new HashMap<>());
		}

		public void everything() {
			claim.wish().everything();
		}

		public void whole() {
			claim.wish().whole();
		}

		public void item(Object id, Object grain) {
			// An empty id (null becomes "") is ignored; grain goes through number, so "5.9"
			// becomes 5.
			if (!text(id).isEmpty()) claim.wish().item(text(id), number(grain));
		}

		public void items(Object ids) {
			// Takes a comma-separated list; empty pieces from ",," or a trailing comma are
			// skipped, and each id is added with grain 0.
			for (String id : text(ids).split(",")) if (!id.isEmpty()) claim.wish().item(id, 0);
		}

		public void skip(Object ids) {
			for (String id : text(ids).split(",")) if (!id.isEmpty()) claim.wish().skip(id);
		}

		public boolean wants(Object sk, Object se, Object fk, Object fs, Object read) {
			try {
				return InboxView.may(this.read, text(sk), text(se), number(fk), number(fs), number(read), claim.wish());
			} catch (RuntimeException unused) {
				return true;
			}
		}

		public boolean entry(Object id, Object nonce, Object read, Object stack) {
			try {
				List<InboxStacks.Unit> units = InboxStacks.units(stack);
				// A null unit list means the stack could not be read; it is counted and refused
				// instead of being handed to the claim.
				if (units == null) {
					unreadable++;
					return false;
				}
				return claim.entry(text(id), text(nonce), number(read), units);
			} catch (RuntimeException | LinkageError error) {
				unreadable++;
				return fail("entry", error, false);
			}
		}

		public String commit() {
			try {
				String status = claim.commit();
				// An "empty" result with at least one refused entry becomes "unreadable"; this
				// returns before changes is updated, so the previous list stays.
				if (status.equals("empty") && unreadable > 0) return "unreadable";
				this.changes = claim.changes();
				return status;
			} catch (RuntimeException | LinkageError error) {
				return fail("commit", error, "error");
			}
		}

		public int changed() {
			return changes.size();
		}

		public String event(Object i) {
			return at(i).event();
		}

		public long seq(Object i) {
			return at(i).seq();
		}

		public long left(Object i) {
			return at(i).left();
		}

		public long taken(Object i) {
			return at(i).taken();
		}

		public Object[] rest(Object i) {
			return InboxStacks.bukkit(at(i).rest());
		}

		private InboxClaim.Change<InboxStacks.Unit> at(Object i) {
			// The index goes through number, so "1" and 1.0 both select element 1; an index
			// outside the list throws.
			return changes.get((int)number(i));
		}

		public void done() {
			try {
				claim.done();
			} catch (RuntimeException | LinkageError error) {
				fail("done", error, null);
			}
		}

		public long total() {
			// Zero until the claim has a plan.
			return claim.plan() == null ? 0 : claim.plan().taken;
		}

		public long remaining() {
			long total = 0;
			// Sums the left count of every plan line through InboxEngine.add.
			if (claim.plan() != null) for (InboxEngine.Line line : claim.plan().lines) total = InboxEngine.add(total, line.left());
			return total;
		}

		public int kinds() {
			int total = 0;
			// Counts plan lines that took anything; lines with taken 4, 0 and 2 give 2.
			if (claim.plan() != null) for (InboxEngine.Line line : claim.plan().lines) if (line.taken() > 0) total++;
			return total;
		}

		public String result(Object lang) {
			try {
				// A throwaway view built with an empty language does the formatting; the requested
				// language is passed to result directly.
				return claim.plan() == null ? "" : blank(player, "").result(claim.op(), text(lang), claim.plan());
			} catch (RuntimeException | LinkageError error) {
				return fail("result", error, "");
			}
		}

		public String history(Object lang, Object event) {
			try {
				// Without a plan the given text comes back unchanged; otherwise it is extended
				// with the plan, event and current time.
				return claim.plan() == null ? text(lang) : blank(player, "").remember(text(lang), claim.plan(), text(event), System.currentTimeMillis());
			} catch (RuntimeException | LinkageError error) {
				return fail("history", error, text(lang));
			}
		}
	}

	/**
	 * Receipts still open for the current RUN, read from the player's persisted store and sorted
	 * by seq so index 0 is the lowest sequence.
	 */
	public static final class Repair {
		private final ServerPlayer player;
		private final List<InboxReceipts.Receipt> open;

		Repair(ServerPlayer player) {
			this.player = player;
			this.open = InboxReceipts.open(InboxService.persisted(player), InboxService.RUN);
			open.sort(Comparator.comparingLong(InboxReceipts.Receipt::seq));
		}

		public int size() {
			return open.size();
		}

		public String event(Object i) {
			return at(i).event();
		}

		public String rid(Object i) {
			return at(i).rid();
		}

		public long seq(Object i) {
			return at(i).seq();
		}

		public long left(Object i) {
			// Reports the receipt's after value as the amount left.
			return at(i).after();
		}

		public boolean repairs(Object i, Object rid, Object seq, Object left) {
			try {
				return at(i).repairs(text(rid), number(seq), number(left));
			} catch (RuntimeException error) {
				return fail("repairs", error, false);
			}
		}

		public Object[] rest(Object i) {
			try {
				// Rebuilds the stacks recorded in receipt i into script-facing objects.
				return InboxStacks.bukkit(InboxClaim.restored(InboxStacks.GOODS, InboxStacks.CODEC, at(i)));
			} catch (RuntimeException | LinkageError error) {
				return fail("rest", error, new Object[0]);
			}
		}

		public void confirm() {
			try {
				// Passes mine as the filter, so only receipts that were open when this Repair was
				// built are confirmed, matched by op and event.
				InboxReceipts.confirm(InboxService.persisted(player), InboxService.RUN, System.currentTimeMillis(), this::mine);
			} catch (RuntimeException | LinkageError error) {
				fail("confirm", error, null);
			}
		}

		private boolean mine(String op, String event) {
			for (InboxReceipts.Receipt receipt : open) if (receipt.op().equals(op) && receipt.event().equals(event)) return true;
			return false;
		}

		private InboxReceipts.Receipt at(Object i) {
			return open.get((int)number(i));
		}
	}

	public static final class View {
		private final ServerPlayer player;
		private final String lang;
		private final InboxView<InboxStacks.Unit> view;

		View(ServerPlayer player, String lang) {
			this.player = player;
			// An empty language falls back to "pt_br".
			this.lang = lang.isEmpty() ? "pt_br" : lang;
			this.view = blank(player, this.lang);
		}

		public void since(Object ms) {
			view.since(number(ms));
		}

		public void locks(Object ids) {
			// Each comma-separated piece, empty ones included, is passed to lock.
			for (String id : text(ids).split(",")) view.lock(id);
		}

		public boolean needs(Object sk, Object se, Object cycles, Object fragments, Object read) {
			return view.needs(text(sk), text(se), number(cycles), number(fragments), number(read));
		}

		public boolean put(Object sk, Object se, Object cycles, Object fragments, Object read, Object stack) {
			try {
				return view.put(text(sk), text(se), number(cycles), number(fragments), number(read), InboxStacks.units(stack));
			} catch (RuntimeException | LinkageError error) {
				return fail("put", error, false);
			}
		}

		public boolean add(Object id, Object ot, Object trace, Object read) {
			try {
				String keep = text(id);
				String origin = text(ot);
				// A known origin code is kept; anything else is replaced by one derived from the
				// id and trace.
				return view.add(keep, InboxOrigins.CODES.contains(origin) ? origin : InboxOrigins.of(keep, text(trace)), number(read));
			} catch (RuntimeException error) {
				return fail("add", error, false);
			}
		}

		public int records() {
			return view.records();
		}

		public String build(Object modeObject, Object sortObject, Object pageObject, Object id, Object searchObject) {
			try {
				view.prune();
				// Sort is clamped to 0..3 and page to 0..9999; sort 7 becomes 3 and page -2
				// becomes 0.
				int sort = (int)Math.max(0, Math.min(3, number(sortObject)));
				int page = (int)Math.max(0, Math.min(9999, number(pageObject)));
				String out = draw(text(modeObject), sort, page, text(id), text(searchObject));
				// Remembers mode, sort, page and id so again can redraw without the caller
				// resending them; the search text is not kept.
				LAST.put(player.m_20148_(), new Shown(this, text(modeObject), sort, page, text(id)));
				return out;
			} catch (RuntimeException | LinkageError error) {
				return fail("build", error, "");
			}
		}

		private String draw(String mode, int sort, int page, String id, String search) {
			UUID uuid = player.m_20148_();
			// Timestamps are formatted through ChampionsBagApi.when in this view's language.
			String out = view.build(mode, InboxService.slots(player), sort, page, id, search, ms -> ChampionsBagApi.when(ms, lang));
			// The fingerprint stored here is what stale compares against later.
			PRINT.put(uuid, InboxService.fingerprint(player));
			Map<String, List<String>> map = PAGES.computeIfAbsent(uuid, unused -> new LinkedHashMap<>());
			// Removing before putting moves this stamp to the end of insertion order, so a redrawn
			// page counts as newest.
			map.remove(view.stamp());
			map.put(view.stamp(), view.keys());
			while (map.size() > KEEP_PAGES) map.remove(map.keySet().iterator().next());
			return out;
		}
	}

	public int version() {
		return 1;
	}

	public boolean ready() {
		return ChampionsCoreServer.isRunning() && InboxStacks.available();
	}

	public String rid() {
		// Twelve hex characters taken from a random UUID with its dashes removed.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	public String origin(Object item, Object trace) {
		return InboxOrigins.of(text(item), text(trace));
	}

	public Object[] stacks(Object id, Object amount) {
		try {
			long wanted = number(amount);
			List<InboxStacks.Unit> units = InboxStacks.units(id);
			// Returns nothing when the stack cannot be read or the amount is zero or negative.
			if (units == null || units.isEmpty() || wanted <= 0) return new Object[0];
			// A single-count copy of the first unit serves as the template; the split is refused
			// when it would need more than 4096 slots.
			InboxStacks.Unit one = InboxStacks.GOODS.copy(units.get(0), 1);
			if (InboxEngine.slots(wanted, InboxStacks.GOODS.max(one)) > 4096) return new Object[0];
			return InboxStacks.bukkit(InboxEngine.split(InboxStacks.GOODS, List.of(new InboxEngine.Lot("", one, wanted))));
		} catch (RuntimeException | LinkageError error) {
			return fail("stacks", error, new Object[0]);
		}
	}

	public long piles(Object id, Object amount) {
		try {
			List<InboxStacks.Unit> units = InboxStacks.units(id);
			return units == null || units.isEmpty() ? 0 : InboxEngine.slots(number(amount), InboxStacks.GOODS.max(units.get(0)));
		} catch (RuntimeException | LinkageError error) {
			return fail("piles", error, 0L);
		}
	}

	public boolean title(Object stack, Object id, Object pt, Object en, Object es, Object fr) {
		try {
			List<InboxStacks.Unit> units = InboxStacks.units(stack);
			String id2 = text(id);
			// The id must be "@" followed by 1 to 80 characters from letters, digits, "_", "." or
			// "-".
			if (units == null || units.isEmpty() || !id2.matches("@[a-zA-Z0-9_.-]{1,80}")) return false;
			JsonObject json = new JsonObject();
			String[] languages = {"pt_br", "en_us", "es_es", "fr_fr"};
			Object[] values = {pt, en, es, fr};
			// Blank translations are skipped; at least one language must remain.
			for (int i = 0; i < languages.length; i++) if (!text(values[i]).isBlank()) json.addProperty(languages[i], text(values[i]));
			if (json.size() == 0) return false;
			String key = InboxStacks.key(units.get(0).stack());
			// TEXTS holds translations by id and TITLES maps the stack key to that id. The cached
			// look for the key is dropped so the next look call sees the new title.
			TEXTS.put(id2, json);
			TITLES.put(key, id2);
			LOOKS.remove(key);
			return true;
		} catch (RuntimeException | LinkageError error) {
			return fail("title", error, false);
		}
	}

	public Claim claim(Object playerObject, Object id, Object would) {
		try {
			ServerPlayer player = player(playerObject);
			String text = text(id);
			// Only an actual Boolean true enables would; the string "true" counts as false.
			return player == null || text.isEmpty() ? null : new Claim(player, text, Boolean.TRUE.equals(would));
		} catch (RuntimeException | LinkageError error) {
			return fail("claim", error, null);
		}
	}

	public Repair repair(Object playerObject) {
		try {
			ServerPlayer player = player(playerObject);
			return player == null ? null : new Repair(player);
		} catch (RuntimeException | LinkageError error) {
			return fail("repair", error, null);
		}
	}

	public View view(Object playerObject, Object lang) {
		try {
			ServerPlayer player = player(playerObject);
			return player == null ? null : new View(player, text(lang));
		} catch (RuntimeException | LinkageError error) {
			return fail("view", error, null);
		}
	}

	public boolean stale(Object playerObject) {
		try {
			ServerPlayer player = player(playerObject);
			Integer print = player == null ? null : PRINT.get(player.m_20148_());
			return print != null && print != InboxService.fingerprint(player);
		} catch (RuntimeException | LinkageError error) {
			return false;
		}
	}

	public String blocked(Object playerObject) {
		try {
			ServerPlayer player = player(playerObject);
			// "offline" when the player cannot be resolved.
			return player == null ? "offline" : InboxService.blocked(player.f_8924_, player);
		} catch (RuntimeException | LinkageError error) {
			return "error";
		}
	}

	public String key(Object label) {
		return InboxView.key(text(label));
	}

	public String selected(Object playerObject, Object modeObject, Object page) {
		try {
			// Only a UUID string is accepted here; a name or any other failure gives "".
			Map<String, List<String>> map = PAGES.get(UUID.fromString(text(playerObject)));
			// Looks up the key list saved under this stamp by draw; stamps evicted from PAGES give
			// "".
			List<String> keys = map == null ? null : map.get(text(modeObject));
			return keys == null ? "" : String.join(",", InboxView.selected(keys, text(page)));
		} catch (RuntimeException error) {
			return "";
		}
	}

	public String again(Object playerObject) {
		try {
			ServerPlayer player = player(playerObject);
			Shown shown = player == null ? null : LAST.get(player.m_20148_());
			// Redraws only when the remembered View holds this same ServerPlayer object; a
			// different object for the same UUID gives "".
			return shown == null || shown.view.player != player ? "" : shown.view.draw(shown.model, shown.order, shown.page, shown.history, "");
		} catch (RuntimeException | LinkageError error) {
			return fail("again", error, "");
		}
	}

	public void closed(Object playerObject) {
		try {
			LAST.remove(UUID.fromString(text(playerObject)));
		} catch (RuntimeException ignored) {
		}
	}
	public String lock(Object currentObject, Object idObject) {
		return InboxView.toggle(text(currentObject), text(idObject));
	}

	public void forget(Object playerObject) {
		try {
			forget(UUID.fromString(text(playerObject)));
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Clears every per-player map held here and then the service's own state for the UUID.
	 */
	public static void forget(UUID uuid) {
		READ.remove(uuid);
		PRINT.remove(uuid);
		LAST.remove(uuid);
		PAGES.remove(uuid);
		InboxService.forget(uuid);
	}

	private static InboxView<InboxStacks.Unit> blank(ServerPlayer player, String lang) {
		// Uses the player's shared READ map, so views and claims for one player see the same read
		// state.
		return new InboxView<>(InboxStacks.GOODS, ChampionsInboxScriptApi::look, TEXTS::get, lang, READ.computeIfAbsent(player.m_20148_(), unused -> new HashMap<>()));
	}

	/**
	 * Builds display data for a stack once per stack key and caches it in LOOKS.
	 */
	private static InboxView.Look look(InboxStacks.Unit unit) {
		String key = InboxStacks.key(unit.stack());
		InboxView.Look cached = LOOKS.get(key);
		if (cached != null) return cached;
		JsonArray sections = ChampionsMarketScriptApi.lore(unit.stack());
		List<String> lore = new ArrayList<>();
		// Keeps at most the first three lore sections.
		for (int i = 0; i < Math.min(3, sections.size()); i++) lore.add(sections.get(i).getAsString());
		boolean named = unit.stack().m_41788_();
		String id = TITLES.get(key);
		// A registered title id takes precedence over the stack's display name, which is cleaned
		// first.
		String name = id != null ? id : clean(unit.stack().m_41786_().getString());
		String detail = ChampionsBagApi.detail(unit.stack());
		// The stack counts as named if it has a custom name or a title. Detail text longer than
		// 1200 characters is replaced by "".
		InboxView.Look look = new InboxView.Look(name, named || id != null, ChampionsMarketScriptApi.tier(unit.stack(), sections), group(unit), lore, InboxStacks.icon(unit.stack(), 2400), detail.length() <= 1200 ? detail : "");
		LOOKS.put(key, look);
		return look;
	}

	private static String group(InboxStacks.Unit unit) {
		String group = ChampionsBagApi.group(unit.stack());
		// Groups not in BagPresentation.GROUPS fall back to "o".
		return BagPresentation.GROUPS.contains(group) ? group : "o";
	}

	private static String clean(String text) {
		// Strips "§" plus the character after it and control characters, then leading "@". A
		// display name therefore never starts with "@", the prefix of title ids. Empty names
		// become "?", and names are cut to 100 characters.
		String out = text.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", "").strip();
		while (out.startsWith("@")) out = out.substring(1);
		if (out.isEmpty()) out = "?";
		return out.length() > 100 ? out.substring(0, 100) : out;
	}

	private static ServerPlayer player(Object id) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		// Null when no core is running or the core's server check returns false.
		if (core == null || !core.server().m_18695_()) return null;
		String text = text(id);
		try {
			// Tries the text as a UUID first; if it does not parse, it is looked up as a player
			// name.
			return core.server().m_6846_().m_11259_(UUID.fromString(text));
		} catch (IllegalArgumentException ignored) {
			return core.server().m_6846_().m_11255_(text);
		}
	}

	static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	static long number(Object value) {
		// Doubles and floats are truncated toward zero, so -2.7 becomes -2.
		if (value instanceof Number number) return number instanceof Double || number instanceof Float ? (long)number.doubleValue() : number.longValue();
		String text = text(value).trim();
		if (text.isEmpty()) return 0;
		try {
			// BigDecimal also accepts forms like "1e3" (gives 1000); text that does not parse
			// gives 0.
			return new BigDecimal(text).longValue();
		} catch (NumberFormatException error) {
			return 0;
		}
	}

	private static <T> T fail(String op, Throwable error, T out) {
		// Logs the operation name with the stack trace and hands back the caller's fallback value.
		InboxService.LOG.warn("Caixa de recompensas: falha em {}", op, error);
		return out;
	}

	/**
	 * Per-player read state, keyed by UUID and shared between Claim and View.
	 */
	private static final Map<UUID, Map<String, InboxView.Read<InboxStacks.Unit>>> READ = new ConcurrentHashMap<>();
	/**
	 * An access-ordered map: an insert that pushes it past 2000 entries evicts the least recently
	 * used look.
	 */
	private static final Map<String, InboxView.Look> LOOKS = Collections.synchronizedMap(new LinkedHashMap<String, InboxView.Look>(256, .75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, InboxView.Look> entry) {
			return size() > 2_000;
		}
	});
	private static final Map<String, String> TITLES = new ConcurrentHashMap<>();
	private static final Map<String, JsonObject> TEXTS = new ConcurrentHashMap<>();
	/**
	 * Inbox fingerprint at each player's last draw; stale compares the current one against it.
	 */
	private static final Map<UUID, Integer> PRINT = new ConcurrentHashMap<>();
	private record Shown(View view, String model, int order, int page, String history) {}

	/**
	 * Last screen parameters per player, used by again and cleared by closed.
	 */
	private static final Map<UUID, Shown> LAST = new ConcurrentHashMap<>();
	/**
	 * Per player, the item keys shown on each recent page, keyed by view stamp and limited to
	 * KEEP_PAGES stamps.
	 */
	private static final Map<UUID, Map<String, List<String>>> PAGES = new ConcurrentHashMap<>();
	private static final int KEEP_PAGES = 6;
	private ChampionsInboxScriptApi() {}
}
