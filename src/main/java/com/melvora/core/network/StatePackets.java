/*
 * Mirrors server-side clan, base core and siege state onto the client as flat records. Each
 * snapshot record has a from factory that flattens an API model, turning enums into ordinals and
 * the member collection into a count. It also has an encode and decode pair that must keep the
 * same field order, and a handle that stores the result in CoreClientState on the main thread. The
 * cleared and removed records carry at most an id and tell CoreClientState, on the physical client
 * only, to drop what it holds.
 */
package com.melvora.core.network;

import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegePlayerRole;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.client.CoreClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class StatePackets {
    private StatePackets() {}

    /**
     * Sends only the member count, not the member list, so the client receives no member
     * identities from this record.
     */
    public record ClanSnapshotS2C(UUID id, String name, String tag, int members) {
        static ClanSnapshotS2C from(ClanSnapshot value) {
            return new ClanSnapshotS2C(value.id(), value.name(), value.tag(), value.members().size());
        }
        static ClanSnapshotS2C decode(FriendlyByteBuf b) {
            // Reads id, name, tag and member count in the order encode writes them, with read
            // limits of 32 for name and 8 for tag.
            return new ClanSnapshotS2C(b.m_130259_(), b.m_130136_(32), b.m_130136_(8), b.m_130242_());
        }
        void encode(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130070_(name); b.m_130070_(tag); b.m_130130_(members);
        }
        static void handle(ClanSnapshotS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> CoreClientState.setClan(message)); context.setPacketHandled(true);
        }
    }

    /**
     * state is an ordinal of the core's state enum, so the client must read it with the same
     * constant order the server uses.
     */
    public record CoreSnapshotS2C(UUID id, UUID clan, int level, int state, long integrity,
                                  long maxIntegrity, int layer, int layers, int radius) {
        static CoreSnapshotS2C from(BaseCoreSnapshot value) {
            // The model's exposed layer is sent as layer, next to the total count in layers.
            return new CoreSnapshotS2C(value.id(), value.clanId(), value.level(), value.state().ordinal(),
                    value.integrity(), value.maxIntegrity(), value.exposedLayer(), value.layers(), value.radius());
        }
        static CoreSnapshotS2C decode(FriendlyByteBuf b) {
            return new CoreSnapshotS2C(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.m_130242_(),
                    b.m_130258_(), b.m_130258_(), b.m_130242_(), b.m_130242_(), b.m_130242_());
        }
        void encode(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130077_(clan); b.m_130130_(level); b.m_130130_(state);
            b.m_130103_(integrity); b.m_130103_(maxIntegrity); b.m_130130_(layer);
            b.m_130130_(layers); b.m_130130_(radius);
        }
        static void handle(CoreSnapshotS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> CoreClientState.setCore(message)); context.setPacketHandled(true);
        }
    }

    /**
     * Largest snapshot: device, operator, position and corePosition may be null, while id,
     * attacker, defender and core are written unconditionally; coreState is -1 when the model has
     * none, and state, coreState and playerRole travel as enum ordinals.
     */
    public record SiegeSnapshotS2C(UUID id, UUID attacker, UUID defender, UUID core, UUID device,
                                   int state, int level, long integrity, long maxIntegrity,
                                   int layer, int layers, long remaining, UUID operator,
                                   int checkpoint, int progress, BlockPos position,
                                   BlockPos corePosition,
                                   boolean dataAvailable, int coreState,
                                   long overloadRemaining, long phaseRemaining,
                                   long breachRemaining, int playerRole,
                                   boolean playerEligible, String actionReason,
                                   long revision) {
        /**
         * Fills the later fields with placeholders: no core position, dataAvailable only when
         * integrity is non-negative, coreState -1, zero overload and breach time, phaseRemaining
         * copied from remaining, OBSERVER role, not eligible, reason NOT_PROJECTED and revision 0;
         * e.g. integrity -1 with remaining 200 gives dataAvailable false and phaseRemaining 200.
         */
        public SiegeSnapshotS2C(UUID id, UUID attacker, UUID defender, UUID core, UUID device,
                                int state, int level, long integrity, long maxIntegrity,
                                int layer, int layers, long remaining, UUID operator,
                                int checkpoint, int progress, BlockPos position) {
            this(id, attacker, defender, core, device, state, level, integrity, maxIntegrity,
                    layer, layers, remaining, operator, checkpoint, progress, position, null,
                    integrity >= 0, -1, 0L, remaining, 0L, SiegePlayerRole.OBSERVER.ordinal(),
                    false, "NOT_PROJECTED", 0L);
        }
        static SiegeSnapshotS2C from(SiegeSnapshot value) {
            return new SiegeSnapshotS2C(value.id(), value.attackerClan(), value.defenderClan(), value.coreId(),
                    value.deviceId(), value.state().ordinal(), value.coreLevel(), value.integrity(),
                    value.maxIntegrity(), value.layer(), value.totalLayers(), value.remainingTicks(),
                    value.operator(), value.checkpoint(), value.checkpointProgress(),
                    value.devicePosition(), value.corePosition(), value.dataAvailable(),
                    value.coreState() == null ? -1 : value.coreState().ordinal(),
                    value.overloadRemainingTicks(), value.phaseRemainingTicks(),
                    value.breachRemainingTicks(), value.playerRole().ordinal(),
                    value.playerEligible(), value.actionReason(), value.revision());
        }
        static SiegeSnapshotS2C decode(FriendlyByteBuf b) {
            UUID id = b.m_130259_(), attacker = b.m_130259_(), defender = b.m_130259_(), core = b.m_130259_();
            // Each nullable field is preceded by a boolean presence flag, and the value is read
            // only when the flag is true, mirroring encode.
            UUID device = b.readBoolean() ? b.m_130259_() : null;
            int state = b.m_130242_(), level = b.m_130242_();
            long integrity = b.m_130258_(), maxIntegrity = b.m_130258_();
            int layer = b.m_130242_(), layers = b.m_130242_();
            long remaining = b.m_130258_();
            UUID operator = b.readBoolean() ? b.m_130259_() : null;
            int checkpoint = b.m_130242_(), progress = b.m_130242_();
            BlockPos pos = b.readBoolean() ? b.m_130135_() : null;
            BlockPos corePos = b.readBoolean() ? b.m_130135_() : null;
            // The fields after corePos are read inside this call; Java's left-to-right argument
            // evaluation keeps them in the order encode writes them.
            return new SiegeSnapshotS2C(id, attacker, defender, core, device, state, level,
                    integrity, maxIntegrity, layer, layers, remaining, operator, checkpoint,
                    progress, pos, corePos,
                    b.readBoolean(), b.m_130242_(), b.m_130258_(), b.m_130258_(), b.m_130258_(),
                    b.m_130242_(), b.readBoolean(), b.m_130136_(64), b.m_130258_());
        }
        void encode(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130077_(attacker); b.m_130077_(defender); b.m_130077_(core);
            // The flag is written even when the value is absent; without it decode would take the
            // next field's bytes as the value.
            b.writeBoolean(device != null); if (device != null) b.m_130077_(device);
            b.m_130130_(state); b.m_130130_(level); b.m_130103_(integrity); b.m_130103_(maxIntegrity);
            b.m_130130_(layer); b.m_130130_(layers); b.m_130103_(remaining);
            b.writeBoolean(operator != null); if (operator != null) b.m_130077_(operator);
            b.m_130130_(checkpoint); b.m_130130_(progress);
            b.writeBoolean(position != null); if (position != null) b.m_130064_(position);
            b.writeBoolean(corePosition != null); if (corePosition != null) b.m_130064_(corePosition);
            b.writeBoolean(dataAvailable); b.m_130130_(coreState); b.m_130103_(overloadRemaining);
            b.m_130103_(phaseRemaining); b.m_130103_(breachRemaining); b.m_130130_(playerRole);
            // actionReason is written with a limit of 64, the same limit decode passes when
            // reading it.
            b.writeBoolean(playerEligible); b.m_130072_(actionReason, 64); b.m_130103_(revision);
        }
        /**
         * Stores the whole snapshot in CoreClientState as received, with no checks on its fields.
         */
        static void handle(SiegeSnapshotS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> CoreClientState.setSiege(message)); context.setPacketHandled(true);
        }
    }

    /**
     * Has no payload; receiving it clears the client's clan state.
     */
    public record ClanClearedS2C() {
        static ClanClearedS2C decode(FriendlyByteBuf b) { return new ClanClearedS2C(); }
        void encode(FriendlyByteBuf b) {}
        static void handle(ClanClearedS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // DistExecutor limits the call to the physical client, so CoreClientState is not
            // touched on a dedicated server.
            context.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    net.minecraftforge.api.distmarker.Dist.CLIENT, () -> () -> CoreClientState.clearClan()));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries only the id of the core that CoreClientState should drop.
     */
    public record CoreRemovedS2C(UUID id) {
        static CoreRemovedS2C decode(FriendlyByteBuf b) { return new CoreRemovedS2C(b.m_130259_()); }
        void encode(FriendlyByteBuf b) { b.m_130077_(id); }
        static void handle(CoreRemovedS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    net.minecraftforge.api.distmarker.Dist.CLIENT,
                    () -> () -> CoreClientState.removeCore(message.id)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries only the id of the siege that CoreClientState should drop.
     */
    public record SiegeRemovedS2C(UUID id) {
        static SiegeRemovedS2C decode(FriendlyByteBuf b) { return new SiegeRemovedS2C(b.m_130259_()); }
        void encode(FriendlyByteBuf b) { b.m_130077_(id); }
        static void handle(SiegeRemovedS2C message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                    net.minecraftforge.api.distmarker.Dist.CLIENT,
                    () -> () -> CoreClientState.removeSiege(message.id)));
            context.setPacketHandled(true);
        }
    }
}
