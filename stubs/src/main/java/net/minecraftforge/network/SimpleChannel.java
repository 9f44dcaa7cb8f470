// Stand-in for Forge's SimpleChannel: message types of one channel, delivered in-process to an attached client or kept per player.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    private static volatile UUID clientPlayer;
    private static volatile Executor clientThread;
    private static final Map<UUID, List<Object>> KEPT = new ConcurrentHashMap<>();
    private final Identifier name;
    private final Map<Class<?>, MessageBuilder<?>> messages = new ConcurrentHashMap<>();

    SimpleChannel(Identifier name) {
        this.name = name;
    }

    /** The client side of this process plays as {@code player}; its messages run on {@code mainThread}. */
    public static void attachClient(UUID player, Executor mainThread) {
        clientPlayer = player;
        clientThread = mainThread;
    }

    public static void detachClient() {
        clientThread = null;
        clientPlayer = null;
    }

    /** Messages (as decoded on arrival) sent to a player that no attached client received, oldest first. */
    public static List<Object> kept(UUID player) {
        return KEPT.computeIfAbsent(player, p -> new CopyOnWriteArrayList<>());
    }

    /**
     * The direction is ignored, and nothing here checks it when the message is sent; Forge
     * registers the message type for the direction it is given.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, NetworkDirection direction) {
        return new MessageBuilder<>(type);
    }

    public SimpleChannel build() {
        return this;
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        for (ServerPlayer player : target.players()) deliver(message, player);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, ServerPlayer player) {
        MessageBuilder<M> type = (MessageBuilder<M>) messages.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        // The message is encoded into a fresh buffer and decoded again at once on the sending
        // thread, so the consumer gets a decoded copy rather than the sent object; Forge writes
        // the buffer to the player's connection instead.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        type.encoder.accept(message, buffer);
        M received = type.decoder.apply(buffer);
        Executor thread = clientThread;
        if (thread != null && player.getUUID().equals(clientPlayer)) {
            // The context handed to the consumer is empty, unlike Forge's, which carries the
            // sender and the connection and offers enqueueWork and setPacketHandled.
            thread.execute(() -> type.consumer.accept(received, new CustomPayloadEvent.Context()));
        } else {
            // When no client is attached, or the message is for another player, it goes into KEPT;
            // Forge would send it over that player's connection.
            kept(player.getUUID()).add(received);
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type) {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public SimpleChannel add() {
            messages.put(type, this);
            return SimpleChannel.this;
        }
    }
}
