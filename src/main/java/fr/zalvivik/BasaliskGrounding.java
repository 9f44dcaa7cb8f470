/*
 * Finds the surface a body point can rest on by scanning one block column downward from a given
 * height and returning the highest collision-box top under the point, or NaN when none is found or
 * a needed chunk is not loaded.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

final class BasaliskGrounding {
    /** Top face of the highest walkable column directly below the body point. */
    static double support(LevelReader level, double x, double z, double top, int depth) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int start = (int) Math.floor(top);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double localX = x - bx, localZ = z - bz;
        // Checks at most depth+1 blocks and never goes below the world's minimum Y; with top 202.5
        // and depth 18 it checks y from 202 down to 184.
        for (int y = start; y >= Math.max(level.getMinY(), start - depth); y--) {
            pos.set(bx, y, bz);
            if (!level.hasChunkAt(pos)) return Double.NaN;
            double highest = Double.NEGATIVE_INFINITY;
            for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                // Box edges count as inside, and the 0.001 margin keeps a surface lying exactly at
                // top while rejecting any surface above the query height.
                if (localX >= box.minX && localX <= box.maxX &&
                    localZ >= box.minZ && localZ <= box.maxZ && y + box.maxY <= top + 0.001)
                    highest = Math.max(highest, y + box.maxY);
            }
            if (Double.isFinite(highest)) return highest;
        }
        return Double.NaN;
    }

    private BasaliskGrounding() {}
}
