// Stand-in for Minecraft's NetherPortalBlock: the portal interior and the vanilla Overworld/Nether routing of its travellers.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    private static final VoxelShape X_AXIS = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_AXIS = Block.box(6, 0, 0, 10, 16, 16);

    public NetherPortalBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.Z ? Z_AXIS : X_AXIS;
    }

    /** Where an entity in the portal at pos goes: the Nether from the Overworld and back, at the scaled position. */
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ResourceKey<Level> key = level.dimension().equals(Level.NETHER) ? Level.OVERWORLD : Level.NETHER;
        ServerLevel target = level.getServer().getLevel(key);
        if (target == null) return null;
        boolean toNether = target.dimension().equals(Level.NETHER);
        WorldBorder border = target.getWorldBorder();
        double scale = DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
        BlockPos exit = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        return getExitPortal(target, entity, pos, exit, toNether, border);
    }

    private TeleportTransition getExitPortal(ServerLevel target, Entity entity, BlockPos pos, BlockPos exit, boolean toNether, WorldBorder border) {
        Optional<BlockPos> found = target.getPortalForcer().findClosestPortalPosition(exit, toNether, border);
        BlockUtil.FoundRectangle rectangle;
        TeleportTransition.PostTeleportTransition post;
        if (found.isPresent()) {
            BlockPos p = found.get();
            BlockState state = target.getBlockState(p);
            rectangle = BlockUtil.getLargestRectangleAround(p, state.getValue(AXIS), 21, Direction.Axis.Y, 21,
                    q -> target.getBlockState(q) == state);
            post = TeleportTransition.PLAY_PORTAL_SOUND.then(e -> e.placePortalTicket(p));
        } else {
            BlockState source = entity.level().getBlockState(pos);
            Direction.Axis axis = source.hasProperty(AXIS) ? source.getValue(AXIS) : Direction.Axis.X;
            Optional<BlockUtil.FoundRectangle> created = target.getPortalForcer().createPortal(exit, axis);
            // Minecraft logs an error before returning null here; this stub returns null silently.
            if (created.isEmpty()) return null;
            rectangle = created.get();
            post = TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET);
        }
        return getDimensionTransitionFromExit(entity, pos, rectangle, target, post);
    }

    /** Arrival at the middle of the exit portal's bottom row, turned by a quarter when the two portals lie on different axes. */
    private static TeleportTransition getDimensionTransitionFromExit(Entity entity, BlockPos pos, BlockUtil.FoundRectangle rectangle,
                                                                     ServerLevel level, TeleportTransition.PostTeleportTransition post) {
        BlockState source = entity.level().getBlockState(pos);
        Direction.Axis from = source.hasProperty(AXIS) ? source.getValue(AXIS) : Direction.Axis.X;
        BlockPos corner = rectangle.minCorner;
        BlockState exit = level.getBlockState(corner);
        Direction.Axis to = exit.hasProperty(AXIS) ? exit.getValue(AXIS) : Direction.Axis.X;
        // Minecraft keeps the traveller's relative place in the source portal and allows for its
        // size, then looks for a collision-free spot; this stub always lands it at the middle of
        // the bottom row, half a block into the exit's thin side, with no collision check.
        double along = rectangle.axis1Size / 2.0;
        Vec3 arrival = new Vec3(corner.getX() + (to == Direction.Axis.X ? along : 0.5), corner.getY(),
                corner.getZ() + (to == Direction.Axis.Z ? along : 0.5));
        return new TeleportTransition(level, arrival, Vec3.ZERO, entity.getYRot() + (from == to ? 0.0F : 90.0F), entity.getXRot(), post);
    }
}
