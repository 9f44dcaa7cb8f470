/*
 * Game test for chasm diamonds. It scans x and z from -512 to 511, x first, for the first column
 * whose floor Terrain marks as a chasm diamond with no solid block above. The column must also be
 * clear of ruins, sites, lode outcrops and lode veins. The test then loads chunks within two of it
 * and expects deepslate diamond ore there with air above.
 */
package fr.zalvivik;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/** Verifies the bonus chasm diamond placer itself: an open chasm floor away from buildings and lodes
 * can show one visible diamond. */
public final class ChasmDiamondIntegration {
    public static void test(GameTestHelper h) {
        var level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        var terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        BlockPos candidate = null;
        // break leaves only the z loop; the candidate check in the x condition stops the outer
        // loop.
        for (int x = -512; x < 512 && candidate == null; x++)
            for (int z = -512; z < 512; z++) {
                var column = terrain.column(x, z);
                if (!terrain.chasmDiamond(column, x, column.floor(), z) || terrain.solid(column, column.floor() + 1)
                        || terrain.ruin(x, z) != null || WorldLayout.siteAt(level.getSeed(), x, z, terrain) != null) continue;
                // Lodes are fetched by chunk coordinates, and the column qualifies only if no lode
                // contains its floor block.
                var lodes = terrain.lodes(Math.floorDiv(x, 16), Math.floorDiv(z, 16), MoriaConfig.lodeFrequency);
                if (terrain.outcrop(lodes, column, false, x, z) != null) continue;
                boolean vein = false;
                for (var l : lodes) if (l.contains(x, column.floor(), z)) vein = true;
                if (!vein) {
                    candidate = new BlockPos(x, column.floor(), z);
                    break;
                }
            }
        h.assertTrue(candidate != null, "An exposed bonus diamond exists away from buildings and giant lodes");
        var pos = candidate;
        var chunk = ChunkPos.containing(pos);
        // A radius-2 ticket loads the candidate's chunk and its neighbours; the cleanup releases
        // it.
        var loaded = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 2);
        h.addCleanup(__ -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 2));
        boolean[] done = {false};
        // Polls every tick, parking the server thread 5 ms, until loading finishes; done[0] limits
        // the assertions to one run.
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000);
            if (done[0] || !loaded.isDone()) return;
            loaded.join();
            done[0] = true;
            h.assertTrue(level.getBlockState(pos).is(Blocks.DEEPSLATE_DIAMOND_ORE), "Actual world generation places the bonus diamond");
            h.assertTrue(level.getBlockState(pos.above()).isAir(), "Bonus diamond can be spotted at the open chasm floor");
            Moria.LOG.info("MORIA CHASM DIAMOND PASS: visible generated diamond at {}", pos);
            h.succeed();
        });
    }
}
