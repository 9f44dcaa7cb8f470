/*
 * A game test that finds a ruined causeway whose path runs into natural rock, then checks that the
 * generated world around it was carved, paved and supported. The test scans a 13 by 13 grid of
 * route cells and picks the first route that has a solid block five above its deck height within
 * 65 blocks of its centre. It force-loads every chunk it will inspect and waits, tick by tick, for
 * those loads to finish. It then runs every block assertion once and succeeds. A cleanup hook
 * removes the same chunk tickets whatever the outcome.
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

public final class HallIntegration {
    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        Terrain.Ruin found = null;
        BlockPos collision = null;
        // The label lets the inner break leave both grid loops, so the first match in gx-then-gz
        // ascending order is used.
        find:
        for (int gx = -6; gx <= 6; gx++) for (int gz = -6; gz <= 6; gz++) {
            Terrain.Ruin r = terrain.route(gx, gz);
            if (r == null) continue;
            int x = r.x(), z = r.z();
            // Walks 131 positions along the route's axis through its centre. For an X-aligned ruin
            // at x=100 this covers px 35 to 165 with pz fixed.
            for (int a = -65; a <= 65; a++) {
                int px = x + (r.alongX() ? a : 0), pz = z + (r.alongX() ? 0 : a);
                // A solid natural block five above the deck means the generator had to cut through
                // rock here. That makes this the obstacle whose carving is verified later.
                if (terrain.solid(terrain.column(px, pz), r.y() + 5)) {
                    found = r; collision = new BlockPos(px, r.y() + 5, pz); break find;
                }
            }
        }
        helper.assertTrue(found != null, "A naturally obstructed causeway exists in the test terrain");
        // Effectively final copies so the tick lambda below can capture them.
        Terrain.Ruin ruin = found; BlockPos obstacle = collision;
        ChunkPos chunk = ChunkPos.containing(obstacle);
        // The column sits 59 blocks back along the axis and 11 to the side. For an X-aligned ruin
        // at (100, y, 200) it lands at (41, y, 211).
        BlockPos column = new BlockPos(ruin.x() + (ruin.alongX() ? -59 : 11),
                ruin.y(), ruin.z() + (ruin.alongX() ? 11 : -59));
        // The pier uses the same along offset as the column but stays on the route's centre line.
        BlockPos pier = new BlockPos(ruin.x() + (ruin.alongX() ? -59 : 0), ruin.y(),
                ruin.z() + (ruin.alongX() ? 0 : -59));
        ChunkPos supportChunk = ChunkPos.containing(column);
        List<BlockPos> samples = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            // Seven evenly spaced along positions from minA to maxA inclusive, using integer
            // division. With minA -70 and maxA 70, i=3 gives 0 and i=6 gives 70, so both ramp ends
            // are sampled.
            int a = ruin.minA() + (ruin.maxA() - ruin.minA()) * i / 6;
            samples.add(new BlockPos(ruin.worldX(a, 0), ruin.deckY(a), ruin.worldZ(a, 0)));
        }
        Set<ChunkPos> chunks = new HashSet<>(); chunks.add(chunk); chunks.add(supportChunk);
        samples.forEach(p -> chunks.add(ChunkPos.containing(p)));
        // Adds the chunks at lateral offsets ±10 at along -59. They cover the corbel area checked
        // near the end.
        for (int side : new int[]{-1, 1}) chunks.add(ChunkPos.containing(
                new BlockPos(ruin.worldX(-59, side * 10), ruin.y(), ruin.worldZ(-59, side * 10))));
        // Each forced ticket loads a radius of 2 chunks around its centre. allOf completes only
        // when every load has completed.
        CompletableFuture<Void> future = CompletableFuture.allOf(chunks.stream()
                .map(c -> level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, c, 2))
                .toArray(CompletableFuture[]::new));
        helper.addCleanup(passed -> chunks.forEach(c -> level.getChunkSource()
                .removeTicketWithRadius(TicketType.FORCED, c, 2)));
        // A one-element array serves as a mutable flag inside the lambda so the checks run on one
        // tick only.
        boolean[] done = {false};
        helper.onEachTick(() -> {
            // Pauses the server thread for about 5 ms on every tick, including ticks after the
            // checks have run.
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !future.isDone()) return;
            // join rethrows if any chunk load failed. The flag is set before the assertions, so
            // later ticks return early.
            future.join(); done[0] = true;
            // A 17 by 11 window centred on the obstacle. Each column must be air up to the vault
            // height for its lateral offset and solid at deck level.
            for (int a = -8; a <= 8; a++) for (int b = -5; b <= 5; b++) {
                int x = obstacle.getX() + (ruin.alongX() ? a : b);
                int z = obstacle.getZ() + (ruin.alongX() ? b : a);
                for (int dy = 1; dy <= Terrain.vaultHeight(b); dy++) helper.assertTrue(
                        level.getBlockState(new BlockPos(x, ruin.y() + dy, z)).isAir(),
                        "Generated passage crosses a natural pillar without obstructions");
                helper.assertTrue(!level.getBlockState(new BlockPos(x, ruin.y(), z)).isAir(),
                        "Continuous bridge deck");
            }
            // Every block from the slice's ground up to its column top, inclusive, must be filled.
            Terrain.HallSlice slice = terrain.hallSlice(ruin, column.getX(), column.getZ());
            for (int y = slice.ground(); y <= slice.columnTop(); y++) helper.assertTrue(
                    !level.getBlockState(new BlockPos(column.getX(), y, column.getZ())).isAir(),
                    "Generated column is grounded and continuous");
            // The pier must be solid from the natural floor of its column up to the deck height,
            // inclusive.
            for (int y = terrain.column(pier.getX(), pier.getZ()).floor(); y <= ruin.y(); y++)
                helper.assertTrue(!level.getBlockState(new BlockPos(pier.getX(), y, pier.getZ())).isAir(),
                        "Generated bridge pier meets terrain");
            for (BlockPos sample : samples) for (int b = -5; b <= 5; b++) {
                // The lateral offset goes on Z for an X-aligned route and on X otherwise.
                BlockPos floor = sample.offset(ruin.alongX() ? 0 : b, 0, ruin.alongX() ? b : 0);
                helper.assertTrue(!level.getBlockState(floor).isAir() && level.getFluidState(floor).isEmpty(),
                        "Paved long-distance route sample including both ramp ends");
                for (int dy = 1; dy <= Terrain.vaultHeight(b); dy++)
                    helper.assertTrue(level.getBlockState(floor.above(dy)).isAir(),
                            "Clear dry long-distance route including ramps");
            }
            // Lateral ±6 lies just outside the ±5 paved floor. The deck-level block and the one
            // above it must both match the masonry that ruinBlock expects, and that material must
            // be positive.
            for (BlockPos sample : samples) for (int b : new int[]{-6, 6}) {
                // Recovers the along coordinate from the sample's world position so the edge is
                // computed on the same cross-section.
                int a = ruin.along(sample.getX(), sample.getZ());
                BlockPos edge = new BlockPos(ruin.worldX(a, b), ruin.deckY(a), ruin.worldZ(a, b));
                for (int dy = 0; dy <= 1; dy++) {
                    int material = terrain.ruinBlock(ruin, edge.getX(), edge.getY() + dy, edge.getZ());
                    helper.assertTrue(material > 0 && level.getBlockState(edge.above(dy))
                            .equals(MoriaGenerator.masonry(material)),
                            "Continuous paved edge and parapet, including ramps and tunnel transitions");
                }
            }
            // Four along positions around -59, on both sides, lateral 6 to 10, and the two layers
            // below the deck.
            for (int a = -60; a <= -57; a++) for (int side : new int[]{-1, 1}) for (int b = 6; b <= 10; b++) {
                int x = ruin.worldX(a, side * b), z = ruin.worldZ(a, side * b);
                for (int dy : new int[]{-1, -2}) {
                    int y = ruin.deckY(a) + dy, material = terrain.ruinBlock(ruin, x, y, z);
                    helper.assertTrue(material > 0 && level.getBlockState(new BlockPos(x, y, z))
                            .equals(MoriaGenerator.masonry(material)),
                            "Generated stone corbel continuously joins the deck to both pillars across chunk boundaries");
                }
            }
            // The avenue length counts both ends, so it is maxA - minA + 1.
            Moria.LOG.info("MORIA HALL PASS: {}-block avenue sampled in seven distant sections including both ramp ends; clear vault, continuous deck, grounded columns and piers, continuous lateral stone corbels", ruin.maxA() - ruin.minA() + 1);
            helper.succeed();
        });
    }
}
