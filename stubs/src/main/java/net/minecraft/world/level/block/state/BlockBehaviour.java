// Stand-in for Minecraft's BlockBehaviour: a block's settings and the overridable hooks the host calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private static final List<List<? extends Property<?>>> SIDES = List.of(
            List.of(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST),
            List.of(BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL, BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL));

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** Turns directions, axes, rail shapes and the four side properties by the rotation. */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's default rotate returns the state unchanged and leaves turning to each
        // block's override; this stub turns the properties of any block itself: every Direction
        // value, X and Z axes swapped on quarter turns, rail shapes, and the four side properties.
        if (rotation == Rotation.NONE) return state;
        BlockState turned = state;
        for (Property<?> p : state.getProperties()) turned = turn(turned, p, rotation);
        for (List<? extends Property<?>> sides : SIDES) {
            if (!state.hasProperty(sides.get(0))) continue;
            for (int i = 0; i < 4; i++) turned = copy(turned, state, sides.get(i), sides.get((i + rotation.ordinal()) % 4));
        }
        return turned;
    }

    private static <T extends Comparable<T>> BlockState turn(BlockState state, Property<T> property, Rotation rotation) {
        Object v = state.getValue(property);
        if (v instanceof Direction d) v = rotation.rotate(d);
        else if (v instanceof Direction.Axis a && rotation.ordinal() % 2 == 1 && a != Direction.Axis.Y)
            v = a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        else if (v instanceof RailShape r) v = r.rotate(rotation);
        return state.setValue(property, property.getValueClass().cast(v));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState copy(BlockState to, BlockState from, Property<?> source, Property<T> target) {
        return to.setValue(target, (T) from.getValue(source));
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean requiresTool;
        boolean noLootTable;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, level, pos, type) -> s.isFaceSturdy(level, pos, Direction.UP)
                && s.getLightEmission() < 14;
        ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }
        public Properties setId(ResourceKey<Block> key) { id = key; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { isValidSpawn = predicate; return this; }
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A value);
    }
}
