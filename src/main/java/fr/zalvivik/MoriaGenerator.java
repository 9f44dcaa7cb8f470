/*
 * Generates the depths. fillFromNoise leaves chunks untouched; buildSurface writes every block of
 * each column from the Terrain for the seed; applyBiomeDecoration builds the structures at the
 * chunk's centre; spawnOriginalMobs places the village residents. All three phases share one
 * Terrain through terrain(seed), which is rebuilt only when the seed or the cavern scale changes.
 * buildSurface also binds the biome source to the seed.
 */
package fr.zalvivik;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Generates the depths: each chunk is filled from the {@link Terrain} planned for the world seed, then its ruins are built. */
public final class MoriaGenerator extends ChunkGenerator {
    /**
     * Only the biome source is stored in the codec; the terrain is always rebuilt from the world
     * seed.
     */
    public static final MapCodec<MoriaGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            MoriaBiomeSource.CODEC.codec().fieldOf("biome_source").forGetter(generator -> generator.biomes))
            .apply(instance, MoriaGenerator::new));
    /**
     * Indexed by the ore kind codes from outcrops, lodes and scatteredOre, so the order of this
     * array fixes which ore each code places.
     */
    private static final Block[] ORES = {Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.DEEPSLATE_COAL_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_DIAMOND_ORE};
    /**
     * Indexed by the landscape paint codes; index 0 is air, and block() also sends negative codes
     * there.
     */
    private static final Block[] LANDSCAPE = {Blocks.AIR, Blocks.SMOOTH_BASALT, Blocks.BLACKSTONE, Blocks.CALCITE,
            Blocks.MOSS_BLOCK, Blocks.DARK_OAK_LOG, Blocks.AZALEA_LEAVES, Blocks.BONE_BLOCK, Blocks.AMETHYST_BLOCK,
            Blocks.SOUL_SOIL, Blocks.TUFF, Blocks.LAVA, Blocks.WATER, Blocks.SEA_LANTERN, Blocks.SHROOMLIGHT,
            Blocks.OBSIDIAN, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.IRON_CHAIN, Blocks.RAW_IRON_BLOCK, Blocks.ANVIL};

    private final MoriaBiomeSource biomes;
    /**
     * volatile so that a Terrain built on one world-generation thread is seen by the others.
     */
    private volatile Terrain terrain;

    public MoriaGenerator(MoriaBiomeSource biomes) {
        super(biomes);
        this.biomes = biomes;
    }

    /** The terrain of this world seed and the configured cavern scale, planned once and kept. */
    public Terrain terrain(long seed) {
        Terrain current = terrain;
        // A changed seed, or a cavern_scale changed by a later MoriaConfig.load, plans a new
        // Terrain.
        if (current == null || !current.matches(seed, MoriaConfig.cavernScale)) {
            current = new Terrain(seed, MoriaConfig.cavernScale);
            terrain = current;
        }
        return current;
    }

    /** The masonry of the avenues, by the codes of {@link Terrain#ruinBlock}; -1 is carved air. */
    public static BlockState masonry(int material) {
        // Code 0 never reaches this method from buildSurface, which treats 0 as no masonry. Code 1
        // and any other unlisted code give deepslate bricks.
        return (switch (material) {
            case -1 -> Blocks.AIR;
            case 2 -> Blocks.CRACKED_DEEPSLATE_BRICKS;
            case 3 -> Blocks.SHROOMLIGHT;
            case 4 -> Blocks.POLISHED_DEEPSLATE;
            case 5 -> Blocks.CHISELED_DEEPSLATE;
            default -> Blocks.DEEPSLATE_BRICKS;
        }).defaultBlockState();
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
                                                        ChunkAccess chunk) {
        // Nothing is done here; every block is placed in buildSurface.
        return CompletableFuture.completedFuture(chunk);
    }

    /** Fills the chunk's columns: rock, caverns, fluids, caves, landmarks, ores and avenues, over bedrock. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
        long seed = region.getSeed();
        // Bound before any block is placed, so the biome source holds its biomes for this seed.
        biomes.bind(seed, region.registryAccess().lookupOrThrow(Registries.BIOME));
        Terrain t = terrain(seed);
        int chunkX = chunk.getPos().x(), chunkZ = chunk.getPos().z();
        // The lodes are computed once for the whole chunk and shared by its 256 columns.
        List<Terrain.Lode> lodes = t.lodes(chunkX, chunkZ, MoriaConfig.lodeFrequency);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16; x++)
            for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16; z++) {
                Terrain.Column c = t.column(x, z);
                BuriedCaves.Slice caves = t.buriedCaves().column(x, z, c);
                BiomeLandscapes.Paint paint = t.landscape(x, z, c);
                WorldLayout.Lake lake = WorldLayout.lakeAt(seed, x, z);
                // With water true, liquid in open space becomes water instead of lava, and the
                // outcrop is told whether the floor lies below the lake level.
                boolean water = lake != null && lake.radius(x, z) < 1;
                int liquid = t.liquidLevel(x, z, c);
                Terrain.Outcrop outcrop = t.outcrop(lodes, c, water && c.floor() < lake.level(), x, z);
                Terrain.Ruin ruin = t.ruin(x, z);
                // The hall slice is computed only for columns that hold a ruin.
                Terrain.HallSlice hall = ruin == null ? null : t.hallSlice(ruin, x, z);
                // From MIN_Y up to, but not including, MAX_Y.
                for (int y = Terrain.MIN_Y; y < Terrain.MAX_Y; y++) {
                    BlockState state = block(t, c, caves, paint, lodes, outcrop, water, liquid, x, y, z);
                    if (ruin != null) {
                        int material = t.ruinBlock(ruin, hall, x, y, z);
                        // A nonzero ruin code replaces the natural block; -1 carves out air.
                        if (material != 0) state = masonry(material);
                    }
                    // Air is skipped because a new chunk already holds air. The 0 flags ask for no
                    // further updates.
                    if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, 0);
                }
            }
    }

    private static BlockState block(Terrain t, Terrain.Column c, BuriedCaves.Slice caves, BiomeLandscapes.Paint paint,
                                    List<Terrain.Lode> lodes, Terrain.Outcrop outcrop, boolean water, int liquid,
                                    int x, int y, int z) {
        // Checked in priority order: bedrock on the lowest layer, then outcrop ore, painted
        // landscape, open space or cave, floor skin, lodes, chasm diamonds, scattered ore and
        // finally deepslate.
        if (y == Terrain.MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (outcrop != null && y >= outcrop.bottom() && y <= outcrop.top()) return ORES[outcrop.kind()].defaultBlockState();
        int painted = paint.at(y);
        // A negative paint code is clamped to index 0 and so gives air; for example, -3 becomes
        // air.
        if (painted != 0) return LANDSCAPE[Math.max(0, painted)].defaultBlockState();
        if (!t.solid(c, y) || caves.contains(y)) {
            // Open space above the liquid level is air; at or below it, the space fills with water
            // in a lake column and with lava elsewhere.
            if (y > liquid) return Blocks.AIR.defaultBlockState();
            return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
        }
        if (y == c.floor() && paint.skin() > 0) return LANDSCAPE[paint.skin()].defaultBlockState();
        // The first lode in the list that contains the block decides the ore.
        for (Terrain.Lode lode : lodes) if (lode.contains(x, y, z)) return ORES[lode.kind()].defaultBlockState();
        if (t.chasmDiamond(c, x, y, z)) return Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState();
        int ore = t.scatteredOre(x, y, z);
        // A negative code from scatteredOre means no ore, so the block is plain deepslate.
        return ore >= 0 ? ORES[ore].defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
    }

    /** Builds the sites, villages, small remains and the throne's king that reach into this chunk. */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        Terrain t = terrain(level.getSeed());
        // Each lookup uses the chunk's centre block, offset 8 from its corner.
        int x = chunk.getPos().getMinBlockX() + 8, z = chunk.getPos().getMinBlockZ() + 8;
        WorldLayout.Site site = WorldLayout.siteAt(level.getSeed(), x, z, t);
        if (site != null) {
            AncientSites.generate(chunk, site, t);
            // The king is placed along with his site by the same call chain.
            FallenKing.generate(chunk, site, level.getLevel());
        }
        WorldLayout.Site watch = t.watches().at(x, z);
        if (watch != null) AncientSites.generate(chunk, watch, t);
        WorldLayout.Site village = t.villages().at(x, z);
        if (village != null) MoriaVillages.generate(chunk, village, t);
        // Small remains are tried in every chunk, whether or not it holds a site.
        SmallRemains.generate(chunk, t);
    }

    /** Places the village residents that belong to the chunk being populated. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        // The centre chunk of the region is the one being populated.
        ChunkAccess chunk = region.getChunk(region.getCenter().x(), region.getCenter().z());
        WorldLayout.Site village = terrain(region.getSeed()).villages()
                .at(chunk.getPos().getMinBlockX() + 8, chunk.getPos().getMinBlockZ() + 8);
        if (village != null) MoriaVillages.populate(chunk, village, region);
    }
}
