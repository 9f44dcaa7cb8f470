// Stand-in for Minecraft's Level: one dimension's blocks (through its chunk source), entities, time and randomness.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    protected final RegistryAccess registryAccess;
    protected final boolean isClientSide;
    protected final RandomSource random;
    protected final WorldBorder worldBorder = new WorldBorder();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
                    boolean isClientSide, long randomSeed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.random = RandomSource.create(randomSeed);
    }

    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)); }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * Null unless a subclass overrides it, whereas a Minecraft server level returns its server.
     */
    @Override public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public Difficulty getDifficulty() { return difficulty; }

    // Blocks, through the chunk source.
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return getChunkSource().getChunk(x, z, status, create); }
    @Override public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Minecraft gives void air here, not plain air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        if (chunk == null) return false;
        // No neighbour updates, shape updates or client notifications follow, whatever the flags,
        // unlike Minecraft.
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        onBlockStateChange(pos.immutable(), old, state);
        if (!isClientSide() && old != state) state.onPlace(this, pos.immutable(), old, false);
        return true;
    }

    /** Called after a block changed; the server level keeps its points of interest here. */
    protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {}

    /**
     * Always air and moving is ignored; Minecraft leaves the block's fluid in place, so a
     * waterlogged block becomes water.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    /**
     * drop is ignored and no break particles or sound play; Minecraft drops the block's items when
     * it is true.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop) {
        if (getBlockState(pos).isAir()) return false;
        removeBlockEntity(pos);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void setBlockEntity(BlockEntity entity) {
        ChunkAccess chunk = getChunk(entity.getBlockPos().getX() >> 4, entity.getBlockPos().getZ() >> 4, ChunkStatus.FULL, true);
        if (chunk != null) chunk.setBlockEntity(entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    // Entities, kept by id and UUID.
    @Override public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes an entity out of this level's lists without changing the entity. */
    protected void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Iterable<Entity> getAllEntities() { return entities.values().stream().filter(e -> !e.isRemoved()).toList(); }

    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && test.test(e)) found.add(e);
        return found;
    }

    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    @Override public List<? extends Player> players() {
        return entities.values().stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList();
    }

    /** Ticks each live entity once, then lets the blocks it is inside act on it (server side); drops the removed ones. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isRemoved()) continue;
            e.tick();
            if (!isClientSide && !e.isRemoved() && e.level() == this) insideBlocks(e);
        }
        for (Entity e : List.copyOf(entities.values())) if (e.isRemoved()) removeEntity(e);
    }

    private void insideBlocks(Entity e) {
        AABB box = e.getBoundingBox().deflate(1.0E-5);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!hasChunkAt(p) || e.isRemoved() || e.level() != this) return;
                    getBlockState(p).entityInside(this, p, e);
                }
    }

    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are fixed at zero; Minecraft uses the chunk's
        // inhabited time and the moon phase, which can raise local difficulty.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 0.0F);
    }

    /**
     * Both playSound overloads do nothing here; a Minecraft server level sends the sound to nearby
     * players.
     */
    @Override public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}
}
