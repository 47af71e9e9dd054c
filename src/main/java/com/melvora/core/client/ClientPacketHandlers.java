/*
 * Hands each server message to the client executor returned by Minecraft.m_91087_(), so that
 * disarm prompts, UI sessions and breach progress update their client state on that executor's
 * thread instead of the thread that delivered the packet. Every method only defers the work; the
 * matching client state class does the processing.
 */
package com.melvora.core.client;

import com.melvora.core.api.model.DisarmPrompt;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.network.SiegePackets;
import com.melvora.core.network.UiSessionPackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    public static void receivePrompt(final DisarmPrompt prompt) {
        // The lambda captures the prompt, and DisarmClientState.receive runs later when the
        // executor drains its queue, not before this method returns.
        Minecraft.m_91087_().execute(() -> DisarmClientState.receive(prompt));
    }

    public static void stop(final UUID siegeId) {
        Minecraft.m_91087_().execute(() -> DisarmClientState.stop(siegeId));
    }

    public static void openSession(final UiSessionPackets.OpenS2C message) {
        Minecraft.m_91087_().execute(() -> ClientUiSessions.open(message));
    }

    public static void updateSession(final UiSessionPackets.UpdateS2C message) {
        Minecraft.m_91087_().execute(() -> ClientUiSessions.update(message));
    }

    public static void closeSession(final UiSessionPackets.CloseS2C message) {
        Minecraft.m_91087_().execute(() -> ClientUiSessions.close(message));
    }

    public static void receiveBreachDestroy(final SiegePackets.BreachDestroyProgressS2C message) {
        Minecraft.m_91087_().execute(() -> BreachDestroyClientState.receive(message));
    }
}
