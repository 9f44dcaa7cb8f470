// Stand-in for Minecraft's ChunkStatus: the ordered stages of chunk generation.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    private static int count;
    /**
     * Minecraft also has structure_references, initialize_light and light, so indexes differ: FULL
     * is 8 here, 11 there.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = count++;
    }

    public int getIndex() { return index; }
    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    @Override public String toString() { return "minecraft:" + name; }
}
