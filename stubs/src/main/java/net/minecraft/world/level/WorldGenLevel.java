// Stand-in for Minecraft's WorldGenLevel: what chunk generation writes to, with the world seed.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
