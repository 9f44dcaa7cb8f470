/*
 * Finds a sunken-forges foundry from the terrain generators alone, then builds a map of expected
 * blocks at chosen positions and compares it with the generated world. Candidates come from a
 * jittered 384-block grid. A candidate is accepted if it is in the right biome, away from routes,
 * and painted at a probe point high above its base. The expected blocks cover both mirrored
 * furnace sides and the staircases along any of the four axes whose start cell is brick. Only the
 * chunks holding expected positions are loaded. The comparison runs on the first tick after every
 * load future has completed.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.block.Blocks;

/** Locates a sunken-forges foundry and checks sampled blocks of its furnaces, basins and staircases. */
public final class ForgeLandscapeIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        long seed = level.getSeed();
        Terrain t = new Terrain(seed, MoriaConfig.cavernScale);
        int[] site = null;
        // gx is the outer loop; the inner `break` plus `site == null` in the outer condition stop
        // the search at the first accepted candidate.
        for (int gx = -48; gx <= 48 && site == null; gx++) for (int gz = -48; gz <= 48; gz++) {
            long salt = Terrain.hash(seed + 357610901061L + BiomeRegions.Kind.FORGES.ordinal() * 97, gx, gz);
            // The centre is gx*384 + 168 plus a jitter of unit(...) * 48, truncated; for example,
            // gx = 1 with a unit value of 0.5 gives 384 + 168 + 24 = 576.
            int x = gx * 384 + 168 + (int) (Terrain.unit(Terrain.hash(salt, 1, 0)) * 48);
            int z = gz * 384 + 168 + (int) (Terrain.unit(Terrain.hash(salt, 2, 0)) * 48);
            if (!BiomeRegions.biome(seed, x, z).equals("sunken_forges") || t.routeNear(x, z, 150)) continue;
            int base = Integer.MIN_VALUE;
            // Samples a 7x7 grid at 48-block spacing over ±144, 49 columns in all; base is the
            // highest floor among them.
            for (int dx = -144; dx <= 144; dx += 48) for (int dz = -144; dz <= 144; dz += 48)
                base = Math.max(base, t.column(x + dx, z + dz).floor());
            Terrain.Column c = t.column(x + 66, z - 34);
            // Rejects candidates whose paint at (x+66, z-34) and base+90 is not positive.
            if (t.landscape(x + 66, z - 34, c).at(base + 90) <= 0) continue;
            site = new int[]{x, base, z};
            break;
        }
        h.assertTrue(site != null, "Find monumental foundry");
        int x = site[0], base = site[1], z = site[2];
        java.util.Map<BlockPos, net.minecraft.world.level.block.Block> expected = new java.util.LinkedHashMap<>();
        // The same checks are mirrored across the two furnace sides at x - 58 and x + 58.
        for (int side : new int[]{-1, 1}) {
            int cx = x + side * 58;
            expected.put(new BlockPos(cx, base + 14, z - 34), Blocks.AIR);
            expected.put(new BlockPos(cx, base + 90, z - 34), Blocks.AIR);
            expected.put(new BlockPos(cx + 8, base + 90, z - 34), Blocks.POLISHED_BLACKSTONE_BRICKS);
            expected.put(new BlockPos(cx, base + 5, z), Blocks.LAVA);
            expected.put(new BlockPos(cx, base + 8, z + 17), Blocks.POLISHED_BLACKSTONE_BRICKS);
            expected.put(new BlockPos(cx, base + 10, z + 17), Blocks.AIR);
            expected.put(new BlockPos(cx + 5, base + 5, z + 50), Blocks.LAVA);
            expected.put(new BlockPos(cx + 5, base + 3, z + 50), Blocks.BLACKSTONE);
            expected.put(new BlockPos(cx, base + 20, z + 50), Blocks.IRON_CHAIN);
        }
        int accesses = 0;
        // Directions 0 to 3 mean +x, +z, -x and -z. x-axis stairs start 105 out at height 2, +z
        // stairs 91 out and -z stairs 81 out, both at height 6. Only directions whose start cell
        // is painted brick are checked and counted.
        for (int direction = 0; direction < 4; direction++) {
            int dx = direction == 0 ? 1 : direction == 2 ? -1 : 0;
            int dz = direction == 1 ? 1 : direction == 3 ? -1 : 0;
            int start = dx != 0 ? 105 : dz > 0 ? 91 : 81;
            int startHeight = dx != 0 ? 2 : 6;
            int px = x + dx * start, pz = z + dz * start;
            Terrain.Column col = t.column(px, pz);
            if (t.landscape(px, pz, col).at(base + startHeight) != BiomeLandscapes.BRICKS) continue;
            accesses++;
            for (int a = start; a <= 138; a++) {
                px = x + dx * a; pz = z + dz * a; col = t.column(px, pz);
                BiomeLandscapes.Paint paint = t.landscape(px, pz, col);
                int top = col.floor();
                // The tread sits on the highest cell painted with bricks in the scanned range.
                for (int y = base - 80; y <= base + 6; y++) if (paint.at(y) == BiomeLandscapes.BRICKS) top = Math.max(top, y);
                // Every step from start to 138 needs two air cells above the tread. A brick tread
                // is only expected where painted bricks rise above the natural floor.
                expected.put(new BlockPos(px, top + 1, pz), Blocks.AIR);
                expected.put(new BlockPos(px, top + 2, pz), Blocks.AIR);
                if (top > col.floor()) expected.put(new BlockPos(px, top, pz), Blocks.POLISHED_BLACKSTONE_BRICKS);
            }
        }
        h.assertTrue(accesses > 0, "Foundry staircase reaches a dry bank");
        // A set, so each chunk gets one radius-0 ticket and one matching cleanup even when several
        // positions share it.
        java.util.Set<net.minecraft.world.level.ChunkPos> chunks = new java.util.HashSet<>();
        expected.keySet().forEach(p -> chunks.add(net.minecraft.world.level.ChunkPos.containing(p)));
        java.util.List<java.util.concurrent.CompletableFuture<?>> futures = new java.util.ArrayList<>();
        for (var chunk : chunks) {
            futures.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
            h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        }
        boolean[] done = {false};
        h.onEachTick(() -> {
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
            if (done[0] || futures.stream().anyMatch(f -> !f.isDone())) return;
            futures.forEach(java.util.concurrent.CompletableFuture::join);
            done[0] = true;
            // The LinkedHashMap keeps insertion order, so a failure reports the first mismatching
            // position in the order it was added.
            expected.forEach((p, b) -> h.assertTrue(level.getBlockState(p).is(b), "Foundry block at " + p + " expected " + b + " got " + level.getBlockState(p)));
            Moria.LOG.info("MORIA FOUNDRY PASS: two hollow furnaces/flues, contained lava runners and basins, dry bridges, lifting chains and walkable shoreline staircases");
            h.succeed();
        });
    }
}
