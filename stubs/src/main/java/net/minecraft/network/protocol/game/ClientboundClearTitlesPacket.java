// Stand-in for Minecraft's ClientboundClearTitlesPacket: clears the titles (and resets their timing when asked).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet<ClientGamePacketListener> {
}
