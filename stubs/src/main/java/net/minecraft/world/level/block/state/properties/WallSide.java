// Stand-in for Minecraft's WallSide: the height of a wall's side.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL
}
