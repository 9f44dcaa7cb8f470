// Stand-in for Minecraft's BlockUtil: finds the rectangle of matching blocks around a position (portal frames).
package net.minecraft.util;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class BlockUtil {
    /** Extent of the matching blocks through center along each axis, capped at the given sizes. */
    public static FoundRectangle getLargestRectangleAround(BlockPos center, Direction.Axis axis1, int max1,
                                                           Direction.Axis axis2, int max2, Predicate<BlockPos> test) {
        // Measures only the two lines through center, while Minecraft checks each column and picks
        // the largest fully matching rectangle, so here an irregular area can yield non-matching
        // blocks.
        int low1 = extent(center, axis1, -1, max1, test), high1 = extent(center, axis1, 1, max1, test);
        int low2 = extent(center, axis2, -1, max2, test), high2 = extent(center, axis2, 1, max2, test);
        BlockPos corner = step(step(center, axis1, -low1), axis2, -low2);
        return new FoundRectangle(corner, Math.min(max1, low1 + high1 + 1), Math.min(max2, low2 + high2 + 1));
    }

    private static int extent(BlockPos center, Direction.Axis axis, int sign, int max, Predicate<BlockPos> test) {
        int n = 0;
        while (n < max - 1 && test.test(step(center, axis, sign * (n + 1)))) n++;
        return n;
    }

    private static BlockPos step(BlockPos p, Direction.Axis axis, int n) {
        return p.offset(axis.choose(n, 0, 0), axis.choose(0, n, 0), axis.choose(0, 0, n));
    }

    public static class FoundRectangle {
        public final BlockPos minCorner;
        public final int axis1Size;
        public final int axis2Size;

        public FoundRectangle(BlockPos minCorner, int axis1Size, int axis2Size) {
            this.minCorner = minCorner;
            this.axis1Size = axis1Size;
            this.axis2Size = axis2Size;
        }
    }
}
