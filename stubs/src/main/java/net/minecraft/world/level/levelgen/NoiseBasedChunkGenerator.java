// Stand-in for Minecraft's NoiseBasedChunkGenerator: the host's plain, deterministic Overworld (stone with caves under grass) and Nether (netherrack with open caverns and lava).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public enum Kind { OVERWORLD, NETHER }

    private final Kind kind;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Kind kind) {
        super(biomeSource);
        this.kind = kind;
    }

    /**
     * The codec yields this same instance and encodes no fields, unlike Minecraft's, which encodes
     * the biome source and settings.
     */
    @Override protected MapCodec<? extends ChunkGenerator> codec() { return MapCodec.unit(() -> this); }

    /**
     * Ignores the blender, structures and biome source: terrain comes only from the seed and the
     * kind, through the value noise below, not Minecraft's noise settings.
     */
    @Override public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        long seed = random.seed();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minY = chunk.getMinY();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                if (kind == Kind.OVERWORLD) {
                    int surface = 64 + (int) Math.round(12 * noise(seed, x / 96.0, 0, z / 96.0) - 6 + 4 * noise(seed + 1, x / 24.0, 0, z / 24.0) - 2);
                    for (int y = minY; y < surface; y++) {
                        BlockState s;
                        if (y == minY) s = Blocks.BEDROCK.defaultBlockState();
                        else if (y > minY + 4 && y < surface - 6 && noise(seed + 2, x / 28.0, y / 14.0, z / 28.0) > 0.66) continue;
                        else if (y < 0) s = Blocks.DEEPSLATE.defaultBlockState();
                        else if (y < surface - 4) s = Blocks.STONE.defaultBlockState();
                        else if (y < surface - 1) s = Blocks.DIRT.defaultBlockState();
                        else s = Blocks.GRASS_BLOCK.defaultBlockState();
                        chunk.setBlockState(p.set(x, y, z), s, 0);
                    }
                } else {
                    for (int y = minY; y <= minY + 127; y++) {
                        BlockState s;
                        if (y == minY || y == minY + 127) s = Blocks.BEDROCK.defaultBlockState();
                        else if (y > minY + 4 && y < minY + 120
                                && noise(seed + 3, x / 40.0, y / 20.0, z / 40.0) - Math.abs(y - minY - 64) / 100.0 > 0.42)
                            s = y < minY + 32 ? Blocks.LAVA.defaultBlockState() : null;
                        else s = Blocks.NETHERRACK.defaultBlockState();
                        if (s != null) chunk.setBlockState(p.set(x, y, z), s, 0);
                    }
                }
            }
        return CompletableFuture.completedFuture(chunk);
    }

    /** Smooth value noise in [0, 1) on a unit lattice. */
    static double noise(long seed, double x, double y, double z) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = smooth(x - ix), fy = smooth(y - iy), fz = smooth(z - iz);
        double v = 0;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2 & 1;
            v += lattice(seed, ix + dx, iy + dy, iz + dz) * (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
        }
        return v;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private static double lattice(long seed, int x, int y, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return ((h ^ h >>> 33) >>> 11) * 0x1.0p-53;
    }
}
