/*
 * Carries the player-facing cosmetics protocol on its own Forge channel. Clients send Open, and
 * Action holding a JSON Request for apply, save_preset or delete_preset. The server replies with
 * four messages: Owner carries the player's snapshot plus balance and bundles. Receipt carries a
 * result tagged with its operation. Appearance carries a player's revision and loadout, and
 * Unavailable a reason text. Server-bound handlers queue work into CosmeticsForge, while
 * client-bound handlers queue decoding into CosmeticClientState, on the client only. register must
 * run before sending, with matching ids on both sides.
 */
package com.melvora.core.cosmetics.network;

import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.client.CosmeticClientState;
import com.melvora.core.cosmetics.server.CosmeticJson;
import com.melvora.core.cosmetics.server.CosmeticsForge;

import java.util.Optional;
import java.util.UUID;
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

public final class CosmeticsNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Bounds both the request JSON and the Appearance loadout JSON, on the send check and on both
     * sides of the buffer.
     */
    private static final int MAX_ACTION = 8_192;
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("championscore", "cosmetics"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);
    private static boolean registered;

    private CosmeticsNetwork() {
    }

    /**
     * Registration happens once; ids 0 to 5 tag message types on the wire and must match between
     * client and server.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(0, Open.class, Open::encode, Open::decode, Open::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Action.class, Action::encode, Action::decode, Action::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(2, Owner.class, Owner::encode, Owner::decode, Owner::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, Receipt.class, Receipt::encode, Receipt::decode, Receipt::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, Appearance.class, Appearance::encode, Appearance::decode,
                Appearance::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, Unavailable.class, Unavailable::encode, Unavailable::decode,
                Unavailable::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void open() {
        CHANNEL.sendToServer(new Open());
    }

    public static void apply(Cosmetics.ApplyRequest request) {
        // Each Request fills only the fields its operation uses and leaves the rest null; the
        // preset operations send 0 as the catalog revision.
        send(new Request("apply", request.catalogRevision(), request.expectedRevision(),
                request.loadout(), null, null));
    }

    public static void savePreset(long revision, Cosmetics.Preset preset) {
        send(new Request("save_preset", 0L, revision, null, preset, null));
    }

    public static void deletePreset(long revision, String id) {
        send(new Request("delete_preset", 0L, revision, null, null, id));
    }

    /**
     * Every request goes through here, so the size limit applies before anything is sent, and an
     * oversized request throws IllegalArgumentException.
     */
    private static void send(Request request) {
        String json = CosmeticJson.write(request);
        if (json.length() > MAX_ACTION) throw new IllegalArgumentException("action_too_large");
        CHANNEL.sendToServer(new Action(json));
    }

    public static void owner(ServerPlayer player, Cosmetics.Snapshot snapshot, boolean open) {
        // The snapshot, the player's balance and the bundles are packed into one SnapshotWire, so
        // the client receives them together in one message.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Owner(CosmeticJson.write(Cosmetics.SnapshotWire.of(
                        snapshot, CosmeticsForge.balance(player.m_20148_()), CosmeticsForge.bundles(snapshot)),
                        327680), open));
    }

    /**
     * The operation string travels back with the result so the client can match it to its request;
     * Receipt writes it with a bound of 24.
     */
    public static void receipt(ServerPlayer player, Cosmetics.Result result, String operation) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Receipt(CosmeticJson.write(result), operation));
    }

    /**
     * Sends one owner's appearance to a single observer. By contrast, broadcast sends the given
     * player's state to everyone tracking that player and to the player too.
     */
    public static void appearance(ServerPlayer observer, UUID owner, Cosmetics.State state) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer),
                new Appearance(owner, state.revision(), CosmeticJson.write(state.loadout())));
    }

    public static void broadcast(ServerPlayer player, Cosmetics.State state) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Appearance(player.m_20148_(), state.revision(), CosmeticJson.write(state.loadout())));
    }

    public static void unavailable(ServerPlayer player, String reason) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Unavailable(reason));
    }

    /**
     * JSON body of an Action, where operation selects which of loadout, preset or presetId the
     * other fields carry.
     */
    public record Request(
            String operation,
            long catalogRevision,
            long expectedRevision,
            Cosmetics.Loadout loadout,
            Cosmetics.Preset preset,
            String presetId
    ) {
    }

    public record Open() {
        static Open decode(FriendlyByteBuf buf) {
            return new Open();
        }

        void encode(FriendlyByteBuf buf) {
        }

        /**
         * The work is queued onto the main thread, and a null sender, meaning no player sent the
         * packet, is ignored. The packet is marked handled at once.
         */
        static void handle(Open message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) CosmeticsForge.open(player);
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
                ServerPlayer player = context.getSender();
                if (player != null) CosmeticsForge.action(player, message.json);
            });
            context.setPacketHandled(true);
        }
    }

    public record Owner(String json, boolean open) {
        static Owner decode(FriendlyByteBuf buf) {
            return new Owner(buf.m_130136_(327680), buf.readBoolean());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(json, 327680);
            buf.writeBoolean(open);
        }

        static void handle(Owner message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Runs on the client only. The wire object is split back into snapshot, balance and
            // bundles to match the parameters of CosmeticClientState.receive.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Cosmetics.SnapshotWire wire = CosmeticJson.read(message.json, Cosmetics.SnapshotWire.class,
                        327680);
                CosmeticClientState.receive(
                        wire.snapshot(), message.open, wire.balanceLumens(), wire.bundles());
            }));
            context.setPacketHandled(true);
        }
    }

    public record Receipt(String json, String operation) {
        static Receipt decode(FriendlyByteBuf buf) {
            // Fields are read in encode's order, the result JSON then the operation, each with the
            // same bound it was written with.
            return new Receipt(buf.m_130136_(196608), buf.m_130136_(24));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(json, 196608);
            buf.m_130072_(operation, 24);
        }

        static void handle(Receipt message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CosmeticClientState.receipt(
                            CosmeticJson.read(message.json, Cosmetics.Result.class), message.operation)));
            context.setPacketHandled(true);
        }
    }

    public record Appearance(UUID player, long revision, String json) {
        static Appearance decode(FriendlyByteBuf buf) {
            // Fields are read in the order encode writes them: player, then revision, then JSON.
            // Changing the order on one side only would misread the stream.
            return new Appearance(buf.m_130259_(), buf.m_130258_(), buf.m_130136_(MAX_ACTION));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130077_(player);
            buf.m_130103_(revision);
            buf.m_130072_(json, MAX_ACTION);
        }

        static void handle(Appearance message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CosmeticClientState.appearance(
                            message.player, message.revision,
                            CosmeticJson.read(message.json, Cosmetics.Loadout.class))));
            context.setPacketHandled(true);
        }
    }

    public record Unavailable(String reason) {
        static Unavailable decode(FriendlyByteBuf buf) {
            return new Unavailable(buf.m_130136_(256));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(reason, 256);
        }

        static void handle(Unavailable message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The reason goes to the shared CONTROLLER, on the client only.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CosmeticClientState.CONTROLLER
                            .unavailable(message.reason)));
            context.setPacketHandled(true);
        }
    }
}
