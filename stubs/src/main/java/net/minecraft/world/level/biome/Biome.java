// Stand-in for Minecraft's Biome: a biome value; its id is the key of its holder in the biome registry.
package net.minecraft.world.level.biome;

public class Biome {
}
