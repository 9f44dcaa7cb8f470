// Stand-in for Minecraft's SpawnPlacements: the form of an entity type's natural spawn rule (the host keeps the rules given through SpawnPlacementRegisterEvent).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    private SpawnPlacements() {}
}
