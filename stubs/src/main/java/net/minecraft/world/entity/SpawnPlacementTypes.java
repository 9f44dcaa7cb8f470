// Stand-in for Minecraft's SpawnPlacementTypes: the placement kinds used.
package net.minecraft.world.entity;

/**
 * Needs air; vanilla also allows non-colliding blocks.
 */
public interface SpawnPlacementTypes {
    /** Free space for the body above a block a mob may stand on. */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type)
            && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
}
