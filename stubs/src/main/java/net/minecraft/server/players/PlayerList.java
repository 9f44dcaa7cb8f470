// Stand-in for Minecraft's PlayerList: the players on the server and their advancement progress.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Joins a player: gives it a connection if it has none and adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.connection == null) new ServerGamePacketListenerImpl(player);
        players.add(player);
        player.level().addNewPlayer(player);
    }

    /** Takes a player out of the list and its level (logout, or replaced on respawn). */
    public void remove(ServerPlayer player) {
        net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.level().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Makes the player of this id an operator. */
    public void op(UUID id) { ops.add(id); }

    public boolean isOp(UUID id) { return ops.contains(id); }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements());
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(new ClientboundSystemChatPacket(message, overlay));
    }
}
