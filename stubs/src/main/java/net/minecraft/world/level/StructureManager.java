// Stand-in for Minecraft's StructureManager: structure lookups during generation (the stand-in has no vanilla structures).
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    public LevelAccessor level() { return level; }
}
