// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, generated on demand through the level's ChunkGenerator, and its tickets.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerChunkCache extends ChunkSource {
    private record Ticket(TicketType type, long pos, int radius) {}

    public final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final StructureManager structureManager;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<Long, ProtoChunk> generating = new HashMap<>();
    private final Map<Ticket, Integer> tickets = new LinkedHashMap<>();
    /** Chunks within this distance of each player are kept loaded. */
    public int playerLoadRadius = 2;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = RandomState.create(seed);
        this.structureManager = new StructureManager(level);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ServerLevel getLevel() { return level; }
    public Collection<LevelChunk> getLoadedChunks() { return List.copyOf(chunks.values()); }

    /**
     * The status argument is ignored in this stub: it gives the full chunk, or the proto chunk
     * while that is being generated, and when create is set it generates the chunk at once on the
     * calling thread, unlike Minecraft, which steps the chunk through its status pipeline.
     */
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        ProtoChunk inProgress = generating.get(key);
        if (inProgress != null) return inProgress;
        return create ? load(x, z) : null;
    }

    @Override public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
        ChunkAccess chunk = getChunk(x, z, status, create);
        return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not there: " + new ChunkPos(x, z)) : ChunkResult.of(chunk));
    }

    /** Generates a new chunk: noise, surface, decoration and mobs through the generator, then loads it into the level. */
    private LevelChunk load(int x, int z) {
        long key = ChunkPos.pack(x, z);
        // Every chunk is generated fresh in this stub, and nothing is read from or saved to disk,
        // as Minecraft does.
        ProtoChunk proto = new ProtoChunk(new ChunkPos(x, z), level);
        generating.put(key, proto);
        try {
            WorldGenRegion region = new WorldGenRegion(level, proto);
            generator.fillFromNoise(Blender.empty(), randomState, structureManager, proto).join();
            generator.buildSurface(region, structureManager, randomState, proto);
            generator.applyBiomeDecoration(region, proto, structureManager);
            generator.spawnOriginalMobs(region);
        } finally {
            generating.remove(key);
        }
        LevelChunk chunk = new LevelChunk(level, proto);
        chunks.put(key, chunk);
        for (Entity entity : proto.getEntities()) level.addFreshEntity(entity);
        ChunkEvent.Load.BUS.post(new ChunkEvent.Load(level, chunk, true));
        return chunk;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.merge(new Ticket(type, pos.pack(), radius), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(new Ticket(type, pos.pack(), radius), (t, n) -> n > 1 ? n - 1 : null);
    }

    /** Adds the ticket and loads its chunks at once; the future is already complete. */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        loadAround(pos, radius);
        return CompletableFuture.completedFuture(null);
    }

    private void loadAround(ChunkPos center, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) getChunk(center.x() + dx, center.z() + dz, ChunkStatus.FULL, true);
    }

    /** Loads the chunks held by tickets and those around the level's players. */
    public void tick() {
        // Tickets and players only ever load chunks in this stub; unlike Minecraft, no chunk is
        // unloaded when a ticket is removed or a player moves away.
        for (Ticket t : List.copyOf(tickets.keySet())) loadAround(ChunkPos.unpack(t.pos()), t.radius());
        for (ServerPlayer player : level.players()) loadAround(player.chunkPosition(), playerLoadRadius);
    }
}
