/*
 * Tracks on the server which player is hearing which FallenKing's music, and tells that player's
 * client when to start or stop it over a dedicated channel. start records a player against a king
 * and sends a play cue; every stop path removes the entry and sends a stop cue, so the map and the
 * client stay in step. register wires stop to death, logout, dimension change, clone, respawn and
 * server shutdown. A post-tick check drops listeners who leave range or change game mode, and
 * those whose king dies or is removed.
 */
package fr.zalvivik;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;
import net.minecraft.util.Mth;

final class KingMusic {
    /** Squared distance within which the king's music keeps playing. */
    static final double DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Client-bound only; the single message type is added in register before the channel is built.
     */
    private static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Moria.id("king_music"))
            .networkProtocolVersion(1)
            .simpleChannel();
    /**
     * Keyed by player UUID, so a player maps to at most one king. Every loop over it copies the
     * values first, because stop removes entries during the loop and a HashMap iterator would
     * reject that.
     */
    private static final Map<UUID, Listener> LISTENERS = new HashMap<>();

    private record Listener(ServerPlayer player, FallenKing king) {
    }

    /**
     * The wire order is entity id, king UUID, elapsed ticks, then the play flag; decode must read
     * in the same order that encode writes.
     */
    record Cue(int entityId, UUID king, int elapsed, boolean play) {
        void encode(FriendlyByteBuf buffer) {
            buffer.writeVarInt(entityId);
            buffer.writeUUID(king);
            buffer.writeVarInt(elapsed);
            buffer.writeBoolean(play);
        }

        static Cue decode(FriendlyByteBuf buffer) {
            return new Cue(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(), buffer.readBoolean());
        }
    }

    static void register() {
        CHANNEL.messageBuilder(Cue.class, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Cue::encode)
                .decoder(Cue::decode)
                .consumerMainThread((cue, context) -> KingMusicClient.receive(cue))
                .add();
        CHANNEL.build();
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> tick(event.server()));
        LivingDeathEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                stop(player);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                stop(player);
            }
        });
        PlayerEvent.PlayerChangedDimensionEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                stop(player);
            }
        });
        PlayerEvent.Clone.BUS.addListener(event -> {
            if (event.getOriginal() instanceof ServerPlayer player) {
                stop(player);
            }
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                stop(player);
            }
        });
        // Listeners whose player belongs to a different server object are left alone.
        ServerStoppedEvent.BUS.addListener(event -> List.copyOf(LISTENERS.values())
                .forEach(listener -> {
                    if (listener.player().level().getServer() == event.getServer()) {
                        stop(listener.player());
                    }
                }));
    }

    static boolean listening(ServerPlayer player) {
        Listener listener = LISTENERS.get(player.getUUID());
        // Matches by instance, not just UUID, so a new player object with the same UUID reports
        // false.
        return listener != null && listener.player() == player;
    }

    static void start(ServerPlayer player, FallenKing king, int elapsed) {
        Listener previous = LISTENERS.get(player.getUUID());
        // For the same player object and the same king the client is already playing, so nothing
        // is resent.
        if (previous != null && previous.player() == player && previous.king() == king) {
            return;
        }
        // Clears any older entry first, which sends a stop cue for the previous king before the
        // new play cue.
        stop(player);
        LISTENERS.put(player.getUUID(), new Listener(player, king));
        // Elapsed ticks are clamped to 0..399, so 450 is sent as 399 and -5 as 0.
        send(player, new Cue(king.getId(), king.getUUID(), Mth.clamp(elapsed, 0, 399),
                true));
    }

    static void tick(MinecraftServer server) {
        for (Listener listener : List.copyOf(LISTENERS.values())) {
            ServerPlayer player = listener.player();
            FallenKing king = listener.king();
            // Only listeners of this server are checked. For example, at 100 blocks away the
            // squared distance is 10000, above 9216, so the music stops.
            if (player.level().getServer() == server
                    && (server.getPlayerList().getPlayer(player.getUUID()) != player
                    || !player.isAlive() || player.isRemoved()
                    || player.isCreative() || player.isSpectator()
                    || !king.isAlive() || king.isRemoved()
                    || player.level() != king.level()
                    || player.distanceToSqr(king) > DISTANCE_SQR)) {
                stop(player);
            }
        }
    }

    static void stop(FallenKing king) {
        if (king.level().isClientSide()) {
            return;
        }
        for (Listener listener : List.copyOf(LISTENERS.values())) {
            if (listener.king() == king) {
                stop(listener.player());
            }
        }
    }

    private static void stop(ServerPlayer player) {
        // remove returns null when the player has no entry, so repeated stops, such as death
        // followed by respawn, send a single stop cue.
        Listener listener = LISTENERS.remove(player.getUUID());
        if (listener == null) {
            return;
        }
        // Goes to the stored player object with elapsed 0 and play false. The client compares the
        // king UUID to decide whether this cue matches what it is playing.
        send(listener.player(), new Cue(listener.king().getId(), listener.king().getUUID(), 0, false));
    }

    private static void send(ServerPlayer player, Cue cue) {
        CHANNEL.send(cue, PacketDistributor.PLAYER.with(player));
    }

    private KingMusic() {
    }
}
