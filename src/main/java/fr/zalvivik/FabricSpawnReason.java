package fr.zalvivik;

import net.minecraft.class_3730;

/**
 * The reason a mob was spawned, recorded by a mixin on
 * {@code finalizeSpawn} and kept in the mob's save data.
 */
public interface FabricSpawnReason {
    /**
     * Null when no reason was recorded or the saved name no longer matches a constant.
     */
    class_3730 moria$spawnReason();
}
