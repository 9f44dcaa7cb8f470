/*
 * A game test that finds one mine site under an underground lake and one city site in silent
 * depths. It then loads the chunks along both entrance corridors and checks that each corridor
 * floor is solid and dry with open air above, and that the lake above the mine still holds water.
 * Cells on the site grid are scanned in square rings outward from the origin. Each cell is
 * prefiltered with its own hash rolls and a biome lookup at the predicted position, and only then
 * is it confirmed through WorldLayout.site. Assertions run on a later tick, once every chunk
 * future has completed.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class BiomeStructuresIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        long seed = level.getSeed();
        Terrain terrain = new Terrain(seed, MoriaConfig.cavernScale);
        WorldLayout.Site lakeSite = null, silentSite = null;
        search:
        for (int ring = 0; ring <= 192; ring++) {
            for (int gx = -ring; gx <= ring; gx++) for (int gz = -ring; gz <= ring; gz++) {
                if (Math.abs(gx) != ring && Math.abs(gz) != ring) continue;
                long salt = Terrain.hash(seed + 712931L, gx, gz);
                double roll = Terrain.unit(Terrain.hash(salt, 3, 0));
                // Cells whose hash unit exceeds .76 are skipped before any further work.
                if (Terrain.unit(salt) > .76) continue;
                // roll below .23 marks a mine, and roll in [.93, .975) marks a city.
                boolean mine = roll < .23, city = roll >= .93 && roll < .975;
                // Once a kind is found, later candidates of that kind are ignored.
                if (!(mine && lakeSite == null || city && silentSite == null)) continue;
                int x = gx * WorldLayout.SITE_GRID + 336 + (int) (Terrain.unit(Terrain.hash(salt, 1, 0)) * 224);
                int z = gz * WorldLayout.SITE_GRID + 336 + (int) (Terrain.unit(Terrain.hash(salt, 2, 0)) * 224);
                String biome = BiomeRegions.biome(seed, x, z);
                // Cheap rejection using the predicted position before the full site is built.
                if (mine && !biome.equals("underground_lake") || city && !biome.equals("silent_depths")) continue;
                WorldLayout.Site site = WorldLayout.site(seed, gx, gz, terrain);
                if (site == null) continue;
                // Re-reads the biome at the site's actual coordinates, which the city branch
                // relies on.
                biome = BiomeRegions.biome(seed, site.x(), site.z());
                Terrain.Column c = terrain.column(site.x(), site.z());
                if (mine) {
                    WorldLayout.Lake lake = WorldLayout.lakeAt(seed, site.x(), site.z());
                    // The mine counts only if a lake covers it, its floor is at least 8 blocks
                    // below the lake level, and the block just above the floor is not solid
                    // terrain.
                    if (lake == null || c.floor() > lake.level() - 8 || terrain.solid(c, c.floor() + 1)) continue;
                    lakeSite = site;
                } else if (biome.equals("silent_depths")) silentSite = site;
                if (lakeSite != null && silentSite != null) break search;
            }
        }
        h.assertTrue(lakeSite != null, "A mine under a lake exists");
        h.assertTrue(silentSite != null, "A full-sized city in silent depths exists within the seed-only search radius");
        List<WorldLayout.Site> sites = List.of(lakeSite, silentSite);
        Set<ChunkPos> chunks = new HashSet<>();
        List<BlockPos> probes = new ArrayList<>();
        for (WorldLayout.Site site : sites) {
            WorldLayout.Entrance e = site.entrance();
            // Probes walk along the entrance from front-1 down to endA, one block per step.
            int front = WorldLayout.shape(site.kind()).front(), length = front - e.endA();
            // The lowest part of the shape must stay above y -251.
            h.assertTrue(site.y() + WorldLayout.shape(site.kind()).bottom() > -251, "No truncated basement");
            for (int step = 1; step <= length; step++) {
                int a = front - step, y = site.y() + WorldLayout.entranceY(WorldLayout.shape(site.kind()), e, a);
                BlockPos p = new BlockPos(site.worldX(a, 0), y, site.worldZ(a, 0));
                probes.add(p); chunks.add(ChunkPos.containing(p));
            }
        }
        Terrain.Column lakeColumn = terrain.column(lakeSite.x(), lakeSite.z());
        // Water is probed one block above the terrain floor at the mine site.
        BlockPos water = new BlockPos(lakeSite.x(), lakeColumn.floor() + 1, lakeSite.z());
        chunks.add(ChunkPos.containing(water));
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (ChunkPos chunk : chunks) {
            // Radius-0 tickets force-load each chunk; the paired cleanup removes them whatever the
            // outcome.
            futures.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
            h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        }
        // A one-element array lets the tick lambda record that the checks have already run.
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            // Waits until every future is done, and afterwards returns at once so the assertions
            // never repeat.
            if (done[0] || futures.stream().anyMatch(f -> !f.isDone())) return;
            futures.forEach(CompletableFuture::join);
            done[0] = true;
            for (BlockPos p : probes) {
                // The probed corridor block must be non-air and hold no fluid, and the two blocks
                // above it must be air.
                h.assertTrue(!level.getBlockState(p).isAir() && level.getFluidState(p).isEmpty(), "Dry generated corridor floor");
                h.assertTrue(level.getBlockState(p.above()).isAir() && level.getBlockState(p.above(2)).isAir(), "Dry and open passage under the lake or silent plain");
            }
            h.assertTrue(!level.getFluidState(water).isEmpty(), "Lake remains above the buried mine");
            Moria.LOG.info("MORIA BIOME STRUCTURES PASS: {} real corridor columns, dry lake mine and full-sized silent-depth city, intact lake and unclipped basements", probes.size());
            h.succeed();
        });
    }
}
