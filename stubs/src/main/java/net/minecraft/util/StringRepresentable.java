// Stand-in for Minecraft's StringRepresentable: a value with a serialized lowercase name (directions, property values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
