/*
 * Tells the client about a siege state for one siege id, together with a boolean flag, and passes
 * the packet to SiegeConclusionOverlay only on the client dist. Only states accepted by concludes
 * or announces can be carried. The state travels as its ordinal and is looked up again in
 * SiegeState.values(), so both sides need the same enum order.
 */
package com.melvora.core.network;

import com.melvora.core.api.model.SiegeState;
import com.melvora.core.client.ui.SiegeConclusionOverlay;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SiegeConclusionPacket(UUID siegeId, SiegeState outcome, boolean attacker) {
    public SiegeConclusionPacket {
        // A null outcome fails both checks and is rejected, as is any state outside the two sets.
        if (siegeId == null || !concludes(outcome) && !announces(outcome))
            throw new IllegalArgumentException("Invalid siege cue");
    }
    /**
     * Five states count as concluding; any other state returns false here.
     */
    public static boolean concludes(SiegeState state) {
        return state == SiegeState.BREACHED || state == SiegeState.DEFENDED
                || state == SiegeState.DISARMED || state == SiegeState.CANCELLED || state == SiegeState.CORE_DESTROYED;
    }
    /**
     * Three earlier-phase states count as announcements, and they do not overlap with the
     * concluding set.
     */
    public static boolean announces(SiegeState state) { return state == SiegeState.NOTICE || state == SiegeState.DEPLOYMENT || state == SiegeState.ACTIVE; }
    public static SiegeConclusionPacket decode(FriendlyByteBuf buffer) {
        UUID id = buffer.m_130259_(); int index = buffer.m_130242_();
        SiegeState[] states = SiegeState.values();
        // The range check turns a bad index into an IllegalArgumentException before the array
        // lookup. For example, an index equal to states.length is caught here.
        if (index < 0 || index >= states.length) throw new IllegalArgumentException("Invalid siege conclusion state");
        // The flag is read last, matching the UUID, ordinal, boolean order in encode, and the
        // constructor then applies the state checks.
        return new SiegeConclusionPacket(id, states[index], buffer.readBoolean());
    }
    public void encode(FriendlyByteBuf buffer) { buffer.m_130077_(siegeId); buffer.m_130130_(outcome.ordinal()); buffer.writeBoolean(attacker); }
    public static void handle(SiegeConclusionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SiegeConclusionOverlay.accept(message)));
        context.setPacketHandled(true);
    }
}
