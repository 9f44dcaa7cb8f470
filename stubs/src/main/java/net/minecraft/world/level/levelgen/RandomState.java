// Stand-in for Minecraft's RandomState: the seeded noise state of a level's generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    private RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public static RandomState create(long seed) { return new RandomState(seed); }

    public long seed() { return seed; }
    public Climate.Sampler sampler() { return sampler; }
}
