// Stand-in for Minecraft's LongTag: an NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public LongTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
