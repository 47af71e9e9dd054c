/*
 * Wraps a cosmetic purchase result in a Forge event, along with the player's UUID and a source
 * label. Most accessors forward to the wrapped result.
 */
package com.melvora.core.api.event;

import com.melvora.core.cosmetics.api.CosmeticPurchase;

import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public final class CosmeticPurchaseEvent extends Event {
    private final UUID playerId;
    private final CosmeticPurchase.Result result;
    private final String source;

    public CosmeticPurchaseEvent(UUID playerId, CosmeticPurchase.Result result, String source) {
        this.playerId = Objects.requireNonNull(playerId);
        this.result = Objects.requireNonNull(result);
        // A null source becomes "player".
        this.source = source == null ? "player" : source;
    }

    public UUID playerId() { return playerId; }
    public CosmeticPurchase.Result result() { return result; }
    public String itemId() { return result.itemId(); }
    public long priceLumens() { return result.priceLumens(); }
    /**
     * Returns the enum constant's name, so listeners compare it as a string.
     */
    public String code() { return result.code().name(); }
    @Nullable public UUID transactionId() { return result.transactionId(); }
    public boolean successful() { return result.successful(); }
    /**
     * This is narrower than successful(): it is true only when the code is PURCHASED, whatever
     * successful() reports.
     */
    public boolean purchased() { return result.code() == CosmeticPurchase.Code.PURCHASED; }
    public String source() { return source; }

    /**
     * These aliases return the same values as playerId() and itemId().
     */
    public UUID getPlayerId() { return playerId; }
    public String getItemId() { return result.itemId(); }
}
