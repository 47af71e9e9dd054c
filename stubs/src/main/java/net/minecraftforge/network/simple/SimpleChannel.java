// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import host.Host;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of indexed messages, delivered in-process: each message is encoded into a FriendlyByteBuf, decoded from it
 * and handed to its handler on the other side. Server to client: every target player is shown the packet's name
 * (Host.print), and the handler runs (client-side context, no sender) when the client runs here and the target is the
 * local player. Client to server: the handler runs with the local player as sender; what the server sends the client
 * while handling it reaches the client at the client's next tick, and what it sends after waits behind it. A packet sent while another one is
 * being handled is delivered right after it, as the next packet on the wire would be. A handler that throws is
 * reported on the console and does not reach the sender's call.
 */
public class SimpleChannel {
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static final Deque<Runnable> CLIENT_INBOX = new ArrayDeque<>();
    private static boolean delivering;
    private static int serverHandling;

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
        if (!clientAccepted.test(version) || !serverAccepted.test(version)) {
            throw new IllegalStateException("Channel " + name + " rejects its own version " + version);
        }
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        add(new Message<>(type, index, direction.orElse(null), encoder, decoder, handler));
    }

    /** Both ends of a connection run this mod and this channel here. */
    public boolean isRemotePresent(Connection connection) {
        return true;
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> entry = find(message);
        if (entry.direction == NetworkDirection.PLAY_TO_SERVER) {
            throw new IllegalStateException("Packet " + message.getClass().getName() + " on " + name + " goes to the server only");
        }
        byte[] wire = entry.encode(message);
        for (ServerPlayer player : target.players()) {
            if (player == null) continue;
            Host.print(player.m_36316_().getName(), "packet", message.getClass().getSimpleName());
            ServerPlayer local = Host.localPlayer;
            if (Host.client && local != null && local.m_20148_().equals(player.m_20148_())) {
                Runnable delivery = () -> entry.handle(wire, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
                // A reply to the client's own packet cannot reach it before the client code that sent it has returned:
                // it waits for the client's next tick, and a connection keeps send order: nothing overtakes a waiting packet.
                if (serverHandling > 0 || !CLIENT_INBOX.isEmpty()) CLIENT_INBOX.add(delivery);
                else deliver(delivery);
            }
        }
    }

    public <M> void sendToServer(M message) {
        Message<M> entry = find(message);
        if (entry.direction == NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalStateException("Packet " + message.getClass().getName() + " on " + name + " goes to clients only");
        }
        ServerPlayer sender = Host.localPlayer;
        if (!Host.client || sender == null) return; // no client connected here: nothing goes out
        byte[] wire = entry.encode(message);
        deliver(() -> {
            serverHandling++;
            try {
                entry.handle(wire, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
            } finally {
                serverHandling--;
            }
        });
    }

    /** Runs, on the client, the packets the server sent it while handling the client's packets (the client's tick calls this). */
    public static void deliverToClient() {
        Runnable next;
        while ((next = CLIENT_INBOX.poll()) != null) deliver(next);
    }

    private static void deliver(Runnable delivery) {
        PENDING.add(delivery);
        if (delivering) return;
        delivering = true;
        try {
            Runnable next;
            while ((next = PENDING.poll()) != null) {
                try {
                    next.run();
                } catch (RuntimeException e) {
                    // A failing handler breaks its own side (as a disconnect would), not the sender's call.
                    System.err.println("Packet handler failed: " + e);
                    e.printStackTrace();
                }
            }
        } finally {
            delivering = false;
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> find(M message) {
        Message<M> entry = (Message<M>) messages.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for channel " + name);
        return entry;
    }

    private void add(Message<?> message) {
        if (byIndex.putIfAbsent(message.index, message) != null || messages.putIfAbsent(message.type, message) != null) {
            throw new IllegalArgumentException("Duplicate message " + message.type.getName() + " / index " + message.index + " on " + name);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the receiving side's main thread; the packet counts as handled afterwards. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(type, index, direction, encoder, decoder, consumer));
        }
    }

    private static final class Message<M> {
        final Class<M> type;
        final int index;
        final NetworkDirection direction;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        Message(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.type = type;
            this.index = index;
            this.direction = direction;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        byte[] encode(M message) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                encoder.accept(message, buf);
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return bytes;
            } finally {
                buf.release();
            }
        }

        void handle(byte[] wire, NetworkEvent.Context context) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(wire));
            M decoded;
            try {
                decoded = decoder.apply(buf);
            } finally {
                buf.release();
            }
            if (handler != null) handler.accept(decoded, () -> context);
        }
    }
}
