// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; blocks, biomes and time come from the in-process server level, entities are its own.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.registryAccess(), true, source.getRandom().nextLong());
        this.source = source;
    }

    @Override public ChunkSource getChunkSource() { return source.getChunkSource(); }

    @Override public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) { return source.getUncachedNoiseBiome(quartX, quartY, quartZ); }

    @Override public long getGameTime() { return source.getGameTime(); }

    @Override public void tickEntities() { super.tickEntities(); }
}
