// Stand-in for Minecraft's AttachFace: the face a grindstone or button is attached to.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
