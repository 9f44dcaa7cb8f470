// Stand-in for Minecraft's ServerLevel: a dimension on the server, with its chunk cache and generator, saved data, points of interest and portals.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraftforge.entity.PartEntity;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PoiManager poiManager = new PoiManager();
    private final PortalForcer portalForcer;
    private final Map<Integer, PartEntity<?>> parts = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, ChunkGenerator generator) {
        super(dimension, dimensionType, server.registryAccess(), false, server.getWorldSeed() ^ dimension.identifier().hashCode());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator, server.getWorldSeed());
        this.portalForcer = new PortalForcer(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return server.getWorldSeed(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PoiManager getPoiManager() { return poiManager; }
    public PortalForcer getPortalForcer() { return portalForcer; }
    public GameRules getGameRules() { return server.getGameRules(); }

    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState().sampler());
    }

    @Override protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {
        if (PoiTypes.forState(old).isPresent()) poiManager.remove(pos);
        PoiTypes.forState(now).ifPresent(type -> poiManager.add(pos, type));
    }

    /** One game tick: time, chunk tickets, entities (with the blocks they are inside), then spawners. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) dayTime++;
        chunkSource.tick();
        tickEntities();
        for (LevelChunk chunk : chunkSource.getLoadedChunks())
            for (BlockEntity entity : List.copyOf(chunk.getBlockEntities().values()))
                if (entity instanceof SpawnerBlockEntity spawner) spawner.getSpawner().serverTick(this, entity.getBlockPos());
    }

    @Override public List<ServerPlayer> players() {
        return entities.values().stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }

    public Entity getEntity(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** An entity by network id; the game itself knows no other parts than its own (mods add theirs). */
    public Entity getEntityOrPart(int id) {
        // Looks only at whole entities and never at the parts map, unlike Minecraft, which falls
        // back to the level's multipart pieces when no entity has the id.
        return getEntity(id);
    }

    public Collection<PartEntity<?>> getPartEntities() { return parts.values(); }

    @Override public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (entity.isMultipartEntity()) for (PartEntity<?> part : entity.getParts()) parts.put(part.getId(), part);
        return true;
    }

    @Override protected void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity.isMultipartEntity()) for (PartEntity<?> part : entity.getParts()) parts.remove(part.getId(), part);
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { removeEntity(player); }

    public boolean areEntitiesLoaded(long chunkPos) {
        ChunkPos pos = ChunkPos.unpack(chunkPos);
        return chunkSource.hasChunk(pos.x(), pos.z());
    }

    /** Particles for the players within 32 blocks; returns how many players they were sent to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // This stub sends no packet and ignores the particle, count, spread and speed; it only
        // counts players closer than 32 blocks, whereas Minecraft sends each of them a particle
        // packet.
        int sent = 0;
        for (ServerPlayer p : players()) if (p.position().distanceToSqr(x, y, z) < 32 * 32) sent++;
        return sent;
    }
}
