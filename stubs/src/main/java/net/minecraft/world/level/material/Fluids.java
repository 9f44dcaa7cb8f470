// Stand-in for Minecraft's Fluids: the fluid kinds.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty", true);
    public static final Fluid WATER = new Fluid("minecraft:water", false);
    public static final Fluid LAVA = new Fluid("minecraft:lava", false);

    private Fluids() {}
}
