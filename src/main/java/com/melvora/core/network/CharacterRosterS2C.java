/*
 * Delivers the server's character roster as a compound tag to CharacterClientState. handle queues
 * receiveRoster on the main thread and runs it only on the client dist.
 */
package com.melvora.core.network;

import com.melvora.core.client.character.CharacterClientState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Character roster sent to the client. */
public record CharacterRosterS2C(CompoundTag data) {
    public CharacterRosterS2C {
        // Keeps data non-null, so encode and receiveRoster never see null.
        if (data == null) data = new CompoundTag();
    }

    public static CharacterRosterS2C decode(FriendlyByteBuf buf) {
        // A null read result is replaced with an empty tag before construction.
        CompoundTag tag = buf.m_130260_();
        return new CharacterRosterS2C(tag == null ? new CompoundTag() : tag);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(data);
    }

    public static void handle(CharacterRosterS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The DistExecutor wrapper keeps CharacterClientState from being reached on a dedicated
        // server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CharacterClientState.receiveRoster(msg.data())));
        ctx.setPacketHandled(true);
    }
}
