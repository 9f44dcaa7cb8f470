// Stand-in for Minecraft's ClientboundBlockEventPacket: a block event (an animation such as a door opening) at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public record ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) implements Packet<ClientGamePacketListener> {
}
