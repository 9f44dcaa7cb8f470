// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension; blocks, biomes and time come from the in-process server level, entities are its own copies of the server's.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private static final double VIEW = 128.0;
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.registryAccess(), true, source.getRandom().nextLong());
        this.source = source;
    }

    @Override public ChunkSource getChunkSource() { return source.getChunkSource(); }

    @Override public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) { return source.getUncachedNoiseBiome(quartX, quartY, quartZ); }

    @Override public long getGameTime() { return source.getGameTime(); }

    /** The server's entity packets: copies of its entities near the viewer are added, moved, given their synched values and removed. */
    public void follow(Entity viewer) {
        for (Entity copy : List.copyOf(entities.values())) {
            Entity original = source.getEntity(copy.getId());
            if (original == null || original.distanceToSqr(viewer) > VIEW * VIEW) {
                copy.discard();
                removeEntity(copy);
            }
        }
        // Players are never copied, so other players never show in this level; Minecraft's client
        // gets them from the server too.
        for (Entity original : source.getEntities(null, viewer.getBoundingBox().inflate(VIEW),
                e -> !(e instanceof Player) && e.distanceToSqr(viewer) <= VIEW * VIEW)) {
            Entity copy = getEntity(original.getId());
            if (copy == null) {
                copy = original.getType().create(this, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.recreateFromPacket(new ClientboundAddEntityPacket(original));
                addFreshEntity(copy);
            }
            copy.setPos(original.position());
            copy.getEntityData().assignValues(original.getEntityData());
        }
    }

    /** A block event from the server: the block there plays it, if it is still the same block. */
    public void blockEvent(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int b0, int b1) {
        if (getBlockState(pos).is(block)) getBlockState(pos).triggerEvent(this, pos, b0, b1);
    }

    @Override public void tickEntities() { super.tickEntities(); }
}
