// Stand-in for Minecraft's ShortTag: an NBT short.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public ShortTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
