/*
 * Finds, builds and links pairs of gates between the overworld and the depths dimension, and moves
 * players who step into them. Chunks are grouped into square grid cells, and each cell has one
 * seeded candidate chunk; cells are queued when that chunk is newly generated or when a depths
 * player is near it. tick works through the queue one job at a time: it loads the overworld chunk,
 * finds a cave entrance, loads the same chunk in the depths, picks a floor there, then builds both
 * gates and records the pair in PortalData. Each server has its own Runtime, created on first use
 * and dropped by stop. touch uses the recorded pairs, a cooldown and an in-transit set to move a
 * player once the destination chunks have loaded.
 */
package fr.zalvivik;

import fr.zalvivik.mixin.ChunkFutureAccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ChunkEvent;

public final class PortalNetwork {
    /**
     * Keyed by identity, so each server instance gets its own runtime; state creates entries
     * lazily and only stop removes them.
     */
    private static final Map<MinecraftServer, Runtime> RUNTIMES = new IdentityHashMap<>();

    private static final class Runtime {
        /**
         * Pending cells mapped to their candidate chunk; insertion order makes tick take the
         * oldest cell first, and the key prevents duplicates.
         */
        final LinkedHashMap<Long, ChunkPos> queue = new LinkedHashMap<>();
        /**
         * Player id mapped to the tick until which touch ignores that player; expired entries are
         * purged every 100 ticks.
         */
        final Map<UUID, Long> cooldown = new HashMap<>();
        /**
         * Players whose teleport is waiting for chunks to load; touch refuses them meanwhile and
         * inTransit reports them.
         */
        final Set<UUID> teleporting = new HashSet<>();
        Job job;
        /**
         * Counts calls to tick since this runtime was created; every deadline and cooldown is
         * measured against it, not against world time.
         */
        long tick;
        /**
         * No new search starts before this tick; finish sets it 100 ticks ahead.
         */
        long nextSearchTick;
    }

    /**
     * One search with two stages: while entrance is null the future loads the overworld chunk;
     * once entrance is set it loads the same chunk in the depths.
     */
    private static final class Job {
        final long cell;
        final ChunkPos chunk;
        CompletableFuture<ChunkResult<ChunkAccess>> future;
        BlockPos entrance;
        /**
         * The level the current future loads from; deadline is 1200 ticks after that request.
         */
        ServerLevel level;
        long deadline;

        Job(long cell, ChunkPos chunk) {
            this.cell = cell;
            this.chunk = chunk;
        }
    }

    private static Runtime state(MinecraftServer s) {
        return RUNTIMES.computeIfAbsent(s, k -> new Runtime());
    }

    /**
     * Drops this server's runtime, so the queue, job, cooldowns and tick counter start from zero
     * when a runtime is next created.
     */
    public static void stop(MinecraftServer s) {
        RUNTIMES.remove(s);
        Expedition.stop(s);
        ThroneReset.stop(s);
    }

    /**
     * Floor division groups negative coordinates correctly: with a spacing of 32, chunk -1 falls
     * in cell -1 and chunk 31 in cell 0; the two cell indices are packed into one long.
     */
    public static long cell(int chunkX, int chunkZ) {
        int size = MoriaConfig.portalSpacingChunks;
        return ChunkPos.pack(Math.floorDiv(chunkX, size), Math.floorDiv(chunkZ, size));
    }

    /**
     * Derives the cell's chunk from the seed and the cell index, so every call returns the same
     * chunk. Each axis is offset by 2 plus Terrain.unit times size - 4: with a spacing of 32, cell
     * x 1 and a unit of 0.5, x becomes 32 + 2 + 14 = 48. The z offset uses a second hash derived
     * from h.
     */
    public static ChunkPos candidate(long seed, long cell) {
        int size = MoriaConfig.portalSpacingChunks;
        ChunkPos grid = ChunkPos.unpack(cell);
        long h = Terrain.hash(seed + 741L, grid.x(), grid.z());
        return new ChunkPos(
                grid.x() * size + 2 + (int) (Terrain.unit(h) * (size - 4)),
                grid.z() * size + 2 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * (size - 4)));
    }

    // Only a newly generated chunk can create a candidate, and only the chunk
    // selected by this cell.
    public static void onChunk(ChunkEvent.Load event) {
        // Both dimensions are compared against the overworld seed, so a new depths chunk at the
        // candidate coordinates also queues the cell; server.execute runs enqueue on the server
        // thread, where the runtime maps are used.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(Level.OVERWORLD) && !level.dimension().equals(Moria.DEPTHS)) return;
        ChunkPos pos = event.getChunk().getPos();
        MinecraftServer server = level.getServer();
        long cell = cell(pos.x(), pos.z());
        if (!candidate(server.overworld().getSeed(), cell).equals(pos)) return;
        server.execute(() -> enqueue(server, cell));
    }

    public static void enqueue(MinecraftServer server, long cell) {
        Runtime rt = state(server);
        // Skips cells PortalData already knows and the cell of the running job; putIfAbsent leaves
        // an already queued cell where it is in the order.
        if (!PortalData.get(server).known(cell) && (rt.job == null || rt.job.cell != cell)) {
            rt.queue.putIfAbsent(cell, candidate(server.overworld().getSeed(), cell));
        }
    }

    /**
     * Refused when the cell already has a pair, is queued or is being searched. Otherwise
     * PortalData.retry is called first, because enqueue drops any cell reported as known.
     */
    public static boolean retrofit(MinecraftServer server, long cell) {
        Runtime rt = state(server);
        PortalData data = PortalData.get(server);
        if (data.pairs.containsKey(cell) || rt.queue.containsKey(cell) || rt.job != null && rt.job.cell == cell)
            return false;
        data.retry(cell);
        enqueue(server, cell);
        return true;
    }

    /**
     * The radius-0 portal ticket added here is the one release removes; the chunk is requested at
     * FULL status through ChunkFutureAccess.
     */
    static CompletableFuture<ChunkResult<ChunkAccess>> loadForSearch(ServerLevel level, ChunkPos chunk) {
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 0);
        return ((ChunkFutureAccess) level.getChunkSource()).moria$requestChunk(chunk.x(), chunk.z(), ChunkStatus.FULL, true);
    }

    // Candidate generation is deliberately rate-limited: one search at a time.
    private static void request(Job j, ServerLevel level, long tick) {
        // The deadline only triggers a warning in tick; the job keeps waiting after it passes.
        j.level = level;
        j.deadline = tick + 1200L;
        j.future = loadForSearch(level, j.chunk);
    }

    private static void finish(Runtime rt) {
        rt.job = null;
        // Holds off the next search for 100 ticks, whatever the outcome.
        rt.nextSearchTick = rt.tick + 100L;
    }

    /**
     * Removes the search ticket from both the overworld and the depths, since both stages use the
     * same chunk coordinates; a job that never requested a chunk has no level and nothing to
     * remove.
     */
    private static void release(Job j) {
        if (j.level == null) return;
        MinecraftServer server = j.level.getServer();
        server.overworld().getChunkSource().removeTicketWithRadius(TicketType.PORTAL, j.chunk, 0);
        ServerLevel depths = server.getLevel(Moria.DEPTHS);
        if (depths != null) depths.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, j.chunk, 0);
    }

    /**
     * Every 100 ticks, expired cooldowns are purged and any depths player within 6 chunks of their
     * cell's candidate on both axes queues that cell. After that, the call either starts a job or
     * advances the current one by a single step.
     */
    public static void tick(MinecraftServer server) {
        Expedition.tick(server);
        Runtime rt = state(server);
        rt.tick++;
        if (rt.tick % 100L == 0L) {
            rt.cooldown.entrySet().removeIf(e -> e.getValue() < rt.tick);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.level().dimension().equals(Moria.DEPTHS)) continue;
                int cx = p.chunkPosition().x();
                int cz = p.chunkPosition().z();
                long key = cell(cx, cz);
                ChunkPos c = candidate(server.overworld().getSeed(), key);
                if (Math.abs(c.x() - cx) <= 6 && Math.abs(c.z() - cz) <= 6) enqueue(server, key);
            }
        }
        if (rt.job == null) {
            // A new search needs the post-finish delay to have passed, a tick that is a multiple
            // of 10, and a loaded depths level.
            if (rt.tick < rt.nextSearchTick || rt.tick % 10L != 0L || rt.queue.isEmpty() || server.getLevel(Moria.DEPTHS) == null) return;
            var entry = rt.queue.entrySet().iterator().next();
            rt.queue.remove(entry.getKey());
            // The cell may have been recorded after it was queued; it is dropped and nothing else
            // starts on this tick.
            if (PortalData.get(server).known(entry.getKey())) return;
            rt.job = new Job(entry.getKey(), entry.getValue());
            request(rt.job, server.overworld(), rt.tick);
            return;
        }

        Job j = rt.job;
        // Periodically renew the tickets on the searched chunk.
        if (rt.tick % 100L == 0L) {
            j.level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, j.chunk, 0);
            // Once the entrance is known, j.level is the depths, so the overworld chunk's ticket
            // is renewed separately because the build step still needs that chunk.
            if (j.entrance != null) server.overworld().getChunkSource().addTicketWithRadius(TicketType.PORTAL, j.chunk, 0);
        }
        if (!j.future.isDone()) {
            if (rt.tick > j.deadline) {
                // Setting the deadline to MAX_VALUE makes the warning fire once; the job is not
                // cancelled, so the queue stays blocked behind it.
                j.deadline = Long.MAX_VALUE;
                Moria.LOG.warn("Gate search is still waiting for terrain at {}; no further search will start meanwhile", j.chunk);
            }
            return;
        }
        try {
            // A failed load ends the job without rejecting the cell, so the cell can be queued
            // again later.
            if (!j.future.join().isSuccess()) {
                release(j);
                finish(rt);
                return;
            }
            if (j.entrance == null) {
                // Stage one searches the overworld; when it succeeds, the same chunk is requested
                // in the depths and a later tick waits for that load.
                j.entrance = findCave(server.overworld(), j.chunk, j.cell);
                if (j.entrance == null) {
                    PortalData.get(server).reject(j.cell);
                    release(j);
                    finish(rt);
                    return;
                }
                request(j, server.getLevel(Moria.DEPTHS), rt.tick);
                return;
            }

            ServerLevel ow = server.overworld();
            ServerLevel depths = server.getLevel(Moria.DEPTHS);
            if (ow.getChunkSource().getChunkNow(j.chunk.x(), j.chunk.z()) == null) {
                // The overworld chunk is no longer loaded; start the search over.
                release(j);
                // Clearing the entrance sends the job back to stage one; release has already
                // dropped both tickets before the overworld is requested again.
                j.entrance = null;
                request(j, ow, rt.tick);
                return;
            }
            BlockPos target = findDepths(depths, j.entrance);
            // The footprint is checked again because the overworld blocks may have changed while
            // the depths chunk loaded.
            if (target == null || !replaceableFootprint(ow, j.entrance)) {
                PortalData.get(server).reject(j.cell);
                release(j);
                finish(rt);
                return;
            }

            // The pair is recorded only after both gates are built, and the cell is keyed exactly
            // as touch will look it up.
            buildGate(ow, j.entrance);
            buildGate(depths, target);
            PortalData.get(server).add(new PortalData.Pair(j.cell, j.entrance, target));
            Moria.LOG.info("Moria gate linked: overworld {} <-> depths {}", j.entrance, target);
            release(j);
            finish(rt);
        } catch (Exception e) {
            release(j);
            finish(rt);
            Moria.LOG.error("Cannot establish Moria gate at {}", j.chunk, e);
        }
    }

    static BlockPos findCave(ServerLevel level, ChunkPos chunk, long salt) {
        // Scans a 6 by 6 grid of columns at block offsets 5 to 10 in the chunk, starting from a
        // seeded column and wrapping: a start of 34 visits n = 34, 35, 0, 1 and so on. Column n
        // sits at x offset n % 6 and z offset n / 6, so n = 14 is at (7, 7).
        int start = (int) (Terrain.unit(Terrain.hash(level.getSeed(), salt, 99)) * 36.0);
        for (int i = 0; i < 36; i++) {
            int n = (i + start) % 36;
            int x = chunk.getMinBlockX() + 5 + n % 6;
            int z = chunk.getMinBlockZ() + 5 + n / 6;
            // Only y values at least 14 below the surface, and never above 80, are tried, from 9
            // above the minimum build height upwards; the lowest match in the first matching
            // column wins.
            int top = Math.min(80, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 14);
            for (int y = level.getMinY() + 9; y <= top; y++) {
                BlockPos p = new BlockPos(x, y, z);
                if (!level.getWorldBorder().isWithinBounds(p)) continue;
                if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
                boolean valid = true;
                // The entrance needs air 3 wide on x, 5 deep on z and 4 high; the inner break only
                // leaves the dy loop, and valid stops the outer two.
                for (int dx = -1; dx <= 1 && valid; dx++)
                    for (int dz = -2; dz <= 2 && valid; dz++)
                        for (int dy = 0; dy < 4; dy++)
                            if (!level.getBlockState(p.offset(dx, dy, dz)).isAir()) {
                                valid = false;
                                break;
                            }
                if (valid && replaceableFootprint(level, p)) return p;
            }
        }
        return null;
    }

    // Refuse fluids, block entities, unbreakable blocks and anything but natural
    // terrain instead of deleting player construction.
    private static boolean replaceableFootprint(ServerLevel level, BlockPos p) {
        // Checks a 7 by 7 by 8 box from two blocks below p to five above, which covers every block
        // buildGate writes (x and z within 3, y from -2 to 4). A negative destroy speed marks
        // unbreakable blocks.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++)
                for (int y = -2; y <= 5; y++) {
                    BlockPos q = p.offset(x, y, z);
                    BlockState s = level.getBlockState(q);
                    if (!s.getFluidState().isEmpty() || level.getBlockEntity(q) != null || s.getDestroySpeed(level, q) < 0.0F)
                        return false;
                    if (!s.isAir() && !s.is(BlockTags.BASE_STONE_OVERWORLD) && !s.is(BlockTags.DIRT)
                            && !s.is(Blocks.GRAVEL) && !s.is(Blocks.CLAY) && !s.is(Blocks.CALCITE)
                            && !s.is(Blocks.DRIPSTONE_BLOCK) && !s.is(Blocks.POINTED_DRIPSTONE) && !s.is(BlockTags.MOSS_REPLACEABLE))
                        return false;
                }
        return true;
    }

    /**
     * Picks the height from the Terrain cavern model rather than from loaded blocks. The centre
     * column must not be wall and needs a pillar value of at least 8; y starts two above its floor
     * and is raised to one above the highest floor in the 7 by 7 area, so floors of 40 here and 43
     * nearby give 44. The ceiling must be at least 10 above y, then the real blocks in a 7 by 7 by
     * 6 box must all be air.
     */
    private static BlockPos findDepths(ServerLevel level, BlockPos source) {
        int x = source.getX();
        int z = source.getZ();
        Terrain t = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        Terrain.Column c = t.column(x, z);
        if (c.wall() || c.pillar() < 8.0) return null;
        int y = c.floor() + 2;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) y = Math.max(y, t.column(x + dx, z + dz).floor() + 1);
        if (y + 9 >= c.ceiling()) return null;
        BlockPos target = new BlockPos(x, y, z);
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                for (int dy = 0; dy < 6; dy++)
                    if (!level.getBlockState(target.offset(dx, dy, dz)).isAir()) return null;
        return target;
    }

    /**
     * Lays a 7 by 7 deepslate brick base under a layer of frame, then a 5 wide, 5 high wall along
     * x at z 0 whose sides and top are frame, leaving a 3 by 4 gate opening that matches the area
     * touch accepts. Flag 3 updates neighbours and clients.
     */
    private static void buildGate(ServerLevel level, BlockPos p) {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            level.setBlock(p.offset(x, -2, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
            level.setBlock(p.offset(x, -1, z), Moria.FRAME.get().defaultBlockState(), 3);
        }
        for (int x = -2; x <= 2; x++) for (int y = 0; y <= 4; y++) {
            boolean frame = Math.abs(x) == 2 || y == 4;
            level.setBlock(p.offset(x, y, 0), frame ? Moria.FRAME.get().defaultBlockState() : Moria.GATE.get().defaultBlockState(), 3);
        }
        for (int x : new int[]{-3, 3}) {
            level.setBlock(p.offset(x, 0, 0), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 3);
            level.setBlock(p.offset(x, 1, 0), Blocks.SOUL_LANTERN.defaultBlockState(), 3);
        }
    }

    /**
     * Needs air for the feet and head, and a sturdy, fluid-free floor that is not magma or a
     * campfire.
     */
    private static boolean safeArrival(ServerLevel level, BlockPos p) {
        BlockPos floor = p.below();
        BlockState support = level.getBlockState(floor);
        return level.getBlockState(p).isAir()
                && level.getBlockState(p.above()).isAir()
                && support.isFaceSturdy(level, floor, Direction.UP)
                && support.getFluidState().isEmpty()
                && !support.is(Blocks.MAGMA_BLOCK)
                && !support.is(Blocks.CAMPFIRE)
                && !support.is(Blocks.SOUL_CAMPFIRE);
    }

    private static void replaceForArrival(ServerLevel level, BlockPos p, BlockState state) {
        // Blocks already in the wanted state are left alone; a block with a block entity is broken
        // with drops before it is overwritten.
        if (level.getBlockState(p).equals(state)) return;
        if (level.getBlockEntity(p) != null) level.destroyBlock(p, true);
        level.setBlock(p, state, 3);
    }

    // Uses a safe spot beside the gate if there is one; otherwise clears a 3×3
    // chamber on the cheaper side with a frame floor, a stone roof and any
    // surrounding fluid walled off.
    static BlockPos prepareArrival(ServerLevel level, BlockPos gate) {
        // A gate whose centre block is not a gate block is rebuilt first; the spots two blocks
        // away on z are then tried, positive side first.
        if (!level.getBlockState(gate).is(Moria.GATE.get())) buildGate(level, gate);
        // Check the actual blocks on both sides of the gate.
        for (int side : new int[]{1, -1}) {
            BlockPos p = gate.offset(0, 0, side * 2);
            if (safeArrival(level, p)) return p;
        }

        // Each side is scored over a 3 by 3 by 5 box: one point per non-air block and 1000 per
        // block entity. Twelve solid blocks on +z score 12, while eight plus a chest on -z score
        // 1009, so +z wins; ties keep +z.
        int side = 1;
        int best = Integer.MAX_VALUE;
        for (int candidate : new int[]{1, -1}) {
            int cost = 0;
            for (int x = -1; x <= 1; x++) for (int z = 1; z <= 3; z++) for (int y = -1; y <= 3; y++) {
                BlockPos p = gate.offset(x, y, candidate * z);
                if (level.getBlockEntity(p) != null) cost += 1000;
                if (!level.getBlockState(p).isAir()) cost++;
            }
            if (cost < best) { best = cost; side = candidate; }
        }
        BlockPos arrival = gate.offset(0, 0, side * 2);
        BlockState floor = Moria.FRAME.get().defaultBlockState();
        BlockState stone = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        // Only the ring two blocks out from the chamber centre, three blocks high, is checked,
        // which encloses the 3 by 3 by 3 interior.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (Math.abs(x) != 2 && Math.abs(z) != 2) continue;
            for (int y = 0; y <= 2; y++) {
                BlockPos p = arrival.offset(x, y, z);
                // Wall off any fluid around the chamber.
                if (!level.getFluidState(p).isEmpty()) replaceForArrival(level, p, stone);
            }
        }
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            replaceForArrival(level, arrival.offset(x, -1, z), floor);
            replaceForArrival(level, arrival.offset(x, 3, z), stone);
        }
        // The interior is cleared only after its walls, floor and roof are in place.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            for (int y = 2; y >= 0; y--)
                replaceForArrival(level, arrival.offset(x, y, z), Blocks.AIR.defaultBlockState());
        Moria.LOG.debug("Cleared arrival chamber beside gate {} in {}", gate, level.dimension().identifier());
        return arrival;
    }

    // Touching the inside of a linked gate sends the player to the paired gate
    // once the destination chunks are loaded.
    public static void touch(ServerPlayer player, BlockPos touched) {
        MinecraftServer server = player.level().getServer();
        Runtime rt = state(server);
        // Players who are in transit or still cooling down are ignored.
        if (rt.teleporting.contains(player.getUUID()) || rt.cooldown.getOrDefault(player.getUUID(), 0L) > rt.tick)
            return;
        boolean fromDepths = player.level().dimension().equals(Moria.DEPTHS);
        if (!fromDepths && !player.level().dimension().equals(Level.OVERWORLD)) return;
        // The touched block must be in the gate's 3 by 4 opening: within one block of the source
        // on x, on the same z, and 0 to 3 blocks above it.
        long key = cell(touched.getX() >> 4, touched.getZ() >> 4);
        PortalData.Pair pair = PortalData.get(server).pairs.get(key);
        if (pair == null) return;
        BlockPos source = fromDepths ? pair.depths() : pair.overworld();
        if (Math.abs(source.getX() - touched.getX()) > 1 || source.getZ() != touched.getZ()
                || touched.getY() < source.getY() || touched.getY() > source.getY() + 3) return;

        ServerLevel dest = fromDepths ? server.overworld() : server.getLevel(Moria.DEPTHS);
        if (dest == null) return;
        BlockPos target = fromDepths ? pair.overworld() : pair.depths();
        UUID id = player.getUUID();
        rt.teleporting.add(id);
        // The cooldown starts at once, so repeated touches during loading are ignored.
        rt.cooldown.put(id, rt.tick + 100L);
        ChunkPos chunk = ChunkPos.containing(target);
        // A radius-2 ticket loads the area around the target, and the callback returns to the
        // server thread. The player must still be in the source dimension and within 8 blocks of
        // the source gate centre, where a squared distance of 64 is the limit. The finally block
        // clears the transit flag and drops the ticket on every path, including the early returns.
        dest.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 2)
                .whenComplete((unused, error) -> server.execute(() -> {
                    try {
                        if (error != null) {
                            Moria.LOG.error("Portal destination failed to load", error);
                            return;
                        }
                        if (player.isRemoved() || player.level() != (fromDepths ? server.getLevel(Moria.DEPTHS) : server.overworld())
                                || player.position().distanceToSqr(Vec3.atCenterOf(source)) > 64.0D) return;
                        BlockPos arrival = prepareArrival(dest, target);
                        player.teleport(new TeleportTransition(dest, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, 0.0F, player.getXRot(),
                                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)));
                        // Restarting the cooldown from the arrival tick keeps the gate next to the
                        // landing spot from sending the player straight back.
                        rt.cooldown.put(id, rt.tick + 100L);
                    } finally {
                        rt.teleporting.remove(id);
                        dest.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 2);
                    }
                }));
    }

    public static Component status(MinecraftServer server) {
        Runtime r = state(server);
        PortalData d = PortalData.get(server);
        MutableComponent search = r.job == null ? Component.translatable("command.moria.search_idle") : Component.literal(r.job.chunk.toString());
        // Arguments in order: linked pairs, rejected cells, queue length, and the job chunk or the
        // idle text.
        return Component.translatable("command.moria.portal_status", d.pairs.size(), d.rejected.size(), r.queue.size(), search);
    }

    static boolean inTransit(ServerPlayer player) {
        return state(player.level().getServer()).teleporting.contains(player.getUUID());
    }
}
