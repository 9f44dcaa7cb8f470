/*
 * Supplies the depths' biomes. bind looks up the eight moria biomes in the registry for a world
 * seed, and getNoiseBiome picks one per position through BiomeRegions for that seed. The answers
 * depend on bind having run first; the generator calls it at the start of each buildSurface.
 */
package fr.zalvivik;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** The biomes of the depths: {@code moria:<id>} from {@link BiomeRegions}, for the world seed the generator binds. */
public final class MoriaBiomeSource extends BiomeSource {
    public static final MapCodec<MoriaBiomeSource> CODEC = MapCodec.unit(MoriaBiomeSource::new);
    static final List<String> BIOMES = List.of("deep_halls", "underground_lake", "sunken_forges", "petrified_forest",
            "forgotten_gardens", "titans_graveyard", "royal_geodes", "silent_depths");

    /**
     * Written only by bind and read by the lookups on world-generation threads, hence volatile.
     */
    private volatile long seed;
    private volatile Map<String, Holder<Biome>> holders = Map.of();

    /** Called by the generator with the world seed and the biome registry before it fills a chunk. */
    void bind(long seed, HolderGetter<Biome> registry) {
        // The same seed with a filled map needs no new lookup; a different seed rebuilds the map.
        if (this.seed == seed && !holders.isEmpty()) return;
        Map<String, Holder<Biome>> found = new LinkedHashMap<>();
        // getOrThrow fails if any listed biome is not registered. The LinkedHashMap keeps the
        // BIOMES order for collectPossibleBiomes.
        for (String id : BIOMES) found.put(id, registry.getOrThrow(ResourceKey.create(Registries.BIOME, Moria.id(id))));
        this.seed = seed;
        // The map is fully built before it is published in one write.
        holders = found;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return holders.values().stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // x and z come in quart units of four blocks, so shifting by 2 gives block coordinates;
        // for example, quart 3 is block 12. y is ignored, so a column has a single biome from top
        // to bottom.
        return holders.get(BiomeRegions.biome(seed, x << 2, z << 2));
    }
}
