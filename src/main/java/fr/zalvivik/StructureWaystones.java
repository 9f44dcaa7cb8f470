/*
 * Resolves a waystone block state from the optional waystones namespace and builds two settings
 * for it: a village plaza and an alcove along a sloping floor. state tries candidate blocks in
 * order and returns the first whose state has lower and upper halves, a horizontal facing and the
 * requested origin value, or null if none does. plaza falls back to a bell and throne to nothing
 * when no state is found, and place writes both halves.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/** Optional waystones from the Waystones mod, placed only when the mod provides them. */
final class StructureWaystones {
    static BlockState state() {
        return state("village");
    }

    static BlockState state(String origin) {
        for (String id : new String[]{"deepslate_waystone", "blackstone_waystone", "waystone"}) {
            Block b = BuiltInRegistries.BLOCK.getOptional(
                    Identifier.fromNamespaceAndPath("waystones", id)).orElse(null);
            // An absent id gives null, which fails the instanceof test and moves on to the next
            // candidate.
            if (!(b instanceof net.minecraft.world.level.block.EntityBlock)) continue;
            BlockState s = b.defaultBlockState();
            Property<? extends Comparable<?>> origins = b.getStateDefinition().getProperty("origin");
            if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && s.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && origins != null) {
                BlockState configured = withOrigin(s, origins, origin);
                if (configured != null) return configured;
            }
        }
        return null;
    }

    private static <T extends Comparable<T>> BlockState withOrigin(
            BlockState state, Property<T> property, String value) {
        // Parses the origin name with the property's own values; a name it lacks gives null, so
        // state tries the next block.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }

    static boolean available() { return state() != null; }

    static void plaza(AncientSites.Builder b) {
        BlockState s = state();
        if (s == null) { b.set(0, 1, 0, Blocks.BELL); return; }
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
            // Drops the corners where |x|+|z| exceeds 8, such as (5, 4), leaving an octagonal
            // floor whose rim at |x| or |z| 5 is chiseled.
            if (Math.abs(x) + Math.abs(z) > 8) continue;
            b.set(x, 0, z, Math.abs(x) == 5 || Math.abs(z) == 5
                    ? Blocks.CHISELED_DEEPSLATE : Blocks.POLISHED_DEEPSLATE);
            b.set(x, 1, z, Blocks.AIR);
        }
        b.box(-1, 0, -1, 1, 0, 1, Blocks.CHISELED_DEEPSLATE);
        for (int x : new int[]{-4, 4}) for (int z : new int[]{-4, 4}) {
            b.set(x, 0, z, Blocks.POLISHED_BLACKSTONE);
            b.box(x, 1, z, x, 2, z, Blocks.DEEPSLATE_BRICKS);
            b.set(x, 3, z, Blocks.CHISELED_DEEPSLATE);
            b.set(x, 4, z, Blocks.LANTERN);
        }
        b.set(0, 1, -6, Blocks.BELL);
        place(b, 0, 1, 0, s, new Direction[]{Direction.WEST, Direction.NORTH,
                Direction.EAST, Direction.SOUTH}[b.s.rotation()]);
    }

    static BlockPos thronePosition(WorldLayout.Site s) {
        // The same spot where throne places the waystone's lower half, one block above the floor
        // at x = -64.
        return MoriaVillages.position(s, -64, floor(s, -64) + 1, 3);
    }

    private static int floor(WorldLayout.Site s, int x) {
        // Linear slope equal to endY at x = endA and 0 at x = -52, with integer division
        // truncating toward zero; endY -20 and endA -76 give (-20)*12/24 = -10 at x = -64.
        return s.entrance().endY() * (-52 - x) / (-52 - s.entrance().endA());
    }

    static void throne(AncientSites.Builder b) {
        BlockState s = state("dungeon");
        if (s == null) return;
        // Each slice of the seven-wide alcove takes its own floor height, so the paving and the
        // five-high clearance follow the slope.
        for (int x = -67; x <= -61; x++) {
            int f = floor(b.s, x);
            b.box(x, f, 2, x, f, 4, Blocks.POLISHED_DEEPSLATE);
            b.box(x, f + 1, 2, x, f + 5, 4, Blocks.AIR);
        }
        for (int x : new int[]{-67, -61}) {
            int f = floor(b.s, x);
            b.box(x, f + 1, 4, x, f + 3, 4, Blocks.CHISELED_DEEPSLATE);
            b.set(x, f + 4, 4, Blocks.LANTERN);
        }
        int f = floor(b.s, -64);
        b.set(-64, f, 3, Blocks.CHISELED_DEEPSLATE);
        place(b, -64, f + 1, 3, s, new Direction[]{Direction.NORTH, Direction.EAST,
                Direction.SOUTH, Direction.WEST}[b.s.rotation()]);
    }

    private static void place(AncientSites.Builder b, int x, int y, int z,
                              BlockState s, Direction facing) {
        // Both halves share the facing, and the upper half goes one block above the lower.
        s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        b.set(x, y, z, s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
        b.set(x, y + 1, z, s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
    }
}
