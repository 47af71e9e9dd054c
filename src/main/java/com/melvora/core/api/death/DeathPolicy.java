package com.melvora.core.api.death;

import java.util.Locale;

/** The death rules an operator can pick; each value is set by name through DeathSettings. */
public final class DeathPolicy {
    private DeathPolicy() {}

    /** Who may loot a corpse. */
    public enum Loot {
        /** Only the owner, ever. */
        OWNER_ONLY,
        /** The owner alone for the exclusive time, then anyone. */
        OWNER_THEN_ALL,
        /** The owner and their clan or party allies. */
        OWNER_AND_ALLIES,
        /** Anyone at once. */
        ANYONE
    }

    /** What happens to a corpse's items when its lifetime ends. */
    public enum Expiry {
        /** The items fall to the ground where the corpse was. */
        DROP,
        /** The corpse never expires. */
        KEEP,
        /** The items are destroyed with the corpse. */
        DELETE
    }

    /**
     * How a ghost may come back. The ordinal is sent to the client as the respawn mode: 0 penalty,
     * 1 free, 2 corpse only.
     */
    public enum Respawn {
        /** Revive in place as a spirit, with the damage penalty. */
        PENALTY,
        /** Revive in place as a spirit, without penalty. */
        FREE,
        /** Only by returning to the corpse. */
        CORPSE_ONLY
    }

    /** Which living players see ghosts. */
    public enum Visibility {
        ALL,
        ALLIES,
        NONE
    }

    /**
     * The constant named by {@code value}, ignoring case and surrounding spaces; null when the value
     * is null or names no constant.
     */
    public static <E extends Enum<E>> E parse(Class<E> type, String value) {
        if (type == null || value == null || value.isBlank()) return null;
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
