// Stand-in for Minecraft's SlabType: a slab's half or double.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
