// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets sent are kept and handed to the in-process client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Every packet sent to this player, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** Where packets go on the client side; nothing by default. */
    public Consumer<Packet<?>> receiver = packet -> {};

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        receiver.accept(packet);
    }

    /** Moves the player to the position and rotation (the client is told by the move itself). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Minecraft sends a position packet here; this stub adds none to sent.
        player.snapTo(x, y, z, yRot, xRot);
    }
}
