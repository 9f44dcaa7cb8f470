// Stand-in for Minecraft's Tag: a node of the NBT tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
