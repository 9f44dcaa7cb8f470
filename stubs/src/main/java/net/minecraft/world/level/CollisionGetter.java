// Stand-in for Minecraft's CollisionGetter: whether a box is free of block collision shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    /**
     * Only block shapes count; Minecraft's version also rejects the world border and
     * hard-collision entities like boats.
     */
    default boolean noCollision(AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    p.set(x, y, z);
                    for (AABB part : getBlockState(p).getCollisionShape(this, p).toAabbs())
                        if (part.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    default boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
}
