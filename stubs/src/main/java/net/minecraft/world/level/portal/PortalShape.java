// Stand-in for Minecraft's PortalShape: the obsidian-framed rectangle of a nether portal around a block.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PortalShape {
    private final Direction.Axis axis;
    private final BlockPos bottomLeft;
    private final int width;
    private final int height;
    private final int portalBlocks;

    private PortalShape(Direction.Axis axis, BlockPos bottomLeft, int width, int height, int portalBlocks) {
        this.axis = axis;
        this.bottomLeft = bottomLeft;
        this.width = width;
        this.height = height;
        this.portalBlocks = portalBlocks;
    }

    /** Measures the frame around pos along the axis: interior width and height and how many of its blocks are portal. */
    public static PortalShape findAnyShape(BlockGetter level, BlockPos pos, Direction.Axis axis) {
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos p = pos;
        for (int n = 0; n < 21 && p.getY() > level.getMinY() && empty(level.getBlockState(p.below())); n++) p = p.below();
        for (int n = 0; n < 21 && empty(level.getBlockState(p.relative(right.getOpposite()))); n++) p = p.relative(right.getOpposite());
        if (!empty(level.getBlockState(p)) || !frame(level.getBlockState(p.relative(right.getOpposite()))))
            return new PortalShape(axis, p, 0, 0, 0);
        int width = 0;
        while (width <= 21 && empty(level.getBlockState(p.relative(right, width))) && frame(level.getBlockState(p.relative(right, width).below()))) width++;
        if (!frame(level.getBlockState(p.relative(right, width)))) return new PortalShape(axis, p, 0, 0, 0);
        int height = 0, portal = 0;
        rows:
        for (; height <= 21; height++) {
            BlockPos row = p.above(height);
            if (!frame(level.getBlockState(row.relative(right.getOpposite()))) || !frame(level.getBlockState(row.relative(right, width)))) break;
            int rowPortal = 0;
            for (int i = 0; i < width; i++) {
                BlockState s = level.getBlockState(row.relative(right, i));
                if (!empty(s)) break rows;
                if (s.is(Blocks.NETHER_PORTAL)) rowPortal++;
            }
            portal += rowPortal;
        }
        for (int i = 0; i < width; i++)
            if (!frame(level.getBlockState(p.above(height).relative(right, i)))) return new PortalShape(axis, p, width, 0, 0);
        return new PortalShape(axis, p, width, height, portal);
    }

    /** A complete empty frame around pos (along the axis, else the other one), ready to be lit. */
    public static Optional<PortalShape> findEmptyPortalShape(LevelAccessor level, BlockPos pos, Direction.Axis axis) {
        for (Direction.Axis a : new Direction.Axis[] {axis, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X}) {
            PortalShape shape = findAnyShape(level, pos, a);
            if (shape.isValid() && shape.portalBlocks == 0) return Optional.of(shape);
        }
        return Optional.empty();
    }

    /** Fills the frame's inside with portal blocks along its axis. */
    public void createPortalBlocks(LevelAccessor level) {
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) level.setBlock(bottomLeft.relative(right, i).above(j), portal, 18);
    }

    /**
     * Only plain fire counts as empty here, unlike Minecraft, whose check uses the fire block tag,
     * so soul fire is empty there too.
     */
    private static boolean empty(BlockState s) { return s.isAir() || s.is(Blocks.FIRE) || s.is(Blocks.NETHER_PORTAL); }
    private static boolean frame(BlockState s) { return s.is(Blocks.OBSIDIAN); }

    public boolean isValid() { return width >= 2 && width <= 21 && height >= 3 && height <= 21; }
    public boolean isComplete() { return isValid() && portalBlocks == width * height; }
    public Direction.Axis axis() { return axis; }
    public BlockPos bottomLeft() { return bottomLeft; }
    public int width() { return width; }
    public int height() { return height; }
}
