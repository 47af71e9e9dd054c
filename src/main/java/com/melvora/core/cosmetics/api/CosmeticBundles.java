package com.melvora.core.cosmetics.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure economy and wire model of cosmetic bundles.
 *
 * <p>All monetary values are absolute Lumens. The bundle price is reduced in
 * proportion to the shop-priced items the player already owns. Items with no
 * shop price count toward neither the total nor the missing part.
 */
public final class CosmeticBundles {
    private CosmeticBundles() {}

    public static final int MAX_BUNDLES = 32;
    public static final int MIN_ITEMS = 2;
    public static final int MAX_ITEMS = 24;
    /** Pricing unit in Lumens. */
    public static final int ROUND = 50;
    public static final List<String> LANGS = List.of("pt_br", "en_us", "es_es", "fr_fr");
    public static final String ITEM_UNAVAILABLE = "bundle_item_unavailable";

    public record Definition(String id, Map<String, String> names, Map<String, String> descriptions,
                             long priceLumens, List<String> items, boolean active, long startsAt, long endsAt,
                             int order, String badge) {
        public Definition {
            id = Cosmetics.id(id);
            names = texts(names, 64);
            if (names.isEmpty()) throw new IllegalArgumentException("bundle_name_missing");
            descriptions = texts(descriptions, 256);
            // 9007199254740991 is 2^53 − 1, the largest integer a double holds exactly, so the
            // price survives any consumer that reads numbers as doubles. Zero and negative prices
            // are rejected, so every bundle costs something.
            if (priceLumens <= 0 || priceLumens > CosmeticPurchase.MAX_PRICE) throw new IllegalArgumentException("bundle_price");
            items = List.copyOf(items == null ? List.of() : items);
            if (items.size() < MIN_ITEMS || items.size() > MAX_ITEMS) throw new IllegalArgumentException("bundle_item_count");
            // The result is discarded; the call only throws on an invalid id.
            items.forEach(Cosmetics::id);
            if (new HashSet<>(items).size() != items.size()) throw new IllegalArgumentException("bundle_duplicate_item");
            // 0 means "no bound"; a nonzero end must follow the start.
            if (startsAt < 0 || endsAt < 0 || (endsAt != 0 && endsAt <= startsAt)) throw new IllegalArgumentException("bundle_window");
            badge = Cosmetics.text(badge == null ? "" : badge, 24);
        }

        public boolean open(long now) {
            // The window is half-open: the start is inclusive, the end exclusive.
            return active && (startsAt == 0 || now >= startsAt) && (endsAt == 0 || now < endsAt);
        }

        /**
         * This goes through the canonical constructor, so the new price is validated again.
         */
        public Definition with(boolean active, long priceLumens) {
            return new Definition(id, names, descriptions, priceLumens, items, active, startsAt, endsAt, order, badge);
        }
    }

    public record Config(long revision, List<Definition> bundles) {
        public Config {
            if (revision < 0) throw new IllegalArgumentException("bundle_revision");
            bundles = List.copyOf(bundles == null ? List.of() : bundles);
            if (bundles.size() > MAX_BUNDLES) throw new IllegalArgumentException("too_many_bundles");
            Set<String> ids = new HashSet<>();
            for (Definition bundle : bundles)
                if (!ids.add(bundle.id())) throw new IllegalArgumentException("duplicate_bundle");
        }

        public static Config empty() { return new Config(0, List.of()); }

        public Definition find(String bundleId) {
            // Returns null when the id is absent. A linear scan is enough at 32 bundles at most.
            for (Definition bundle : bundles) if (bundle.id().equals(bundleId)) return bundle;
            return null;
        }
    }

    /** A public snapshot offer, already evaluated for the concrete player. */
    public record Offer(String id, Map<String, String> names, Map<String, String> descriptions,
                        List<String> items, List<String> missing, long basePriceLumens,
                        long sumLumens, long missingSumLumens, long priceLumens,
                        long revision, String reason, long endsAt, int order, String badge) {
        public Offer {
            id = Cosmetics.id(id);
            names = texts(names, 64);
            descriptions = texts(descriptions, 256);
            items = List.copyOf(items == null ? List.of() : items);
            missing = List.copyOf(missing == null ? List.of() : missing);
            // Every missing item must also be one of the bundle items.
            if (items.size() > MAX_ITEMS || !items.containsAll(missing))
                throw new IllegalArgumentException("bundle_offer_items");
            items.forEach(Cosmetics::id);
            if (basePriceLumens < 0 || sumLumens < 0 || missingSumLumens < 0
                    || priceLumens < 0 || revision < 0 || endsAt < 0
                    || priceLumens > CosmeticPurchase.MAX_PRICE || basePriceLumens > CosmeticPurchase.MAX_PRICE)
                throw new IllegalArgumentException("bundle_offer_value");
            reason = Cosmetics.text(reason == null ? "" : reason, 64);
            badge = Cosmetics.text(badge == null ? "" : badge, 24);
        }

        public boolean complete() { return missing.isEmpty(); }
        /** Whether the bundle purchase may be submitted. */
        public boolean forSale() { return reason.isEmpty() && !missing.isEmpty() && priceLumens > 0; }
        public int owned() { return items.size() - missing.size(); }
        public long savingsLumens() { return Math.max(0, missingSumLumens - priceLumens); }
        /** Authored bundle discount against the sum of the shop-priced pieces. */
        public int discountPercent() {
            // Example: sum 1000, base 750 gives 25. Returns 0 when the authored price is not below
            // the sum.
            return sumLumens > 0 && basePriceLumens < sumLumens
                    ? (int) Math.round(100.0D * (sumLumens - basePriceLumens) / sumLumens) : 0;
        }
        /** Authored value already discounted by items the player owns. */
        public long ownedDiscountLumens() { return Math.max(0, basePriceLumens - priceLumens); }

        public String name(String locale) { return pick(names, locale, id); }
        public String description(String locale) { return pick(descriptions, locale, ""); }
    }

    /**
     * Ownership-proportional price.
     *
     * <p>The authored price is scaled by the missing share of the shop-priced
     * total and rounded half-up to units of {@link #ROUND} Lumens. The result
     * never exceeds the authored price or the sum of the missing pieces, and a
     * positive quote is never below one unit (or that cap, if smaller).
     */
    public static long proportionalPrice(long price, long total, long missing) {
        if (price <= 0 || total <= 0 || missing <= 0) return 0;
        long cap = Math.min(price, missing);
        // Missing every priced piece: no ownership discount applies.
        if (missing >= total) return cap;
        // Ownership-proportional remainder, rounded half-up to the pricing unit.
        BigInteger product = BigInteger.valueOf(price).multiply(BigInteger.valueOf(missing));
        // Dividing by total·ROUND yields whole pricing units directly. BigInteger keeps
        // price·missing from overflowing long.
        BigInteger denominator = BigInteger.valueOf(total).multiply(BigInteger.valueOf(ROUND));
        BigInteger[] units = product.divideAndRemainder(denominator);
        // Half-up rounding: the remainder rounds up once twice it reaches the divisor. Example:
        // price 1000, total 3000, missing 1000 gives 1000000 / 150000 = 6 remainder 100000. Since
        // 200000 >= 150000 this becomes 7 units, or 350 Lumens.
        BigInteger quantized = units[1].shiftLeft(1).compareTo(denominator) >= 0
                ? units[0].add(BigInteger.ONE) : units[0];
        // Clamp before longValue(), which would otherwise silently truncate an oversized
        // BigInteger.
        quantized = quantized.multiply(BigInteger.valueOf(ROUND))
                .min(BigInteger.valueOf(CosmeticPurchase.MAX_PRICE));
        // A positive quote is floored at one pricing unit, or at the cap if that is smaller.
        // Example: price 1000, total 100000, missing 100 rounds to 0 units but returns 50. With
        // missing 30, the cap is 30 and that is returned.
        return Math.max(Math.min((long) ROUND, cap), Math.min(quantized.longValue(), cap));
    }

    /** Current ownership and policy of one catalog item. */
    public record Piece(boolean known, boolean has, boolean shop, long priceLumens, String reason) {}

    /**
     * Unlocked or owned both count as having the item. A catalog item with no resolved entry is
     * reported as "item_unavailable", and the first matching resolution wins.
     */
    public static Piece piece(Cosmetics.Snapshot snapshot, String itemId) {
        if (snapshot == null || !snapshot.catalog().items().containsKey(itemId))
            return new Piece(false, false, false, 0, "item_unknown");
        for (Cosmetics.ResolvedItem resolved : snapshot.resolvedItems()) {
            if (!resolved.item().id().equals(itemId)) continue;
            // An item counts as shop-priced only when it has SHOP access and a positive price.
            // Otherwise its price is reported as 0.
            boolean sale = resolved.policy().access() == CosmeticsAdmin.AccessMode.SHOP
                    && resolved.policy().priceLumens() > 0;
            return new Piece(true, resolved.unlocked() || resolved.owned(), sale,
                    sale ? resolved.policy().priceLumens() : 0, resolved.reason());
        }
        return new Piece(false, false, false, 0, "item_unavailable");
    }

    /** Evaluates one bundle, or returns {@code null} if it is not open or
     *  references an item that cannot be resolved; it is then omitted instead
     *  of being sold with an under-counted price. A complete bundle is
     *  returned with a zero price. Expiry and activation are evaluated against
     *  the caller-supplied clock. */
    public static Offer offer(Definition bundle, Cosmetics.Snapshot snapshot,
                              long configRevision, long now) {
        if (bundle == null || snapshot == null || !bundle.open(now)) return null;
        List<String> missing = new ArrayList<>();
        long total = 0;
        long missingTotal = 0;
        String unavailability = "";
        for (String item : bundle.items()) {
            Piece piece = piece(snapshot, item);
            // An item with no catalog entry or no resolution drops the whole offer instead of
            // pricing it over fewer pieces.
            if (!piece.known()) return null;
            // Owned shop pieces still count toward the total, which is what makes ownership lower
            // the price. addExact throws on overflow, and offers() then omits the bundle.
            if (piece.shop()) total = Math.addExact(total, piece.priceLumens());
            if (!piece.has()) {
                missing.add(item);
                // A missing item that cannot be bought makes the whole
                // bundle unpurchasable rather than quotable over a partial set.
                if (!piece.shop() || !"purchase_required".equals(piece.reason())) {
                    if (unavailability.isEmpty()) unavailability = ITEM_UNAVAILABLE;
                } else missingTotal = Math.addExact(missingTotal, piece.priceLumens());
            }
        }
        // Without a shop-priced piece there is nothing to base a price on.
        if (total <= 0 && unavailability.isEmpty()) unavailability = ITEM_UNAVAILABLE;
        long price = unavailability.isEmpty()
                ? proportionalPrice(bundle.priceLumens(), total, missingTotal) : 0;
        // A complete bundle is always quoted at zero, even when a piece is flagged unavailable.
        if (missing.isEmpty()) price = 0;
        long revision = revision(configRevision, snapshot.catalog().revision(),
                bundle, missing, price);
        return new Offer(bundle.id(), bundle.names(), bundle.descriptions(),
                bundle.items(), missing, bundle.priceLumens(), total, missingTotal, price,
                revision, unavailability, bundle.endsAt(), bundle.order(), bundle.badge());
    }

    public static List<Offer> offers(Config config, Cosmetics.Snapshot snapshot, long now) {
        if (config == null || snapshot == null) return List.of();
        List<Definition> sorted = new ArrayList<>(config.bundles());
        // Output order comes from order and then id, never from config list order, so equal orders
        // still sort deterministically.
        sorted.sort(Comparator.comparingInt(Definition::order).thenComparing(Definition::id));
        List<Offer> result = new ArrayList<>();
        for (Definition bundle : sorted) {
            try {
                Offer offer = offer(bundle, snapshot, config.revision(), now);
                // `null` means the bundle is closed or references an unknown item.
                if (offer != null) result.add(offer);
            } catch (RuntimeException ignored) { /* a failing bundle is omitted */ }
        }
        return List.copyOf(result);
    }

    /** Deterministic, non-secret revision (FNV-1a over the offer basis).
     *
     *  <p>The authored bundle price is part of the basis, so a changed
     *  config invalidates an offer even when the price shown to this player
     *  has not changed. */
    static long revision(long configRevision, long catalogRevision, Definition bundle,
                          List<String> missing, long priceLumens) {
        // Resource ids cannot contain '|' or ',', so the field boundaries in the basis are
        // unambiguous.
        String basis = configRevision + "|" + catalogRevision + "|" + bundle.id()
                + "|" + bundle.priceLumens() + "|" + priceLumens + "|"
                + String.join(",", bundle.items()) + "|" + String.join(",", missing);
        long hash = 0xcbf29ce484222325L;
        for (byte value : basis.getBytes(StandardCharsets.UTF_8)) {
            // Mask the byte so negative UTF-8 bytes are not sign-extended into the hash.
            hash ^= value & 0xFF;
            hash *= 0x100000001b3L;
        }
        // Keeping 53 bits makes the value exact as a double. Setting the low bit makes the
        // revision never zero.
        return (hash & 0x1fffffffffffffL) | 1L;
    }

    static Map<String, String> texts(Map<String, String> values, int maximum) {
        if (values == null) return Map.of();
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys must be lowercase like "pt_br". A null key or value is rejected, not skipped.
            if (key == null || value == null || !key.matches("[a-z]{2}_[a-z]{2}"))
                throw new IllegalArgumentException("bundle_text_language");
            // Blank texts are dropped silently. The limit of 8 languages is checked after dropping
            // them.
            if (!value.isBlank()) result.put(key, Cosmetics.text(value, maximum));
        }
        if (result.size() > 8) throw new IllegalArgumentException("bundle_text_languages");
        return Collections.unmodifiableMap(result);
    }

    static String pick(Map<String, String> texts, String locale, String fallback) {
        // "pt-BR" normalizes to "pt_br". An unmatched "en_gb" then takes the first "en_" entry in
        // map order before the fixed fallbacks.
        String normalized = locale == null ? "" : locale.toLowerCase(Locale.ROOT).replace('-', '_');
        if (texts.containsKey(normalized)) return texts.get(normalized);
        if (normalized.length() >= 2)
            for (Map.Entry<String, String> entry : texts.entrySet())
                if (entry.getKey().startsWith(normalized.substring(0, 2))) return entry.getValue();
        if (texts.containsKey("pt_br")) return texts.get("pt_br");
        if (texts.containsKey("en_us")) return texts.get("en_us");
        // The last resort depends on map iteration order, which texts() preserves from its input.
        return texts.isEmpty() ? fallback : texts.values().iterator().next();
    }
}
