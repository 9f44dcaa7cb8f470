// Stand-in for Minecraft's NumericTag: an NBT number of any width, readable as any other.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
