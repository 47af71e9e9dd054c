/*
 * Holds named hooks and a dispatch that runs them for a managed block action in registration
 * order, then posts the event on the Forge bus, with a single flag blocking nested dispatch. Also
 * writes and removes a siege UUID tag on item stacks.
 */
package com.melvora.core.api;

import com.melvora.core.api.event.ManagedBlockActionEvent;
import com.melvora.core.server.ChampionsCoreServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.LoggerFactory;

/** Non-reentrant dispatcher for managed block actions: registered hooks first, then the Forge event. */
public final class ChampionsBlockApi {
    /**
     * Insertion order sets hook order; registering an existing id swaps its hook but keeps its
     * position.
     */
    private static final LinkedHashMap<String, Consumer<ManagedBlockActionEvent>> HOOKS = new LinkedHashMap<>();
    /**
     * Plain static flag; the server-thread checks keep it single-threaded.
     */
    private static boolean dispatching;

    private ChampionsBlockApi() {}

    public static void register(String id, Consumer<ManagedBlockActionEvent> hook) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (id == null || id.isBlank() || id.length() > 128 || hook == null) throw new IllegalArgumentException("Invalid block hook");
        HOOKS.put(id, hook);
    }
    public static void unregister(String id) { ChampionsCoreServer.requireServerThreadStatic(); HOOKS.remove(id); }
    public static void clear() { ChampionsCoreServer.requireServerThreadStatic(); HOOKS.clear(); }

    /** Stores a siege id in the stack's tag. */
    public static void bindSiege(ItemStack stack, String siegeId) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (stack == null || stack.m_41619_()) throw new IllegalArgumentException("Missing stack");
        // An unparsable siegeId throws from UUID.fromString before the tag is written.
        stack.m_41784_().m_128362_("ChampionsSiegeId", UUID.fromString(siegeId));
    }

    public static void unbindSiege(ItemStack stack) {
        ChampionsCoreServer.requireServerThreadStatic();
        if (stack != null && stack.m_41782_()) stack.m_41783_().m_128473_("ChampionsSiegeId");
    }

    /** Runs registered hooks in order, then posts the Forge event. Re-entry and hook failures cancel the event. */
    public static boolean dispatch(ManagedBlockActionEvent event) {
        ChampionsCoreServer.requireServerThreadStatic();
        // A nested dispatch from inside a hook or listener cancels its own event and returns
        // false, while the outer dispatch carries on.
        if (dispatching) { event.setCanceled(true); return false; }
        dispatching = true;
        try {
            // Iterating a copy lets hooks register or unregister during dispatch; the first
            // cancellation skips later hooks and the Forge post.
            for (Consumer<ManagedBlockActionEvent> hook : List.copyOf(HOOKS.values())) { hook.accept(event); if (event.isCanceled()) return false; }
            MinecraftForge.EVENT_BUS.post(event); return !event.isCanceled();
        } catch (RuntimeException e) {
            // Only the exception class name is logged.
            event.setCanceled(true); LoggerFactory.getLogger("ChampionsCore/BlockApi").warn("Block hook failed: {}", e.getClass().getSimpleName()); return false;
        } finally { dispatching = false; }
    }
}
