/*
 * Records for a purchase request and its result that check their fields in their constructors and
 * throw IllegalArgumentException on bad values.
 */
package com.melvora.core.cosmetics.api;

import java.util.Objects;
import java.util.UUID;

/** Request and result records for cosmetic purchases. */
public final class CosmeticPurchase {
    /** Largest accepted price (2^53 - 1). */
    public static final long MAX_PRICE = 9007199254740991L;
    private CosmeticPurchase() {}

    public record Request(String itemId, long expectedCatalogRevision, long expectedPriceLumens, UUID requestId) {
        public Request {
            Cosmetics.id(itemId); Objects.requireNonNull(requestId);
            // Reject negative revisions and out-of-range prices.
            if (expectedCatalogRevision < 0 || expectedPriceLumens < 0 || expectedPriceLumens > MAX_PRICE) {
                throw new IllegalArgumentException("invalid_purchase_quote");
            }
        }
    }
    public enum Code { PURCHASED, ALREADY_OWNED, STALE_CATALOG, PRICE_CHANGED, NOT_FOR_SALE, FORBIDDEN, INSUFFICIENT,
        UNAVAILABLE, REFUNDED, REVIEW_REQUIRED, REQUEST_CONFLICT, RATE_LIMIT, PERSISTENCE_ERROR }
    public record Result(Code code, String itemId, UUID requestId, UUID transactionId, long priceLumens,
        String balanceLumens, String detail) {
        public Result {
            Objects.requireNonNull(code); Cosmetics.id(itemId); Objects.requireNonNull(requestId);
            // Price must be in range; the balance, if present, is a bounded
            // non-negative decimal string.
            if (priceLumens < 0 || priceLumens > MAX_PRICE) throw new IllegalArgumentException("invalid_purchase_price");
            // A null balance becomes empty, which skips the check; otherwise it must be a plain
            // decimal of up to 2048 digits with no sign or leading zero, so "0" passes and "007"
            // fails.
            balanceLumens = balanceLumens == null ? "" : balanceLumens;
            if (!balanceLumens.isEmpty() && (balanceLumens.length() > 2048 || !balanceLumens.matches("0|[1-9][0-9]*"))) {
                throw new IllegalArgumentException("invalid_balance");
            }
            detail = Cosmetics.text(detail == null ? "" : detail, 256);
        }
        /**
         * ALREADY_OWNED also counts as success.
         */
        public boolean successful() { return code == Code.PURCHASED || code == Code.ALREADY_OWNED; }
    }
}
