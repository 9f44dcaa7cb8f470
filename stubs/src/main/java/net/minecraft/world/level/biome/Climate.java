// Stand-in for Minecraft's Climate: the climate sampler handed to biome sources.
package net.minecraft.world.level.biome;

public final class Climate {
    public record Sampler(long seed) {}

    private Climate() {}
}
