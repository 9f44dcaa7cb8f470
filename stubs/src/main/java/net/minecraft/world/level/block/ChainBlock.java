// Stand-in for Minecraft's ChainBlock: a thin chain along an axis.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * No WATERLOGGED here, unlike Minecraft's chain.
 */
public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(AXIS)) {
            case X -> Block.box(0, 6.5, 6.5, 16, 9.5, 9.5);
            case Y -> Block.box(6.5, 0, 6.5, 9.5, 16, 9.5);
            case Z -> Block.box(6.5, 6.5, 0, 9.5, 9.5, 16);
        };
    }
}
