// Stand-in for Minecraft's WorldGenRegion: the view of a level given to generation of one chunk; other chunks are read only if already loaded.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos getCenter() { return center.getPos(); }

    private ChunkAccess chunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false); }

    /**
     * Unlike Minecraft, which serves only chunks inside the generation region and fails on others,
     * this stub hands back any chunk the level already has loaded, or null, so reads outside the
     * region see air instead of an error.
     */
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return x == center.getPos().x() && z == center.getPos().z() ? center : level.getChunkSource().getChunkNow(x, z);
    }

    @Override public ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false); }
    @Override public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }

    @Override public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk != null && chunk.setBlockState(pos, state, flags) != null;
    }

    /**
     * Both removal methods here set plain air, whereas Minecraft keeps the fluid at the position,
     * and its destroyBlock also drops the block's items when drop is true, which this stub
     * ignores.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop) { return removeBlock(pos, false); }

    @Override public boolean addFreshEntity(Entity entity) {
        ChunkAccess chunk = chunkAt(entity.blockPosition());
        if (chunk == null) return false;
        chunk.addEntity(entity);
        return true;
    }

    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return level.getUncachedNoiseBiome(x, y, z); }
    @Override public boolean isClientSide() { return false; }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) { return level.getEntities(except, box, test); }
    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) { return level.getEntitiesOfClass(type, box, test); }
    @Override public List<? extends Player> players() { return level.players(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return level.getCurrentDifficultyAt(pos); }
    @Override public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
}
