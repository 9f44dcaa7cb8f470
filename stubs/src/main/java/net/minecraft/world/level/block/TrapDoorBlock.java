// Stand-in for Minecraft's TrapDoorBlock: a facing trapdoor, in the lower or upper half, open or shut.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, OPEN, HALF); }

    /** Shut: a 3/16 plate at the bottom or top; open: a plate against the side opposite FACING. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(OPEN)) return panel(Rotation.CLOCKWISE_180.rotate(state.getValue(FACING)), 0, 16);
        return state.getValue(HALF) == Half.TOP ? Block.box(0, 13, 0, 16, 16, 16) : Block.box(0, 0, 0, 16, 3, 16);
    }

    /** A vertical 3/16 panel against one horizontal side of the cell. */
    static VoxelShape panel(Direction side, double y0, double y1) {
        return switch (side) {
            case NORTH -> Block.box(0, y0, 0, 16, y1, 3);
            case SOUTH -> Block.box(0, y0, 13, 16, y1, 16);
            case WEST -> Block.box(0, y0, 0, 3, y1, 16);
            default -> Block.box(13, y0, 0, 16, y1, 16);
        };
    }
}
