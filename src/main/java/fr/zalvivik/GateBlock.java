package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The inside of a gate: a player who stands in it is sent to the paired gate. */
public final class GateBlock extends Block {
    public GateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only the server acts, and only players travel; other entities stand in the gate without
        // effect.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) PortalNetwork.touch(player, pos);
    }
}
