/*
 * Runs the admin side of cosmetics over its own Forge channel. A client sends Open to ask for the
 * admin view, and Action to send a JSON admin request. The server answers one player with a
 * SnapshotPacket of admin state and a Receipt holding an action's result. Server-bound handlers
 * pass work to CosmeticsForge, while client-bound handlers decode JSON into
 * CosmeticAdminClientState. register must run before any send, and both sides must register the
 * same ids.
 */
package com.melvora.core.cosmetics.network;

import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.client.CosmeticAdminClientState;
import com.melvora.core.cosmetics.server.CosmeticJson;
import com.melvora.core.cosmetics.server.CosmeticsForge;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CosmeticsAdminNetwork {
    /**
     * Client and server both accept only protocol "1", so a peer reporting any other version is
     * refused the channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("championscore", "cosmetics_admin"), () -> "1",
            version -> "1".equals(version), version -> "1".equals(version));
    /**
     * Limit on the action JSON, checked before sending and passed to the buffer on both encode and
     * decode.
     */
    private static final int MAX_ACTION = 16_384;
    private static boolean registered;

    private CosmeticsAdminNetwork() {
    }

    /**
     * The flag makes repeat calls harmless. Ids 0 to 3 identify packet types on the wire, so
     * changing them breaks compatibility between sides.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(0, Open.class, Open::encode, Open::decode, Open::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Action.class, Action::encode, Action::decode, Action::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, SnapshotPacket.class, SnapshotPacket::encode, SnapshotPacket::decode,
                SnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, Receipt.class, Receipt::encode, Receipt::decode, Receipt::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void open() {
        CHANNEL.sendToServer(new Open());
    }

    public static void action(CosmeticsAdmin.AdminRequest request) {
        String json = CosmeticJson.write(request);
        // An oversized request throws IllegalArgumentException on the caller's thread, and nothing
        // is sent.
        if (json.length() > MAX_ACTION) throw new IllegalArgumentException("admin_action_too_large");
        CHANNEL.sendToServer(new Action(json));
    }

    public static void snapshot(ServerPlayer player, CosmeticsAdmin.AdminSnapshot snapshot, boolean open) {
        // The 327680 passed to write here is the same value SnapshotPacket uses in encode and
        // decode, so the three must change together.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SnapshotPacket(CosmeticJson.write(snapshot, 327680), open));
    }

    public static void receipt(ServerPlayer player, CosmeticsAdmin.AdminResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Receipt(CosmeticJson.write(result, 327680)));
    }

    public record Open() {
        static Open decode(FriendlyByteBuf buf) {
            return new Open();
        }

        void encode(FriendlyByteBuf buf) {
        }

        /**
         * The work is queued onto the main thread rather than run in the network handler.
         * getSender is null unless a player sent the packet. The packet is marked handled before
         * the queued work runs.
         */
        static void handle(Open message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                if (context.getSender() != null) CosmeticsForge.openAdmin(context.getSender());
            });
            context.setPacketHandled(true);
        }
    }

    public record Action(String json) {
        static Action decode(FriendlyByteBuf buf) {
            return new Action(buf.m_130136_(MAX_ACTION));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(json, MAX_ACTION);
        }

        static void handle(Action message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                if (context.getSender() != null) CosmeticsForge.adminAction(context.getSender(), message.json);
            });
            context.setPacketHandled(true);
        }
    }

    public record SnapshotPacket(String json, boolean open) {
        static SnapshotPacket decode(FriendlyByteBuf buf) {
            return new SnapshotPacket(buf.m_130136_(327680), buf.readBoolean());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(json, 327680);
            buf.writeBoolean(open);
        }

        static void handle(SnapshotPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // DistExecutor limits this to the client, so client-only state is never touched on a
            // dedicated server; the JSON is parsed inside the queued task.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                CosmeticsAdmin.AdminSnapshot snapshot = CosmeticJson.read(message.json,
                        CosmeticsAdmin.AdminSnapshot.class, 327680);
                CosmeticAdminClientState.receive(snapshot, message.open);
            }));
            context.setPacketHandled(true);
        }
    }

    public record Receipt(String json) {
        static Receipt decode(FriendlyByteBuf buf) {
            return new Receipt(buf.m_130136_(327680));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(json, 327680);
        }

        static void handle(Receipt message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                CosmeticsAdmin.AdminResult result = CosmeticJson.read(message.json,
                        CosmeticsAdmin.AdminResult.class, 327680);
                CosmeticAdminClientState.receive(result);
            }));
            context.setPacketHandled(true);
        }
    }
}
