/*
 * Game test that the depths dimension really generates a column that is solid at one height and
 * open at another. It rebuilds Terrain from the level seed to find such a column and loads its
 * chunk with a ticket. Once loading completes, it compares the world blocks with the prediction.
 */
package fr.zalvivik;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class WallReliefIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        long seed = level.getSeed();
        Terrain terrain = new Terrain(seed, MoriaConfig.cavernScale);
        BlockPos rock = null, air = null;
        // Steps 23 blocks in x and 29 in z. Ruins and sites are skipped so that only the wall
        // relief decides the blocks. Each column keeps its highest solid sample and its highest
        // open, above-fluid sample, at least 40 blocks from floor and ceiling.
        search: for (int x = -4096; x <= 4096; x += 23) for (int z = -4096; z <= 4096; z += 29) {
            Terrain.Column c = terrain.column(x, z);
            if (c.wallProfile() == null || c.pillar() < 40 || terrain.ruin(x, z) != null
                    || WorldLayout.siteAt(seed, x, z, terrain) != null) continue;
            BiomeLandscapes.Paint p = terrain.landscape(x, z, c);
            BlockPos r = null, a = null;
            for (int y = c.floor() + 40; y < c.ceiling() - 40; y += 8) {
                if (terrain.solid(c, y)) r = new BlockPos(x, y, z);
                else if (p.at(y) <= 0 && y > p.fluidLevel()) a = new BlockPos(x, y, z);
            }
            if (r != null && a != null) { rock = r; air = a; break search; }
        }
        h.assertTrue(rock != null && air != null, "Height-dependent wall boundary exists");
        BlockPos solid = rock, hollow = air;
        // Both positions share x and z, so the one chunk ticket covers them.
        ChunkPos chunk = ChunkPos.containing(rock);
        CompletableFuture<?> ready = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            // The flag stops later ticks from asserting again, and join rethrows if loading
            // failed.
            if (done[0] || !ready.isDone()) return;
            ready.join(); done[0] = true;
            h.assertTrue(!level.getBlockState(solid).isAir(), "Generated rock bulge");
            h.assertTrue(level.getBlockState(hollow).isAir(), "Generated recess at the same X/Z");
            Moria.LOG.info("MORIA WALL RELIEF PASS: solid bulge and open recess at different heights in the same generated column");
            h.succeed();
        });
    }
}
