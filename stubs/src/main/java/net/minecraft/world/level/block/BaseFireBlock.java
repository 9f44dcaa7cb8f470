// Stand-in for Minecraft's BaseFireBlock: fire, which lights a Nether portal when placed inside an empty frame.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * This always gives plain fire; vanilla gives soul fire on soul-fire bases.
     */
    public static BlockState getState(BlockGetter level, BlockPos pos) { return Blocks.FIRE.defaultBlockState(); }

    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) { return level.getBlockState(pos).isAir(); }

    private static boolean inPortalDimension(Level level) {
        return level.dimension().equals(Level.OVERWORLD) || level.dimension().equals(Level.NETHER);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Vanilla then removes fire that cannot survive; this stub never does.
        if (oldState.is(state.getBlock()) || !inPortalDimension(level)) return;
        Optional<PortalShape> shape = PortalShape.findEmptyPortalShape(level, pos, Direction.Axis.X);
        shape.ifPresent(s -> s.createPortalBlocks(level));
    }
}
