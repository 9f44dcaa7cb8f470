// Stand-in for Minecraft's Blender: blending with old-world chunks (never needed here).
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }

    private Blender() {}
}
