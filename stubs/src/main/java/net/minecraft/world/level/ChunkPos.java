// Stand-in for Minecraft's ChunkPos: the column coordinates of a 16x16 chunk.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public static ChunkPos containing(BlockPos p) { return new ChunkPos(p.getX() >> 4, p.getZ() >> 4); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }

    public long pack() { return pack(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
