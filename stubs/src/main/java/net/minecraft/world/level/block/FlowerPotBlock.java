// Stand-in for Minecraft's FlowerPotBlock: a small pot, empty or planted.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FlowerPotBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 6, 11);

    /**
     * Minecraft's constructor also takes the potted block; this stub keeps no contents.
     */
    public FlowerPotBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
}
