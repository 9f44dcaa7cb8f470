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

    /** Its own entity, or else the server's entity of that id, which an in-process client sees as it is. */
    @Override public net.minecraft.world.entity.Entity getEntity(int id) {
        net.minecraft.world.entity.Entity own = super.getEntity(id);
        return own != null ? own : source.getEntity(id);
    }

    /** A block event from the server: the block there plays it, if it is still the same block. */
    public void blockEvent(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int b0, int b1) {
        if (getBlockState(pos).is(block)) getBlockState(pos).triggerEvent(this, pos, b0, b1);
    }

    @Override public void tickEntities() { super.tickEntities(); }
}
