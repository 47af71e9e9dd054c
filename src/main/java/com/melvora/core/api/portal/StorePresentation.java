/*
 * Models the store section of a shop response plus per-entry offers, built by `parse` from the
 * response root. `parse` gives `EMPTY` for kinds other than the three shop kinds or when there is
 * no store object. Otherwise it checks the header against `STORES` and `CURRENCIES`, reads capped
 * lists of active rows, navigation links and receipts, then collects an `Offer` from every entry
 * that carries its own store object. Most bad values throw `IllegalArgumentException` and abort
 * the whole parse, except in receipts where they fall back to defaults. The helpers `list`,
 * `lines`, `itemKey` and `decimalText` apply the shared list caps, text caps and value formats.
 */
package com.melvora.core.api.portal;

import com.melvora.core.api.gacha.GachaPresentation;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * The store section of a shop response: header, active rows, navigation,
 * receipts and the per-entry offers.
 */
public record StorePresentation(
		boolean present, String store, String currency, String balance,
		String note, java.util.List<Active> active, java.util.List<Nav> nav,
		java.util.List<Receipt> receipts, java.util.Map<String, Offer> offers) {

	/**
	 * This is the only instance with `present` set to false, because `parse` always passes true.
	 */
	public static final StorePresentation EMPTY = new StorePresentation(
			false, "", "", "", "", java.util.List.of(), java.util.List.of(),
			java.util.List.of(), java.util.Map.of());

	public static final java.util.Set<String> STORES = java.util.Set.of("zeni", "rift", "lumens");
	public static final java.util.Set<String> CURRENCIES = java.util.Set.of(
			"zeni", "essencias", "lumens", "materials");
	public static final java.util.Set<String> DELIVERIES = java.util.Set.of(
			"inventory", "effect", "clan", "balance");
	/**
	 * The empty string is a valid reason meaning none; `Offer.locked` treats "", active and wait
	 * as not locked.
	 */
	public static final java.util.Set<String> REASONS = java.util.Set.of(
			"", "funds", "materials", "limit", "clan", "core", "siege", "max",
			"space", "unregistered", "active", "wait", "nowait", "training",
			"locked", "maxed", "disabled", "busy", "week");

	/** An active row with its remaining time as text. */
	public record Active(String icon, String title, String left, boolean warn) {}

	/** Navigation to another shop, the market or the purchase receipts. */
	public record Nav(String action, String label, String target) {}

	public record Receipt(String when, String title, String price, String currency,
						  String state, String detail, String op) {
		/**
		 * `parse` only ever stores ok or refunded in `state`.
		 */
		public boolean refunded() { return state.equals("refunded"); }
	}

	/** One recipe input the player needs for an entry. */
	public record Mat(String item, String name, long have, long need) {
		public boolean ok() { return have >= need; }
		/**
		 * Never negative: have 5, need 3 gives 0.
		 */
		public long missing() { return Math.max(0, need - have); }
		/**
		 * The result is clamped to 0..1, e.g. have 3, need 4 gives 0.75 and have 9, need 4 gives
		 * 1. A need of zero or less counts as complete rather than dividing.
		 */
		public double ratio() { return need <= 0 ? 1 : Math.max(0, Math.min(1, (double) have / need)); }
	}

	/** Selling prose and state for one entry. */
	public record Offer(String reason, String reasonText, String missing, String price,
						String currency, String delivery, java.util.List<String> does,
						java.util.List<String> not, int used, int max, int packs,
						int unit, String unitName, long owned, String active,
						java.util.List<String> pieces, java.util.List<Mat> mats,
						String cross, String section) {
		/** No projected offer. */
		public static final Offer EMPTY = new Offer("", "", "", "", "", "inventory",
				java.util.List.of(), java.util.List.of(), 0, 0, 0, 1, "", -1,
				"", java.util.List.of(), java.util.List.of(), "", "");

		/**
		 * Copies the four lists so the offer cannot change through the caller's lists;
		 * `List.copyOf` throws on a null list or element.
		 */
		public Offer {
			does = java.util.List.copyOf(does);
			not = java.util.List.copyOf(not);
			pieces = java.util.List.copyOf(pieces);
			mats = java.util.List.copyOf(mats);
		}

		/**
		 * Any other non-empty reason, such as funds or limit, makes the offer locked.
		 */
		public boolean locked() { return !reason.isEmpty() && !reason.equals("active") && !reason.equals("wait"); }
		public boolean limited() { return max > 0; }
		public boolean materials() { return !mats.isEmpty(); }
		public boolean outfit() { return !pieces.isEmpty(); }
		/** More than one pack is on offer. */
		public boolean quantity() { return packs > 1; }
	}

	/** The projected offer for one entry, or {@link Offer#EMPTY}. */
	public Offer offer(String entryId) { return offers.getOrDefault(entryId, Offer.EMPTY); }

	/** Whether this is the Zeni shop view specifically. */
	public boolean zeni() { return store.equals("zeni"); }
	/** Whether this is the Rift shop view specifically. */
	public boolean rift() { return store.equals("rift"); }
	public boolean lumens() { return store.equals("lumens"); }

	/** Parses the store section of a shop response; other kinds or a missing section give {@link #EMPTY}. */
	public static StorePresentation parse(JsonObject root, String kind) {
		if (!kind.equals("rift_shop") && !kind.equals("lumens_shop") && !kind.equals("shop")) return EMPTY;
		if (!root.has("store") || !root.get("store").isJsonObject()) return EMPTY;
		JsonObject s = root.getAsJsonObject("store");
		// The store id is capped at 12 chars and an unknown id throws. The header currency
		// defaults to zeni when absent.
		String store = GachaPresentation.text(s, "id", "", 12);
		if (!STORES.contains(store)) throw new IllegalArgumentException("Unknown store");
		String currency = GachaPresentation.text(s, "currency", "zeni", 12);
		if (!CURRENCIES.contains(currency)) throw new IllegalArgumentException("Unknown store currency");
		java.util.List<Active> active = new java.util.ArrayList<>();
		// At most 6 active rows and 6 nav links. Each element must be a JSON object, otherwise
		// `getAsJsonObject` throws.
		for (var raw : list(s, "active", 6)) {
			JsonObject a = raw.getAsJsonObject();
			active.add(new Active(GachaPresentation.resource(a, "icon", ""),
					GachaPresentation.text(a, "title", "", 60),
					GachaPresentation.text(a, "left", "", 40),
					GachaPresentation.bool(a, "warn", false)));
		}
		java.util.List<Nav> nav = new java.util.ArrayList<>();
		for (var raw : list(s, "nav", 6)) {
			JsonObject n = raw.getAsJsonObject();
			String action = GachaPresentation.text(n, "action", "", 40);
			String target = GachaPresentation.text(n, "target", "", 12);
			// An empty action is allowed, otherwise only lowercase letters, digits and
			// underscores. The target must be one of the three stores, market or receipts, and it
			// doubles as the label when no label is given.
			if (!action.isEmpty() && !action.matches("[a-z0-9_]{1,40}")) throw new IllegalArgumentException("Invalid store nav");
			if (!Set.of("zeni", "rift", "lumens", "market", "receipts").contains(target))
				throw new IllegalArgumentException("Invalid store nav target");
			nav.add(new Nav(action, GachaPresentation.text(n, "label", target, 60), target));
		}
		java.util.List<Receipt> receipts = new java.util.ArrayList<>();
		// At most 12 receipts. Currency defaults to zeni and state to ok when absent.
		for (var raw : list(s, "receipts", 12)) {
			JsonObject r = raw.getAsJsonObject();
			String cur = GachaPresentation.text(r, "currency", "zeni", 12);
			String state = GachaPresentation.text(r, "state", "ok", 12);
			// Unknown values degrade to defaults rather than failing the whole list.
			if (!CURRENCIES.contains(cur)) cur = "materials";
			if (!java.util.Set.of("ok", "refunded").contains(state)) state = "ok";
			receipts.add(new Receipt(GachaPresentation.text(r, "when", "", 24),
					GachaPresentation.text(r, "title", "", 100),
					GachaPresentation.text(r, "price", "", 80),
					cur, state, GachaPresentation.text(r, "detail", "", 120),
					GachaPresentation.text(r, "op", "", 12)));
		}
		java.util.Map<String, Offer> offers = new java.util.LinkedHashMap<>();
		// Entries that are not objects, or lack a store object or id, are skipped without error. A
		// later entry with the same id replaces the earlier offer.
		if (root.has("entries") && root.get("entries").isJsonArray()) {
			for (var raw : root.getAsJsonArray("entries")) {
				if (!raw.isJsonObject()) continue;
				JsonObject e = raw.getAsJsonObject();
				if (!e.has("store") || !e.get("store").isJsonObject() || !e.has("id")) continue;
				offers.put(e.get("id").getAsString(), offer(e.getAsJsonObject("store")));
			}
		}
		// The balance is kept as the original string once `PortalModel.decimal` accepts it. The
		// offers map is wrapped rather than copied, which keeps the entry order.
		return new StorePresentation(true, store, currency, decimalText(s, "balance"),
				GachaPresentation.text(s, "note", "", 80),
				java.util.List.copyOf(active), java.util.List.copyOf(nav),
				java.util.List.copyOf(receipts),
				java.util.Collections.unmodifiableMap(offers));
	}

	/**
	 * Reason must be in `REASONS` and delivery in `DELIVERIES` (default inventory). An empty
	 * currency is allowed here, whereas the header defaults to zeni.
	 */
	private static Offer offer(JsonObject o) {
		String reason = GachaPresentation.text(o, "reason", "", 16);
		if (!REASONS.contains(reason)) throw new IllegalArgumentException("Unknown store reason");
		String currency = GachaPresentation.text(o, "currency", "", 12);
		if (!currency.isEmpty() && !CURRENCIES.contains(currency)) throw new IllegalArgumentException("Unknown offer currency");
		String delivery = GachaPresentation.text(o, "delivery", "inventory", 12);
		if (!DELIVERIES.contains(delivery)) throw new IllegalArgumentException("Unknown store delivery");
		java.util.List<Mat> mats = new java.util.ArrayList<>();
		// Up to 6 materials; have is read with default 0 and bounds 0 to 1,000,000, need with
		// default 1 and bounds 1 to 1,000,000.
		for (var raw : list(o, "mats", 6)) {
			JsonObject m = raw.getAsJsonObject();
			mats.add(new Mat(itemKey(m, "item"), GachaPresentation.text(m, "name", "", 60),
					GachaPresentation.longInteger(m, "have", 0L, 0L, 1_000_000L),
					GachaPresentation.longInteger(m, "need", 1L, 1L, 1_000_000L)));
		}
		java.util.List<String> pieces = new java.util.ArrayList<>();
		for (var raw : list(o, "pieces", 4)) {
			// Each of up to 4 pieces is wrapped under key "v" because `itemKey` reads a named
			// field.
			JsonObject tmp = new JsonObject();
			tmp.add("v", raw);
			pieces.add(itemKey(tmp, "v"));
		}
		String section = GachaPresentation.text(o, "section", "", 32);
		// A non-empty section must be 1 to 32 lowercase letters, digits or underscores.
		if (!section.isEmpty() && !section.matches("[a-z0-9_]{1,32}")) throw new IllegalArgumentException("Invalid store section");
		// Owned defaults to -1, which keeps it apart from a real count of 0. Packs defaults to 0
		// and unit to 1, so `quantity()` is true only when packs is at least 2.
		return new Offer(reason, GachaPresentation.text(o, "reasonText", "", 160),
				decimalText(o, "missing"), decimalText(o, "price"), currency, delivery,
				lines(o, "does"), lines(o, "not"),
				GachaPresentation.integer(o, "used", 0, 0, 100000),
				GachaPresentation.integer(o, "max", 0, 0, 100000),
				GachaPresentation.integer(o, "packs", 0, 0, 64),
				GachaPresentation.integer(o, "unit", 1, 1, 4096),
				GachaPresentation.text(o, "unitName", "", 40),
				GachaPresentation.longInteger(o, "owned", -1L, -1L, 1_000_000L),
				GachaPresentation.text(o, "active", "", 40),
				pieces, mats, GachaPresentation.text(o, "cross", "", 160), section);
	}

	/**
	 * Reads up to 6 lines capped at 160 chars each and drops blank ones, so the result can be
	 * shorter than the input list.
	 */
	private static java.util.List<String> lines(JsonObject o, String key) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (var raw : list(o, key, 6)) {
			JsonObject tmp = new JsonObject();
			tmp.add("v", raw);
			String v = GachaPresentation.text(tmp, "v", "", 160);
			if (!v.isBlank()) out.add(v);
		}
		return out;
	}

	/** Accepts "registry:" item ids or base64 item stacks of at most 8 KiB. */
	private static String itemKey(JsonObject o, String key) {
		// The 11,000 char read cap is applied before the decoded size of a base64 stack is checked
		// against 8192 bytes.
		String value = GachaPresentation.text(o, key, "", 11_000);
		if (value.isEmpty()) return "";
		if (value.startsWith("registry:")) {
			// After the 9-char "registry:" prefix, the rest must be namespace:path, e.g.
			// registry:mod_x:gem_blue passes.
			if (!value.substring(9).matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}"))
				throw new IllegalArgumentException("Invalid registry item");
			return value;
		}
		// Any other value is decoded as base64. The decoder throws `IllegalArgumentException` on
		// malformed text, so bad encoding fails the same way as an oversized stack.
		if (java.util.Base64.getDecoder().decode(value).length > 8192)
			throw new IllegalArgumentException("Item exceeds 8 KiB");
		return value;
	}

	/**
	 * A missing key gives an empty array; a non-array value or more than max elements throws.
	 */
	private static JsonArray list(JsonObject o, String key, int max) {
		if (!o.has(key)) return new JsonArray();
		if (!o.get(key).isJsonArray()) throw new IllegalArgumentException("Expected list: " + key);
		JsonArray a = o.getAsJsonArray(key);
		if (a.size() > max) throw new IllegalArgumentException("Too many " + key);
		return a;
	}

	/**
	 * `PortalModel.decimal` is called only as a check and its result is discarded, so the original
	 * text is returned. A missing key or empty value gives an empty string.
	 */
	private static String decimalText(JsonObject o, String key) {
		if (!o.has(key)) return "";
		String value = o.get(key).getAsString();
		if (value.isEmpty()) return "";
		PortalModel.decimal(value);
		return value;
	}
}
