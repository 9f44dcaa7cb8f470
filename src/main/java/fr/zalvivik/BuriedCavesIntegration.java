/*
 * Game test for buried caves. It takes the first cell within eight of the origin on each axis
 * whose network has an entrance, and loads every chunk the corridor's centre line crosses. Once
 * all are generated, it compares the live world with what BuriedCaves predicts. It checks footing
 * and headroom along the corridor, the cover over its inner part, bedrock at -256, and air in each
 * predicted gallery block at least ROOF under the floor.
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
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/** Proves a real dry entrance survives chunk generation. */
public final class BuriedCavesIntegration {
    public static void test(GameTestHelper h) {
        var level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        var terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        BuriedCaves.Mouth found = null;
        // break leaves only the gz loop; the found check in the gx condition stops the outer loop.
        for (int gx = -8; gx <= 8 && found == null; gx++)
            for (int gz = -8; gz <= 8; gz++) {
                var network = terrain.buriedCaves().network(gx, gz);
                if (network.mouth() != null) {
                    found = network.mouth();
                    break;
                }
            }
        h.assertTrue(found != null, "Rare dry natural entrance exists");
        var mouth = found;

        Set<ChunkPos> chunks = new HashSet<>();
        // a runs to reach + 3 so the exterior end of the corridor is included.
        for (int a = 0; a <= mouth.reach() + 3; a++)
            chunks.add(ChunkPos.containing(new BlockPos(mouth.worldX(a, 0), mouth.floorAt(a), mouth.worldZ(a, 0))));
        List<CompletableFuture<?>> ready = new ArrayList<>();
        for (var chunk : chunks) {
            // Each chunk gets a radius-0 ticket, and the matching cleanup releases it when the
            // test ends.
            ready.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
            h.addCleanup(__ -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
        }
        boolean[] done = {false};
        // Polls every tick, parking the server thread 5 ms, until all loads finish; done[0] keeps
        // the checks to a single run.
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000);
            if (done[0] || ready.stream().anyMatch(f -> !f.isDone())) return;
            ready.forEach(CompletableFuture::join);
            done[0] = true;

            for (int a = 0; a <= mouth.reach(); a++) {
                var open = new BlockPos(mouth.worldX(a, 0), mouth.floorAt(a), mouth.worldZ(a, 0));
                h.assertTrue(!level.getBlockState(open).isAir(), "Entrance retains solid footing");
                // Heights 1 to 3 above the floor lie inside every mouth span, whose top is at
                // least floor + 3.
                for (int y = 1; y <= 3; y++)
                    h.assertTrue(level.getBlockState(open.above(y)).isAir(),
                            "Walkable dry entrance into the buried chamber");
                var column = terrain.column(open.getX(), open.getZ());
                // mouth() required 8 blocks of cover only more than 20 blocks inside reach, so
                // only there is the original floor block expected solid.
                if (a < mouth.reach() - 20)
                    h.assertTrue(!level.getBlockState(new BlockPos(open.getX(), column.floor(), open.getZ())).isAir(),
                            "Original surface over corridor intact");
                h.assertTrue(level.getBlockState(new BlockPos(open.getX(), -256, open.getZ())).is(Blocks.BEDROCK),
                        "Dimension bottom intact");
            }

            int underground = 0;
            for (var chunk : chunks)
                for (int x = chunk.getMinBlockX(); x < chunk.getMinBlockX() + 16; x++)
                    for (int z = chunk.getMinBlockZ(); z < chunk.getMinBlockZ() + 16; z++) {
                        var column = terrain.column(x, z);
                        var slice = terrain.buriedCaves().column(x, z, column);
                        // Corridor columns are skipped because their span is exempt from the roof.
                        if (mouth.at(x, z) != null) continue;
                        for (var span : slice.spans())
                            for (int y = span.bottom(); y <= span.top(); y++) {
                                h.assertTrue(level.getBlockState(new BlockPos(x, y, z)).isAir(), "Generated underground gallery");
                                underground++;
                                h.assertTrue(y <= column.floor() - BuriedCaves.ROOF, "Surface skin retained");
                            }
                    }
            // More than 50 carved voxels shows galleries, not just the corridor, were generated.
            h.assertTrue(underground > 50, "Branch/chamber volume actually generated");
            Moria.LOG.info("MORIA BURIED CAVES PASS: {} underground voxels, {}-block dry entrance, outer skin and bedrock preserved",
                    underground, mouth.reach());
            h.succeed();
        });
    }
}
