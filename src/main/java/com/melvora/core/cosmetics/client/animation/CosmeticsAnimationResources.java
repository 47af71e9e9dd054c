/*
 * Holds the one shared animation library, parsed from a single JSON resource and published as an
 * immutable object through a volatile field. m_6213_ replaces the library when parsing succeeds.
 * On any lookup or parse failure it installs an empty library and logs a warning, so callers get
 * empty poses instead of exceptions. library() starts the first load itself if none has been
 * attempted.
 */
package com.melvora.core.cosmetics.client.animation;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class CosmeticsAnimationResources implements ResourceManagerReloadListener {
    public static final CosmeticsAnimationResources INSTANCE = new CosmeticsAnimationResources();
    public static final ResourceLocation RESOURCE = new ResourceLocation("dragonminez", "animations/entity/cosmeticos/menu_cosmeticos.animation.json");
    private static final Logger LOG = Logger.getLogger("ChampionsCosmeticsAnimation");
    /**
     * Starts empty, so a read before any load gets empty poses.
     */
    private static volatile NumericPoseSampler library = NumericPoseSampler.empty();
    /**
     * Set in finally, so a failed load is not retried on each library() call.
     */
    private static volatile boolean attempted;
    private CosmeticsAnimationResources() {}

    // Loads lazily on first use if no resource reload has happened yet.
    public static NumericPoseSampler library() {
        // Uses the resource manager obtained from the Minecraft client.
        if (!attempted) INSTANCE.m_6213_(Minecraft.m_91087_().m_91098_());
        return library;
    }

    @Override public synchronized void m_6213_(ResourceManager manager) {
        try (Reader reader = manager.m_215593_(RESOURCE).m_215508_()) {
            NumericPoseSampler loaded = NumericPoseSampler.read(reader);
            // The three lifecycle clips are required together; a file missing any of them is
            // treated like an unreadable one.
            if (!loaded.names().containsAll(List.of("cosmetics.enter", "cosmetics.idle", "cosmetics.exit")))
                throw new IOException("Missing menu lifecycle clips");
            library = loaded;
        } catch (IOException | RuntimeException error) {
            library = NumericPoseSampler.empty();
            LOG.log(Level.WARNING, "Cosmetics portrait animation unavailable; keeping ordinary portrait pose", error);
        } finally { attempted = true; }
    }
}
