/*
 * Checks that a mineral outcrop crossing a chunk boundary generates as seamless ore in the depths
 * dimension. The check first searches terrain math alone, with no world access, for one z where
 * both columns beside a chunk's west edge carry a seam at least three blocks tall. It then
 * ticket-loads the chunks around the first match. A per-tick callback waits for that load, then
 * asserts clear air above each seam and unbroken ore from bottom to top before succeeding.
 */
package fr.zalvivik;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class OutcropIntegration {
    public static void test(GameTestHelper helper) {
        ServerLevel depths = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(depths.getSeed(), MoriaConfig.cavernScale);
        Map<BlockPos, Terrain.Outcrop> found = new LinkedHashMap<>();
        search:
        for (int chunkX = -30; chunkX <= 30; chunkX++) for (int chunkZ = -30; chunkZ <= 30; chunkZ++) {
            int x = chunkX * 16;
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                Map<BlockPos, Terrain.Outcrop> matched = new LinkedHashMap<>();
                for (int boundaryX = x - 1; boundaryX <= x; boundaryX++) {
                    if (terrain.ruin(boundaryX, z) != null || WorldLayout.siteAt(depths.getSeed(), boundaryX, z, terrain) != null) continue;
                    Terrain.Column column = terrain.column(boundaryX, z);
                    WorldLayout.Lake lake = WorldLayout.lakeAt(depths.getSeed(), boundaryX, z);
                    // Lodes come from each column's own chunk: for chunkX 0, floorDiv(-1, 16) is
                    // -1, so the two columns draw on different chunks' lodes. The lake flag holds
                    // only inside a lake core (radius below 1) whose water sits above the column
                    // floor.
                    Terrain.Outcrop outcrop = terrain.outcrop(terrain.lodes(Math.floorDiv(boundaryX, 16), chunkZ, MoriaConfig.lodeFrequency), column,
                            lake != null && lake.radius(boundaryX, z) < 1 && column.floor() < lake.level(), boundaryX, z);
                    // top minus bottom of at least 2 means at least three ore blocks.
                    if (outcrop == null || outcrop.top() - outcrop.bottom() < 2) continue;
                    matched.put(new BlockPos(boundaryX, outcrop.top(), z), outcrop);
                }
                // Only a pair of seams on both sides counts; the first such pair ends the whole
                // search.
                if (matched.size() != 2) continue;
                found.putAll(matched);
                break search;
            }
        }
        helper.assertTrue(found.size() == 2, "An exposed ore seam spans a chunk boundary");
        // The first key is the western column (boundaryX x-1 is inserted first); radius 2 also
        // loads the chunk east of it.
        ChunkPos chunk = ChunkPos.containing(found.keySet().iterator().next());
        CompletableFuture<?> loaded = depths.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 2);
        helper.addCleanup(done -> depths.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 2));
        // A one-element array lets the lambda mutate the flag so the checks run once.
        boolean[] tested = {false};
        helper.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000);
            // Returns until the load completes; join then rethrows if the load failed.
            if (tested[0] || !loaded.isDone()) return;
            loaded.join();
            tested[0] = true;
            // Indexed by outcrop.kind(), so kinds must fall in 0..6 in this order.
            Block[] ores = {Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_COAL_ORE,
                    Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
                    Blocks.DEEPSLATE_DIAMOND_ORE};
            for (var entry : found.entrySet()) {
                BlockPos position = entry.getKey();
                Terrain.Outcrop outcrop = entry.getValue();
                // position is the seam top, so the two blocks above must be air.
                helper.assertTrue(depths.getBlockState(position.above()).isAir() && depths.getBlockState(position.above(2)).isAir(),
                        "Ore is visible from walkable cavern air");
                // Every block from the buried bottom up to the exposed top must be the seam's ore.
                for (int y = outcrop.bottom(); y <= outcrop.top(); y++) {
                    helper.assertTrue(depths.getBlockState(new BlockPos(position.getX(), y, position.getZ())).is(ores[outcrop.kind()]),
                            "Mining the surface seam leads continuously into the same ore deposit");
                }
            }
            Moria.LOG.info("MORIA ORE PASS: exposed ore on both sides of a chunk boundary, clear headroom, continuous ore down to buried deposit: {}", found);
            helper.succeed();
        });
    }
}
