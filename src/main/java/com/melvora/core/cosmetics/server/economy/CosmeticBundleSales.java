/*
 * Turns cosmetic bundle offers into the authority and ownership hooks used by the purchase
 * service. A Source supplies the bundle config, a player's cosmetic snapshot, a per-item
 * eligibility check and the clock. offer() finds a bundle definition and prices it against that
 * snapshot. The authority builds quotes from the offer, and the ownership treats a bundle as owned
 * once its offer is complete. At grant time only the offer's missing items go to the delegate, and
 * each of them is then passed to the append callback. Purchase lookup and rollback pass straight
 * to the delegate.
 */
package com.melvora.core.cosmetics.server.economy;

import com.melvora.core.cosmetics.api.CosmeticBundles;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.server.CosmeticOwnershipService;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

public final class CosmeticBundleSales {
    public interface Source {
        CosmeticBundles.Config config();

        Cosmetics.Snapshot snapshot(UUID player) throws IOException;

        String eligible(UUID player, String item);

        long now();
    }

    private CosmeticBundleSales() {}

    /**
     * Returns null when there is no config or the id matches no bundle; the player's snapshot is
     * only loaded once a definition is found.
     */
    public static CosmeticBundles.Offer offer(Source source, UUID player, String id) throws IOException {
        CosmeticBundles.Config config = source.config();
        CosmeticBundles.Definition bundle = config == null ? null : config.find(id);
        return bundle == null ? null : CosmeticBundles.offer(bundle, source.snapshot(player), config.revision(), source.now());
    }

    public static CosmeticPurchaseService.Authority authority(Source source) {
        return (player, id) -> {
            CosmeticBundles.Offer offer = offer(source, player, id);
            if (offer == null) return null;
            String reason = offer.reason();
            // Eligibility is checked only when the offer itself gives an empty reason; the first
            // missing item with a non-empty eligibility reason supplies the quote's reason, and
            // later items are not checked.
            if (reason.isEmpty()) for (String item : offer.missing()) {
                String missingReason = source.eligible(player, item);
                if (missingReason != null && !missingReason.isEmpty()) {
                    reason = missingReason;
                    break;
                }
            }
            return new CosmeticPurchaseService.Quote(offer.revision(), offer.priceLumens(), true, reason);
        };
    }

    public static CosmeticPurchaseService.Ownership ownership(Source source, CosmeticOwnershipService delegate,
                                                              BiConsumer<UUID, String> append) {
        Objects.requireNonNull(delegate);
        Objects.requireNonNull(append);
        return new CosmeticPurchaseService.Ownership() {
            @Override
            public boolean owns(UUID player, String bundle) throws IOException {
                CosmeticBundles.Offer offer = offer(source, player, bundle);
                // A bundle counts as owned only if it still resolves to an offer and that offer
                // reports complete().
                return offer != null && offer.complete();
            }

            @Override
            public CosmeticPurchaseService.Proof purchase(UUID player, UUID order) throws IOException {
                CosmeticOwnershipService.PurchaseGrant grant = delegate.purchase(player, order);
                return grant == null ? null : new CosmeticPurchaseService.Proof(grant.itemId(), grant.active());
            }

            @Override
            public void grantPurchase(UUID player, String bundle, UUID order) throws IOException {
                CosmeticBundles.Offer offer = offer(source, player, bundle);
                if (offer == null) throw new IOException("bundle_unavailable_at_grant");
                // Rejecting an offer with nothing missing stops a grant from going ahead on an
                // already complete bundle.
                if (offer.missing().isEmpty()) throw new IOException("bundle_already_complete");
                delegate.grantBundle(player, bundle, offer.missing(), order);
                // append runs once per missing item, and only after grantBundle returns; if the
                // delegate throws, no item is appended.
                for (String item : offer.missing()) append.accept(player, item);
            }

            @Override
            public void rollbackPurchase(UUID player, UUID order) throws IOException {
                delegate.rollbackPurchase(player, order);
            }
        };
    }
}
