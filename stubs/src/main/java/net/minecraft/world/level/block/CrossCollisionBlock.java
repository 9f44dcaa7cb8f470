// Stand-in for Minecraft's CrossCollisionBlock: a post joined to any of its four neighbours (fences, bars).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    private final double post, arm, height;

    protected CrossCollisionBlock(double post, double arm, double height, BlockBehaviour.Properties properties) {
        super(properties);
        this.post = post;
        this.arm = arm;
        this.height = height;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(NORTH, EAST, SOUTH, WEST); }

    /**
     * Minecraft's version also keeps a separate collision shape and a WATERLOGGED property.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        double p0 = 8 - post / 2, p1 = 8 + post / 2, a0 = 8 - arm / 2, a1 = 8 + arm / 2;
        VoxelShape shape = Block.box(p0, 0, p0, p1, height, p1);
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Block.box(a0, 0, 0, a1, height, p0));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Block.box(a0, 0, p1, a1, height, 16));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Block.box(0, 0, a0, p0, height, a1));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Block.box(p1, 0, a0, 16, height, a1));
        return shape;
    }
}
