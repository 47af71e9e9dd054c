/*
 * A Forge event that publishes a resource transaction snapshot together with a cause label.
 */
package com.melvora.core.api.event;

import com.melvora.core.api.model.ResourceTransactionSnapshot;

import net.minecraftforge.eventbus.api.Event;

public final class ResourceTransactionEvent extends Event {
    private final ResourceTransactionSnapshot transaction;
    private final String cause;

    /**
     * Neither argument is checked or defaulted, so both accessors return exactly what the
     * constructor received, including null.
     */
    public ResourceTransactionEvent(ResourceTransactionSnapshot transaction, String cause) {
        this.transaction = transaction;
        this.cause = cause;
    }

    public ResourceTransactionSnapshot transaction() { return transaction; }
    public String cause() { return cause; }
}
