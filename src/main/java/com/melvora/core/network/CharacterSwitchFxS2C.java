/*
 * One-shot switch effect holding source and target slots, a created flag, a display name and a
 * cancelled flag. The constructor normalizes the name, decode and encode mirror the same field
 * order, and handle forwards all five values to CharacterClientState.receiveFx on the client's
 * main thread.
 */
package com.melvora.core.network;

import com.melvora.core.client.character.CharacterClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One-shot character switch effect sent to the client. */
public record CharacterSwitchFxS2C(int from, int to, boolean created, String name, boolean cancelled) {
    /**
     * Bound shared by the constructor and both buffer calls.
     */
    public static final int MAX_NAME = 64;

    public CharacterSwitchFxS2C {
        // Null becomes empty; for example, a 70-character name keeps only its first 64 characters.
        if (name == null) name = "";
        if (name.length() > MAX_NAME) {
            // Overlong names are truncated rather than rejected.
            name = name.substring(0, MAX_NAME);
        }
    }

    /**
     * Arguments are evaluated left to right, so reads run in encode's order: from, to, created,
     * name, cancelled.
     */
    public static CharacterSwitchFxS2C decode(FriendlyByteBuf buf) {
        return new CharacterSwitchFxS2C(
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130136_(MAX_NAME), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(from);
        buf.m_130130_(to);
        buf.writeBoolean(created);
        buf.m_130072_(name, MAX_NAME);
        buf.writeBoolean(cancelled);
    }

    public static void handle(CharacterSwitchFxS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                CharacterClientState.receiveFx(msg.from(), msg.to(), msg.created(), msg.name(), msg.cancelled())));
        ctx.setPacketHandled(true);
    }
}
