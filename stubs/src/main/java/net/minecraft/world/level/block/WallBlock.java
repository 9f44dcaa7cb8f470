// Stand-in for Minecraft's WallBlock: a wall post with a low, tall or no wall toward each side.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    public WallBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the four sides are added; Minecraft's WallBlock also has UP and WATERLOGGED
        // properties.
        builder.add(BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL, BlockStateProperties.SOUTH_WALL,
                BlockStateProperties.WEST_WALL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Here the post is always present, and LOW and TALL sides both rise to 14; Minecraft's
        // wall adds the post only when UP is true and gives TALL sides the full 16.
        VoxelShape shape = Block.box(4, 0, 4, 12, 16, 12);
        if (state.getValue(BlockStateProperties.NORTH_WALL) != WallSide.NONE) shape = Shapes.or(shape, Block.box(5, 0, 0, 11, 14, 4));
        if (state.getValue(BlockStateProperties.SOUTH_WALL) != WallSide.NONE) shape = Shapes.or(shape, Block.box(5, 0, 12, 11, 14, 16));
        if (state.getValue(BlockStateProperties.WEST_WALL) != WallSide.NONE) shape = Shapes.or(shape, Block.box(0, 0, 5, 4, 14, 11));
        if (state.getValue(BlockStateProperties.EAST_WALL) != WallSide.NONE) shape = Shapes.or(shape, Block.box(12, 0, 5, 16, 14, 11));
        return shape;
    }
}
