// Stand-in for Minecraft's PortalForcer: finds an existing nether portal near a position, or builds a new one.
package net.minecraft.world.level.portal;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.border.WorldBorder;

public class PortalForcer {
    protected final ServerLevel level;

    public PortalForcer(ServerLevel level) { this.level = level; }

    public Optional<BlockPos> findClosestPortalPosition(BlockPos origin, boolean toNether, WorldBorder border) {
        PoiManager poi = level.getPoiManager();
        int radius = toNether ? 16 : 128;
        poi.ensureLoadedAndValid(level, origin, radius);
        return poi.getInSquare(t -> t.is(PoiTypes.NETHER_PORTAL), origin, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(border::isWithinBounds)
                .filter(p -> level.getBlockState(p).hasProperty(BlockStateProperties.HORIZONTAL_AXIS))
                .min(Comparator.comparingDouble((BlockPos p) -> p.distSqr(origin)).thenComparingInt(BlockPos::getY));
    }

    /** Builds a 2x3 portal in an obsidian frame at the nearest open spot within 16 blocks, or on a platform at the origin. */
    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos origin, Direction.Axis axis) {
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        int top = Math.min(level.getMaxY(), level.getMinY() + level.dimensionType().logicalHeight() - 1);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -16; dx <= 16; dx++)
            for (int dz = -16; dz <= 16; dz++) {
                if (!level.hasChunk((origin.getX() + dx) >> 4, (origin.getZ() + dz) >> 4)) continue;
                for (int y = top - 5; y > level.getMinY(); y--) {
                    BlockPos p = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                    double d = p.distSqr(origin);
                    if (d < bestDistance && level.getWorldBorder().isWithinBounds(p) && fits(p, along)) {
                        best = p;
                        bestDistance = d;
                    }
                }
            }
        boolean platform = best == null;
        if (platform) best = new BlockPos(origin.getX(), Mth.clamp(origin.getY(), Math.max(level.getMinY() + 1, 70), top - 10), origin.getZ());
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        Direction across = along.getClockWise();
        for (int i = -1; i <= 2; i++)
            for (int j = -1; j <= 3; j++) {
                BlockPos p = best.relative(along, i).above(j);
                boolean edge = i == -1 || i == 2 || j == -1 || j == 3;
                // Frame and portal blocks both use flags 18 here; Minecraft sets the obsidian
                // frame with flags 3 and only the portal blocks with 18.
                level.setBlock(p, edge ? Blocks.OBSIDIAN.defaultBlockState() : portal, 18);
                if (platform && j == -1) for (int side : new int[] {-1, 1}) level.setBlock(p.relative(across, side), Blocks.OBSIDIAN.defaultBlockState(), 3);
                if (platform && j >= 0) for (int side : new int[] {-1, 1}) level.setBlock(p.relative(across, side), Blocks.AIR.defaultBlockState(), 3);
            }
        return Optional.of(new BlockUtil.FoundRectangle(best, 2, 3));
    }

    /** Room for the frame (4 wide, 5 high) in air, standing on solid blocks. */
    private boolean fits(BlockPos p, Direction along) {
        for (int i = -1; i <= 2; i++) {
            BlockPos column = p.relative(along, i);
            BlockState floor = level.getBlockState(column.below(2));
            if (floor.isAir() || !floor.getFluidState().isEmpty()) return false;
            for (int j = -1; j <= 3; j++) if (!level.getBlockState(column.above(j)).isAir()) return false;
        }
        return true;
    }
}
