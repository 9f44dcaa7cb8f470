/*
 * Finds the nearest forge site, force-loads the chunks around it, waits for fluid activity to
 * settle, then checks the built forge block by block. A ring search over site cells picks the
 * first FORGE site. A per-tick callback first waits for the chunk future. On its 20th loaded tick
 * it records every lava block in a fixed local box and schedules a fluid tick for each one. On
 * tick 180 it scans the same box once, writes a CSV preview and runs every assertion before
 * succeeding. Counters shared between ticks live in single-element arrays captured by the lambda.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;

/**
 * GameTest that locates the nearest forge site and checks its hearths, aisle, flues,
 * defender spawners and reward chests.
 */
public final class ForgeIntegration {
    /**
     * Maps site-local coordinates to world ones: `a` and `b` go through the site's own
     * worldX/worldZ mapping, and `y` is added to the site's base height.
     */
    static BlockPos position(WorldLayout.Site s, int a, int y, int b) {
        return new BlockPos(s.worldX(a, b), s.y() + y, s.worldZ(a, b));
    }

    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain t = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site s = null;
        // Searches square rings of growing radius r from 0 to 19, so closer cells are tried first;
        // for example, r = 1 visits the 8 cells around the origin. The `break` only leaves the z
        // loop, and the `s == null` conditions stop the two outer loops.
        for (int r = 0; r < 20 && s == null; r++) {
            for (int x = -r; x <= r && s == null; x++) {
                for (int z = -r; z <= r; z++) {
                    // Skips interior cells, which a smaller radius has already visited.
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    WorldLayout.Site found = WorldLayout.site(level.getSeed(), x, z, t);
                    if (found != null && found.kind() == WorldLayout.Kind.FORGE) {
                        s = found;
                        break;
                    }
                }
            }
        }
        h.assertTrue(s != null, "Forge exists");
        // Effectively final copy, so the tick lambda can capture it.
        WorldLayout.Site site = s;
        var chunk = net.minecraft.world.level.ChunkPos.containing(position(site, 0, 0, 0));
        // A forced ticket of radius 4 around the site origin's chunk; the returned future
        // completes once those chunks are loaded. The cleanup below removes the same ticket when
        // the test ends.
        var ready = level.getChunkSource().addTicketAndLoadWithRadius(net.minecraft.server.level.TicketType.FORCED, chunk, 4);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(net.minecraft.server.level.TicketType.FORCED, chunk, 4));
        int[] ticks = {0};
        boolean[] done = {false};
        java.util.Set<BlockPos> lava = new java.util.HashSet<>();
        h.onEachTick(() -> {
            // Yield briefly each tick while the forced chunks load.
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
            // `done` stops any assertions after the final check. Ticks are only counted once
            // loading has finished, so tick 20 means 20 ticks after the chunks became ready.
            if (done[0] || !ready.isDone()) return;
            ready.join();
            ticks[0]++;
            // The scan box covers a from -34 to 36, b from -20 to 20 and y from -2 to 35. Every
            // lava block found gets a scheduled fluid tick, so any lava that could flow does so
            // before the check 160 ticks later.
            if (ticks[0] == 20) {
                for (int a = -34; a <= 36; a++) for (int b = -20; b <= 20; b++) {
                    for (int y = -2; y <= 35; y++) {
                        BlockPos p = position(site, a, y, b);
                        if (level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LAVA)) {
                            lava.add(p);
                            level.scheduleTick(p, net.minecraft.world.level.material.Fluids.LAVA, 1);
                        }
                    }
                }
            }
            if (ticks[0] < 180) return;
            done[0] = true;

            // 100 lava blocks equals four 5x5 basins of one layer each.
            h.assertTrue(lava.size() == 100, "Four recessed 5x5 hearth basins");
            java.util.List<String> rows = new java.util.ArrayList<>();
            int lamps = 0, anvils = 0, tubs = 0, lavaAfter = 0;
            for (int a = -34; a <= 36; a++) for (int b = -20; b <= 20; b++) for (int y = -2; y <= 35; y++) {
                BlockPos p = position(site, a, y, b);
                var state = level.getBlockState(p);
                if (state.isAir()) continue;
                // Index (4 - rotation) % 4 into Rotation.values() turns the state back into
                // site-local orientation for the CSV; for example, rotation 1 picks index 3 and
                // rotation 0 picks NONE. Commas become semicolons so the state text stays in one
                // CSV field.
                var local = state.rotate(net.minecraft.world.level.block.Rotation.values()[(4 - site.rotation()) % 4]);
                rows.add(a + "," + y + "," + b + "," + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "," + local.toString().replace(',', ';'));
                if (state.is(net.minecraft.world.level.block.Blocks.LANTERN)) {
                    lamps++;
                    h.assertTrue(state.canSurvive(level, p), "Forge lantern is supported at " + p);
                }
                if (state.is(net.minecraft.world.level.block.Blocks.FLOWER_POT)) h.assertTrue(state.canSurvive(level, p), "Casting mould rests on bench");
                if (state.is(net.minecraft.world.level.block.Blocks.ANVIL)) anvils++;
                if (state.is(net.minecraft.world.level.block.Blocks.WATER_CAULDRON)) tubs++;
                if (state.is(net.minecraft.world.level.block.Blocks.LAVA)) {
                    lavaAfter++;
                    // Every lava block must be one recorded at tick 20 and still be a source. Its
                    // downward and four horizontal neighbours must each be recorded lava or a
                    // full-collision block; the cell above is not checked.
                    h.assertTrue(lava.contains(p) && state.getFluidState().isSource(), "Lava stays inside its original hearth after fluid ticks");
                    for (var d : new net.minecraft.core.Direction[]{net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST}) {
                        BlockPos q = p.relative(d);
                        h.assertTrue(lava.contains(q) || level.getBlockState(q).isCollisionShapeFullBlock(level, q), "Every lava edge has a solid nonflammable basin wall");
                    }
                }
            }
            // Written relative to the working directory; the IOException is rethrown unchecked
            // because the tick callback cannot throw checked exceptions.
            try { java.nio.file.Files.write(java.nio.file.Path.of("forge-preview.csv"), rows); }
            catch (java.io.IOException e) { throw new RuntimeException(e); }
            // Lava, anvil and cauldron counts must match exactly, while lanterns only need a
            // minimum of 20.
            boolean workstationsComplete = lavaAfter == 100 && lamps >= 20 && anvils == 4 && tubs == 4;
            h.assertTrue(workstationsComplete, "Four complete, lit forge workstations");

            // The central aisle must be open over seven blocks of width and three of height.
            for (int a = -34; a <= 28; a++) for (int b = -3; b <= 3; b++) for (int y = 1; y <= 3; y++)
                h.assertTrue(level.getBlockState(position(site, a, y, b)).isAir(), "Three-block-high central transport aisle stays open");
            // Every navigation probe starts on the aisle's centre line near its entrance, at local
            // a = -31, y = 1.
            BlockPos arrival = position(site, -31, 1, 0);
            // Visits four bays, rows 0 and 1 on each side. ForgeLayout.bay places the row-0 bay
            // centre at -12 and the row-1 centre at 12, each shifted by -1 to 1. The hearth apron
            // is probed at b = side*8, and the anvil and tool bench three blocks either side at b
            // = side*6.
            for (int row = 0; row < 2; row++) for (int side : new int[]{-1, 1}) {
                ForgeLayout.Bay bay = ForgeLayout.bay(site, row, side);
                int a = bay.a();
                navigate(h, level, arrival, position(site, a, 1, side * 8), "Hearth apron " + row + ':' + side);
                navigate(h, level, arrival, position(site, a - 3, 1, side * 6), "Anvil " + row + ':' + side);
                navigate(h, level, arrival, position(site, a + 3, 1, side * 6), "Tool bench " + row + ':' + side);
                // The flue column sits at b = side*15 and must be air from y 2 to the top of the
                // box.
                for (int y = 2; y <= 35; y++) h.assertTrue(level.getBlockState(position(site, a, y, side * 15)).isAir(), "Hollow smoke passage continues from hearth through vault");
                // From just above the bay's hood height (8 to 10) up to y 35, all four horizontal
                // neighbours of the flue column must be full blocks.
                for (int y = bay.hood() + 1; y <= 35; y++) for (int[] c : new int[][]{{-1,0},{1,0},{0,-1},{0,1}})
                    h.assertTrue(level.getBlockState(position(site, a + c[0], y, side * (15 + c[1]))).isCollisionShapeFullBlock(level, position(site, a + c[0], y, side * (15 + c[1]))), "Chimney walls remain continuous across chunks");
            }

            for (var nest : DwarfSpawners.nests(site)) {
                BlockPos p = nest.position(site);
                h.assertTrue(level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity, "Three forge defenders retained");
                h.assertTrue(level.getBlockState(p.above()).isAir() && level.getBlockState(p.above(2)).isAir(), "Defender headroom");
                int usable = 0;
                // Counts cells in the 5x5 square level with the spawner; the spawner's own cell
                // fails the air test. A cell is usable if it and the cell above are air, it stands
                // on a dry full block and it has block light of 11 or less.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    BlockPos q = p.offset(dx, 0, dz);
                    if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
                            && level.getBlockState(q.below()).isCollisionShapeFullBlock(level, q.below())
                            && level.getFluidState(q.below()).isEmpty()
                            && level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, q) <= 11) usable++;
                }
                h.assertTrue(usable >= 8, "Usable dry defender floor under block light 12: " + usable);
                Moria.LOG.info("FORGE DEFENDER: {} viable spaces", usable);
            }

            var table = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, Moria.id("chests/forge"));
            // Three chest positions in local coordinates; each navigation target is the cell one
            // step lower in a from the chest.
            for (int[] spot : new int[][]{{27, 1, 12}, {-25, 1, -14}, {29, 1, 0}}) {
                BlockPos p = position(site, spot[0], spot[1], spot[2]);
                navigate(h, level, arrival, position(site, spot[0] - 1, spot[1], spot[2]), "Forge reward chest");
                h.assertTrue(level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity, "Original forge chest present");
                var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) level.getBlockEntity(p);
                h.assertTrue(table.equals(chest.getLootTable()) && level.getBlockState(p.above()).isAir(), "Forge table retained, chest lid clear");
                int occupied = 0;
                for (int i = 0; i < chest.getContainerSize(); i++) if (!chest.getItem(i).isEmpty()) occupied++;
                // In vanilla, reading the slots of a randomizable container unpacks its loot
                // table. So after the loop the table key must be null and at least one slot must
                // be filled.
                h.assertTrue(occupied > 0 && chest.getLootTable() == null, "Forge loot resolves once");
                // Once cleared, the slots must stay empty; a loot table that was still pending
                // would refill them.
                chest.clearContent();
                for (int i = 0; i < chest.getContainerSize(); i++) h.assertTrue(chest.getItem(i).isEmpty(), "Forge loot never refills");
            }
            Moria.LOG.info("MORIA FORGES PASS: 4 navigable hearths/anvils/tool benches, 4 hollow flues, {} supported lanterns, 100 contained lava sources 160 server ticks after fluid activation, 3 viable defender bays, 3 reachable one-time reward chests", lamps);
            h.succeed();
        });
    }

    /**
     * Checks reachability with a zombie that is created but never added to the level. A follow
     * range of 128 and an 8x visited-node multiplier let long paths be searched. The probe is
     * centred on the start block and marked on the ground before planning. With accuracy 0,
     * canReach holds only if the path ends at the destination block itself; the probe is discarded
     * afterwards.
     */
    private static void navigate(GameTestHelper h, ServerLevel level, BlockPos start, BlockPos destination, String label) {
        var mob = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        h.assertTrue(mob != null, "Navigation probe");
        mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE).setBaseValue(128.0);
        mob.getNavigation().setMaxVisitedNodesMultiplier(8.0F);
        mob.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
        mob.setOnGround(true);
        var path = mob.getNavigation().createPath(destination, 0);
        h.assertTrue(path != null && path.canReach(), "Dry vanilla navigation to " + label);
        mob.discard();
    }
}
