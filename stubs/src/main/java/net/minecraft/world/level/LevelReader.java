// Stand-in for Minecraft's LevelReader: read access to a level's chunks, heights and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends CollisionGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    boolean hasChunk(int x, int z);
    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);
    boolean isClientSide();
    DimensionType dimensionType();
    RegistryAccess registryAccess();

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    /**
     * The biome is read straight from the quart cell that holds pos. Vanilla goes through
     * BiomeManager, which picks among neighbouring cells with a seeded offset, so the two can
     * differ near biome borders.
     */
    default Holder<Biome> getBiome(BlockPos pos) { return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    default int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1; }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    @Override default int getMinY() { return dimensionType().minY(); }
    @Override default int getHeight() { return dimensionType().height(); }
}
