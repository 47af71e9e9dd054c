/*
 * Holds one soul's persisted state as an immutable record whose constructor rejects any
 * inconsistent combination, so each method builds a whole new record and lets the constructor
 * enforce the rules. The state transitions assign, release, consumed and transferred issue a fresh
 * random claim, while entity, function, evolved and delivered keep the existing claim. A result
 * that breaks the rules surfaces as IllegalArgumentException.
 */
package com.melvora.core.server.soul;

import java.util.UUID;

public record SoulRecord(UUID id, String definition, UUID owner, UUID claim, State state,
                         UUID coreId, int slot, int level, String function, UUID entityId,
                         UUID deliveryTo) {
    public enum State { ITEM, ASSIGNED, CONSUMED }

    public SoulRecord {
        // The allowed ranges are level 1..1000, slot -1..15 and a definition of up to 96
        // characters. Only ASSIGNED may carry a core, an entity or a slot other than -1, and
        // ASSIGNED requires both a core and a slot of 0 or more. Only ITEM may keep a pending
        // deliveryTo.
        if (id == null || definition == null || owner == null || claim == null || state == null
                || level < 1 || level > 1000 || slot < -1 || slot >= 16 || function == null
                || definition.length() > 96 || !function.matches("[a-z0-9_.:-]{1,64}")
                || state == State.ASSIGNED && (coreId == null || slot < 0)
                || state == State.ASSIGNED && deliveryTo != null
                || state == State.CONSUMED && deliveryTo != null
                || state != State.ASSIGNED && (coreId != null || entityId != null || slot != -1)) {
            throw new IllegalArgumentException("soul_record_invalid");
        }
    }

    public SoulRecord assign(UUID core, int index, String role) {
        if (state != State.ITEM) {
            throw new IllegalStateException("soul_not_item");
        }
        // Clears any entity and delivery target; an index outside 0..15 or a null core fails
        // validation.
        return new SoulRecord(id, definition, owner, UUID.randomUUID(), State.ASSIGNED, core, index, level, role, null, null);
    }

    /**
     * A null recipient fails validation because it also becomes the owner.
     */
    public SoulRecord release(UUID recipient) {
        if (state != State.ASSIGNED) {
            throw new IllegalStateException("soul_not_assigned");
        }
        // The recipient stays recorded in deliveryTo until the item has been delivered.
        return new SoulRecord(id, definition, recipient, UUID.randomUUID(), State.ITEM, null, -1, level, function, null, recipient);
    }

    public SoulRecord consumed() {
        // Works from any state, including CONSUMED, and drops core, slot and entity so the record
        // passes the non-ASSIGNED checks.
        return new SoulRecord(id, definition, owner, UUID.randomUUID(), State.CONSUMED, null, -1, level, function, null, null);
    }

    public SoulRecord transferred(UUID recipient, UUID destination, int destinationSlot) {
        if (state != State.ASSIGNED) {
            throw new IllegalStateException("soul_not_assigned");
        }
        return new SoulRecord(id, definition, recipient, UUID.randomUUID(), State.ASSIGNED,
                destination, destinationSlot, level, function, null, null);
    }

    public SoulRecord entity(UUID entity) {
        // Setting a non-null entity on an ITEM or CONSUMED record fails validation.
        return new SoulRecord(id, definition, owner, claim, state, coreId, slot, level, function, entity, deliveryTo);
    }

    public SoulRecord function(String role) {
        return new SoulRecord(id, definition, owner, claim, state, coreId, slot, level, role, entityId, deliveryTo);
    }

    public SoulRecord evolved() {
        // At level 1000 the increment gives 1001 and the constructor throws, so 1000 is the
        // ceiling.
        return new SoulRecord(id, definition, owner, claim, state, coreId, slot, level + 1, function, entityId, deliveryTo);
    }

    public SoulRecord delivered() {
        return new SoulRecord(id, definition, owner, claim, state, coreId, slot, level, function, entityId, null);
    }
}
