/*
 * Reads the optional Cosmos addon by reflection and gives the altitude at which a player leaves a
 * dimension's surface. The addon's classes and methods are looked up once, when this class is
 * initialised. Both `exitAltitude` overloads then call those methods as static methods. They read
 * the public `enabled` and `surfaceExitAltitude` fields of the config object and match each body
 * definition's `dimension()` against the given dimension string. Any absence, mismatch or failure
 * along the way gives `Double.POSITIVE_INFINITY`, so callers never need their own fallback.
 */
package com.melvora.core.server.dragon;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reads the Cosmos addon reflectively, without compiling against the optional jar. Missing,
 * disabled, changed or erroring Cosmos support yields an infinite exit altitude.
 */
final class DragonCosmosDropBridge {
    private DragonCosmosDropBridge() {
    }

    private record Access(Method config, Method body, Method definition,
                          Method definitions) {}

    /**
     * Held in a static final field, so the lookup runs once; if it fails, the null makes every
     * call return infinity for the life of the class.
     */
    private static final Access ACCESS = access();

    private static Access access() {
        try {
            Class<?> configClass = Class.forName(
                    "com.dragonminez.champions.cosmos.ChampionsCosmosConfig");
            Class<?> serviceClass = Class.forName(
                    "com.dragonminez.champions.cosmos.ChampionsCosmosService");
            return new Access(configClass.getMethod("get"),
                    serviceClass.getMethod("currentBody", ServerPlayer.class),
                    serviceClass.getMethod("definition", String.class),
                    serviceClass.getMethod("definitions"));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /** Dimension-wide check: the exit altitude if any Cosmos body lies in the given dimension. */
    static double exitAltitude(String sourceDimension) {
        if (ACCESS == null) return Double.POSITIVE_INFINITY;
        try {
            Object config = ACCESS.config().invoke(null);
            // `getField` finds only public fields; a missing or renamed field throws
            // `NoSuchFieldException`, which the catch below turns into infinity.
            if (!config.getClass().getField("enabled").getBoolean(config)) {
                return Double.POSITIVE_INFINITY;
            }
            Object all = ACCESS.definitions().invoke(null);
            // A result that is not an `Iterable` is treated as having no bodies.
            if (!(all instanceof Iterable<?> definitions)) return Double.POSITIVE_INFINITY;
            for (Object definition : definitions) {
                Object dimension = definition.getClass().getMethod("dimension").invoke(definition);
                if (sourceDimension.equals(dimension)) {
                    // The altitude is a single config value, not one per body, so the first body
                    // in the dimension decides only whether a finite value is returned.
                    return config.getClass().getField("surfaceExitAltitude")
                            .getDouble(config);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Falls through to the infinite altitude.
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Prefer the current body; otherwise any body in the source dimension; otherwise infinity. */
    static double exitAltitude(ServerPlayer player, String sourceDimension) {
        if (ACCESS == null) return Double.POSITIVE_INFINITY;
        try {
            Object config = ACCESS.config().invoke(null);
            if (!config.getClass().getField("enabled").getBoolean(config)) {
                return Double.POSITIVE_INFINITY;
            }
            String body = (String) ACCESS.body().invoke(null, player);
            Object current = ACCESS.definition().invoke(null, body);
            // Falls back to scanning all definitions when the player's current body is unknown
            // (null) or lies in another dimension.
            boolean found = current != null && sourceDimension.equals(
                    current.getClass().getMethod("dimension").invoke(current));
            if (!found && ACCESS.definitions().invoke(null) instanceof Iterable<?> all) {
                for (Object definition : all) {
                    if (sourceDimension.equals(definition.getClass()
                            .getMethod("dimension").invoke(definition))) {
                        found = true;
                        break;
                    }
                }
            }
            // `found` also stays false when `definitions()` does not return an `Iterable`.
            if (!found) return Double.POSITIVE_INFINITY;
            return config.getClass().getField("surfaceExitAltitude").getDouble(config);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }
}
