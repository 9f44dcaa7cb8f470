/*
 * Searches the seed's garden regions for a generated water spring with open air beneath it, then
 * runs a fluid test against the live dimension. The search works out garden feature centres from
 * the same hashes the generator is expected to use, then probes a spot beside each one. Once a
 * spot is found, the chunks around it are force-loaded. A per-tick state machine then steps
 * through phases: the spring must be a source, the water must fall, a placed ledge must make it
 * spill sideways, and a hole in the ledge must let it fall again.
 */
package fr.zalvivik;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Checks that a generated garden spring flows, falls, spills over a placed ledge and resumes below a removed block. */
public final class WaterfallIntegration {
    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        long seed = level.getSeed();
        Terrain terrain = new Terrain(seed, MoriaConfig.cavernScale);
        BlockPos candidate = null;
        searchGardens:
        for (int gx = -8; gx <= 8; gx++) {
            for (int gz = -8; gz <= 8; gz++) {
                BiomeRegions.Region region = BiomeRegions.region(seed, gx, gz);
                if (region == null || region.kind() != BiomeRegions.Kind.GARDENS) continue;
                // Garden feature cells are 384 blocks wide; this scans every cell whose origin
                // lies within 650 blocks of the region centre on each axis.
                for (int cx = Math.floorDiv(region.x() - 650, 384); cx <= Math.floorDiv(region.x() + 650, 384); cx++) {
                    for (int cz = Math.floorDiv(region.z() - 650, 384); cz <= Math.floorDiv(region.z() + 650, 384); cz++) {
                        long salt = Terrain.hash(seed + 357610901061L + BiomeRegions.Kind.GARDENS.ordinal() * 97L, cx, cz);
                        // The feature centre sits 168 to 216 blocks into its cell, using the same
                        // salted hash offsets for each axis.
                        int centerX = cx * 384 + 168 + (int) (Terrain.unit(Terrain.hash(salt, 1, 0)) * 48.0);
                        int centerZ = cz * 384 + 168 + (int) (Terrain.unit(Terrain.hash(salt, 2, 0)) * 48.0);
                        for (int side : new int[] {-1, 1}) {
                            // Probes 70 blocks either side of the centre and 28 blocks along z,
                            // where a spring's water span is looked for.
                            int x = centerX + side * 70, z = centerZ + 28;
                            Terrain.Column surface = terrain.column(x, z);
                            BiomeLandscapes.Paint paint = terrain.landscape(x, z, surface);
                            for (BiomeLandscapes.Span span : paint.spans()) {
                                if (span.material() != BiomeLandscapes.WATER) continue;
                                int y = span.top();
                                boolean clear = true;
                                // A spot only counts if a 7x7 patch around it has no ruin and no
                                // site, and every column there is empty for 24 blocks below the
                                // water top: not solid terrain and no painted material.
                                for (int dx = -3; dx <= 3 && clear; dx++) {
                                    for (int dz = -3; dz <= 3 && clear; dz++) {
                                        Terrain.Column c = terrain.column(x + dx, z + dz);
                                        BiomeLandscapes.Paint p = terrain.landscape(x + dx, z + dz, c);
                                        if (terrain.ruin(x + dx, z + dz) != null || WorldLayout.siteAt(seed, x + dx, z + dz, terrain) != null) clear = false;
                                        for (int dy = 1; dy <= 24 && clear; dy++) if (terrain.solid(c, y - dy) || p.at(y - dy) > 0) clear = false;
                                    }
                                }
                                if (clear) {
                                    candidate = new BlockPos(x, y, z);
                                    break searchGardens;
                                }
                            }
                        }
                    }
                }
            }
        }
        helper.assertTrue(candidate != null, "A garden spring exists over open air");

        BlockPos source = candidate;
        ChunkPos chunk = ChunkPos.containing(source);
        // A radius-2 ticket keeps the chunks around the spring loaded; the cleanup removes the
        // same ticket, so the radius and ticket type must match in both calls.
        CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 2);
        helper.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 2));
        // Single-element arrays let the tick lambda change the phase and start time.
        int[] phase = {0};
        long[] began = {0L};
        helper.onEachTick(() -> {
            // Sleeps the server thread 5 ms on every tick.
            LockSupport.parkNanos(5_000_000L);
            if (!loaded.isDone()) return;
            loaded.join();
            // Phase 0 waits until the chunks have loaded, then records the start tick so the stall
            // check measures from load rather than from test start.
            if (phase[0] == 0) {
                began[0] = level.getGameTime();
                phase[0] = 1;
                helper.assertTrue(level.getFluidState(source).isSource(), "Generated spring is a source");
            }
            // Each phase has to finish within 1000 game ticks of loading, or the test fails and
            // reports the phase it reached.
            helper.assertTrue(level.getGameTime() - began[0] < 1000, "Waterfall simulation stalled at phase " + phase[0]);
            if (phase[0] == 1 && level.getFluidState(source.below(12)).is(Fluids.FLOWING_WATER)) {
                helper.assertTrue(!level.getFluidState(source.below(12)).isSource(), "Falling water is flowing, not a stack of sources");
                // Phase 1 to 2: once water reaches 12 blocks down, a 5x5 stone ledge is placed 14
                // blocks below the spring; flag 3 updates neighbours and sends the change to
                // clients, so the water reacts to it.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.setBlock(source.offset(dx, -14, dz), Blocks.STONE.defaultBlockState(), 3);
                phase[0] = 2;
            }
            // The ledge spans dx -2..2, so fluid at dx 3 on the ledge level means the water has
            // flowed over the edge.
            if (phase[0] == 2 && !level.getFluidState(source.offset(3, -14, 0)).isEmpty()) {
                // Removing the ledge's centre block opens a hole straight under the falling
                // column, and phase 3 expects flowing water 4 blocks below that hole.
                level.setBlock(source.below(14), Blocks.AIR.defaultBlockState(), 3);
                phase[0] = 3;
            }
            if (phase[0] == 3 && level.getFluidState(source.below(18)).is(Fluids.FLOWING_WATER)) {
                Moria.LOG.info("MORIA WATERFALL PASS: generated spring starts automatically, falls, spills over a placed ledge and resumes below a removed block at {}", source);
                helper.succeed();
                // Moving past phase 3 stops the success branch from running again on later ticks.
                phase[0] = 4;
            }
        });
    }
}
