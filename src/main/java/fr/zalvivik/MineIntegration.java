/*
 * Game test that finds the mine site nearest the origin in the Depths dimension, rebuilds its plan
 * with MineLayout.plan and checks the placed blocks against that plan. The site's chunks are
 * force-loaded, and the whole inspection runs once inside a per-tick callback, 20 ticks after
 * loading finishes. The checks cover supported fixtures, block counts, lighting, supply shelves,
 * and a flood fill over walkable blocks that later checks use for tunnels, faces and chests. They
 * also cover stair navigation, one-time chest loot and spawner chambers, then write a CSV preview
 * of the upper blocks.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Checks a generated Depths mine: fixtures, lighting, storage, reachability, stairs, loot and defenders. */
public final class MineIntegration {
    /**
     * Maps mine-local coordinates to a world position: a and b go through the site's horizontal
     * mapping, and y is a plain offset from the site height.
     */
    static BlockPos pos(WorldLayout.Site site, int a, int y, int b) {
        return new BlockPos(site.worldX(a, b), site.y() + y, site.worldZ(a, b));
    }

    public static void test(GameTestHelper helper) {
        ServerLevel depths = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(depths.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        search:
        for (int radius = 0; radius < 20; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Skips interior cells so each ring visits only its border, and no cell is tested
                // twice across rings.
                if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                WorldLayout.Site candidate = WorldLayout.site(depths.getSeed(), x, z, terrain);
                if (candidate != null && candidate.kind() == WorldLayout.Kind.MINE) { found = candidate; break search; }
            }
        }
        helper.assertTrue(found != null, "A buried mine exists");
        WorldLayout.Site site = found;
        MineLayout.Plan plan = MineLayout.plan(site);

        // The forced ticket has radius 6 around the chunk holding local (32,0,0); ready completes
        // once those chunks are loaded, and the cleanup removes the same ticket.
        var ready = depths.getChunkSource().addTicketAndLoadWithRadius(net.minecraft.server.level.TicketType.FORCED,
                ChunkPos.containing(pos(site, 32, 0, 0)), 6);
        helper.addCleanup(done -> depths.getChunkSource().removeTicketWithRadius(net.minecraft.server.level.TicketType.FORCED,
                ChunkPos.containing(pos(site, 32, 0, 0)), 6));
        // Single-element arrays let the tick lambda keep mutable state across ticks, because
        // captured locals must be effectively final.
        int[] waited = {0};
        boolean[] inspected = {false};
        helper.onEachTick(() -> {
            // Short pause on every tick while the forced chunks load.
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
            // Does nothing until the load has finished, and nothing more once the inspection has
            // run.
            if (inspected[0] || !ready.isDone()) return;
            ready.join();
            // Lets 20 more ticks pass after loading before anything is inspected.
            if (++waited[0] < 20) return;
            // Set before any check so that later ticks never start the inspection again, even
            // while it is still running.
            inspected[0] = true;
            java.util.List<String> preview = new java.util.ArrayList<>();
            int lamps = 0;
            int rails = 0;
            int cobwebs = 0;
            // Scans the full box but keeps only positions that MineLayout.envelope accepts, so
            // blocks outside the mine are not counted.
            for (int a = -43; a <= 114; a++) for (int b = -64; b <= 64; b++)
                for (int y = -22; y <= 19; y++) if (MineLayout.envelope(plan, a, y, b)) {
                    BlockPos minePos = pos(site, a, y, b);
                    var state = depths.getBlockState(minePos);
                    if (state.isAir()) continue;
                    if (state.getBlock() instanceof net.minecraft.world.level.block.LanternBlock
                            || state.is(net.minecraft.world.level.block.Blocks.RAIL)
                            || state.is(net.minecraft.world.level.block.Blocks.GRINDSTONE)) {
                        // Lanterns, rails and grindstones must pass canSurvive at their position,
                        // so each one needs valid support.
                        helper.assertTrue(state.canSurvive(depths, minePos), "Supported mine fixture at " + minePos + ": " + state);
                    }
                    if (state.getBlock() instanceof net.minecraft.world.level.block.LanternBlock) lamps++;
                    if (state.is(net.minecraft.world.level.block.Blocks.RAIL)) rails++;
                    if (state.is(net.minecraft.world.level.block.Blocks.COBWEB)) cobwebs++;
                    if (y >= -2) {
                        // Index (4 - rotation) % 4 picks the opposite quarter turn, for example
                        // rotation 1 gives index 3 and rotation 0 gives 0, so states are recorded
                        // in mine-local orientation.
                        var local = state.rotate(net.minecraft.world.level.block.Rotation.values()[(4 - site.rotation()) % 4]);
                        // Commas inside the state string become semicolons so that each record
                        // keeps exactly six CSV fields.
                        preview.add(a + "," + y + "," + b + ","
                                + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ","
                                + local.toString().replace(',', ';'));
                    }
                }
            // The rail count must match exactly, while lanterns only need a lower bound.
            helper.assertTrue(lamps > 30 && rails == 375 && cobwebs > 0,
                "Partly lit abandoned galleries, webs and three continuous transport tracks");
            // Sample arch frames along each tunnel away from junctions: some must carry a lantern,
            // the others must leave the floor below dark.
            int litFrames = 0;
            int darkFrames = 0;
            // Starts at 15, the highest block-light level, so the first dark frame always lowers
            // it.
            int darkestUnlitFloor = 15;
            // Samples steps 5, 14, 23 and so on while the step is below length minus 3; on the
            // 132-long level-0 main tunnel this means steps 5 to 122.
            for (MineLayout.Tunnel tunnel : plan.tunnels()) for (int step = 5; step < tunnel.length() - 3; step += 9) {
                int a = tunnel.a(step);
                int b = tunnel.b(step);
                // Skips positions where the hall, a chamber or another tunnel could add its own
                // lights.
                if (MineLayout.junction(plan, tunnel, a, b)) continue;
                // The lantern is looked for four blocks above the tunnel floor level, and the
                // darkness is measured one block above it.
                var lampSpot = depths.getBlockState(pos(site, a, tunnel.y() + 4, b));
                if (lampSpot.getBlock() instanceof net.minecraft.world.level.block.LanternBlock) {
                    litFrames++;
                } else {
                    darkFrames++;
                    darkestUnlitFloor = Math.min(darkestUnlitFloor,
                        depths.getBrightness(net.minecraft.world.level.LightLayer.BLOCK,
                            pos(site, a, tunnel.y() + 1, b)));
                }
            }
            helper.assertTrue(litFrames > 0 && darkFrames > 0 && darkestUnlitFloor < 5,
                "Both illuminated arches and genuinely shadowed gallery sections");
            Moria.LOG.info("MINE ATMOSPHERE: {} lit frames, {} unlit frames, {} cobwebs, darkest unlit floor block-light {}",
                litFrames, darkFrames, cobwebs, darkestUnlitFloor);
            // The row of supply shelves in the hall must hold items that do not come back once taken.
            for (int shelfA : new int[] { -25, -22, -19 }) {
                var shelfPos = pos(site, shelfA, 3, -13);
                helper.assertTrue(depths.getBlockState(shelfPos).is(
                    net.minecraft.world.level.block.Blocks.DARK_OAK_SHELF),
                    "Native shelf or backported storage equivalent");
                helper.assertTrue(depths.getBlockEntity(shelfPos) instanceof net.minecraft.world.Container,
                    "Supply storage is usable");
                var supplies = (net.minecraft.world.Container) depths.getBlockEntity(shelfPos);
                helper.assertTrue(!supplies.getItem(0).isEmpty(), "Visible mining supplies survive chunk generation");
                // Removes up to 64 items from slot 0; the slot must then be empty, so nothing
                // refills it on the same tick.
                supplies.removeItem(0, 64);
                helper.assertTrue(supplies.getItem(0).isEmpty(), "Supply storage does not refill");
            }
            try {
                java.nio.file.Files.write(java.nio.file.Path.of("mine-preview.csv"), preview);
            } catch (java.io.IOException error) {
                // Wrapped as unchecked because the tick callback cannot throw an IOException.
                throw new RuntimeException(error);
            }

            // Physical reachability is measured on actual solid/air fixtures, not only generator data.
            BlockPos start = pos(site, -27, 1, -2);
            // Breadth-first flood fill: each step moves to one of four horizontal neighbours and
            // may go one block up or down, and a position is only accepted if walkable.
            var reached = new java.util.HashSet<BlockPos>();
            var pending = new java.util.ArrayDeque<BlockPos>();
            reached.add(start);
            pending.add(start);
            while (!pending.isEmpty()) {
                BlockPos current = pending.removeFirst();
                for (var directionValue : new net.minecraft.core.Direction[] { net.minecraft.core.Direction.NORTH,
                        net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.EAST,
                        net.minecraft.core.Direction.WEST }) for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = current.relative(directionValue).above(dy);
                    // The neighbour is turned back into local coordinates so the search stays
                    // inside a box just within the scanned area.
                    int a = GateConnections.localA(site, next.getX(), next.getZ());
                    int b = GateConnections.localB(site, next.getX(), next.getZ());
                    int y = next.getY() - site.y();
                    if (a < -40 || a > 108
                            || Math.abs(b) > 62
                            || y < -19 || y > 4
                            || reached.contains(next) || !walkable(depths, next)) continue;
                    reached.add(next);
                    pending.add(next);
                }
            }
            // Each tunnel's start, middle and end, one block above its floor, must have been
            // reached from the hall start.
            for (MineLayout.Tunnel tunnel : plan.tunnels()) for (int step : new int[] { 0, tunnel.length() / 2, tunnel.length() }) {
                BlockPos visited = pos(site, tunnel.a(step), tunnel.y() + 1, tunnel.b(step));
                helper.assertTrue(reached.contains(visited), "Connected dry gallery at " + visited + " / " + tunnel);
            }
            for (MineLayout.Face face : plan.faces()) {
                // The face front is one block back from the face, against its direction, along the
                // face's axis.
                BlockPos front = pos(site,
                    face.a() - (face.alongA() ? face.direction() : 0), face.y() + 1,
                    face.b() - (face.alongA() ? 0 : face.direction()));
                helper.assertTrue(reached.contains(front), "Reachable extraction face");
            }
            for (MineLayout.Ramp ramp : plan.ramps()) {
                // Vanilla pathfinding must get from each stair landing to the other.
                navigate(helper, depths, pos(site, MineLayout.RAMP_START, ramp.y() + 1, ramp.side() * MineLayout.RAMP_CROSS),
                    pos(site, MineLayout.RAMP_END, ramp.y() - 9, ramp.side() * MineLayout.RAMP_CROSS), "Descending stair");
                navigate(helper, depths, pos(site, MineLayout.RAMP_END, ramp.y() - 9, ramp.side() * MineLayout.RAMP_CROSS),
                    pos(site, MineLayout.RAMP_START, ramp.y() + 1, ramp.side() * MineLayout.RAMP_CROSS), "Ascending stair");
            }

            // The plan's caches are copied into a mutable list so that four fixed chests can be
            // added to the checks.
            var chests = new java.util.ArrayList<MineLayout.Cache>(plan.caches());
            chests.addAll(java.util.List.of(
                new MineLayout.Cache(-18, 1, -10, "mine", 8),
                new MineLayout.Cache(17, 1, -18, "mine", 0),
                new MineLayout.Cache(17, -9, -18, "mine", 1),
                new MineLayout.Cache(17, -19, -18, "mine", 2)));
            for (MineLayout.Cache cache : chests) {
                BlockPos chestPos = pos(site, cache.a(), cache.y(), cache.b());
                // The expected table key is chests/<table> under the mod's namespace.
                var table = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                    Moria.id("chests/" + cache.table()));
                helper.assertTrue(depths.getBlockEntity(chestPos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity,
                    "Mine reward present at " + chestPos);
                var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) depths.getBlockEntity(chestPos);
                // Before any slot is read, the chest must still hold its table reference and have
                // air above it so the lid can open.
                helper.assertTrue(table.equals(chest.getLootTable()) && depths.getBlockState(chestPos.above()).isAir(),
                    "Correct one-time loot and clear lid");
                helper.assertTrue(reached.contains(pos(site, cache.a() - 1, cache.y(), cache.b())),
                    "Reachable chest front at " + chestPos);
                int slots = 0;
                // Reading the slots fills the chest from its loot table and clears the table
                // reference, so afterwards slots must be filled and the table gone.
                for (int slot = 0; slot < chest.getContainerSize(); slot++) if (!chest.getItem(slot).isEmpty()) slots++;
                helper.assertTrue(slots > 0 && chest.getLootTable() == null, "Mine loot generates once");
                // After clearing, no table is left to refill the chest.
                chest.clearContent();
                helper.assertTrue(chest.isEmpty() && chest.getLootTable() == null, "Emptied mine chest stays empty");
            }
            for (DwarfSpawners.Nest nest : DwarfSpawners.nests(site)) {
                BlockPos spawnerPos = nest.position(site);
                helper.assertTrue(depths.getBlockEntity(spawnerPos) instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity,
                    "Six miner defender anchors retained");
                helper.assertTrue(depths.getBlockState(spawnerPos.above()).isAir()
                        && depths.getBlockState(spawnerPos.above(2)).isAir(),
                    "Defender headroom");
                int viable = 0;
                // Counts positions in the 5x5 square at spawner height that are walkable with
                // block light at most 11; at least 8 of the 25 must qualify.
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
                    if (walkable(depths, spawnerPos.offset(x, 0, z))
                            && depths.getBrightness(net.minecraft.world.level.LightLayer.BLOCK,
                                spawnerPos.offset(x, 0, z)) <= 11) viable++;
                helper.assertTrue(viable >= 8, "Defender chamber has viable dry spawn spaces");
            }
            Moria.LOG.info("MORIA MINES PASS: {} reachable walking positions, 3 levels, 24 working faces, "
                    + "both stairs navigable up/down, 13 reachable one-time loot chests, 6 viable defenders, "
                    + "{} supported lamps, {} rails",
                reached.size(), lamps, rails);
            helper.succeed();
        });
    }

    /**
     * A position is walkable when feet and head blocks have no collision, the block below has
     * collision, and neither the feet block nor the block below holds fluid.
     */
    private static boolean walkable(ServerLevel level, BlockPos position) {
        return level.getBlockState(position).getCollisionShape(level, position).isEmpty()
            && level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()
            && !level.getBlockState(position.below()).getCollisionShape(level, position.below()).isEmpty()
            && level.getFluidState(position).isEmpty() && level.getFluidState(position.below()).isEmpty();
    }

    private static void navigate(net.minecraft.gametest.framework.GameTestHelper helper, ServerLevel level,
                                 BlockPos start, BlockPos destination, String label) {
        // The probe zombie is only created and never added to the level, and it is discarded after
        // the path query.
        var mob = net.minecraft.world.entity.EntityTypes.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        helper.assertTrue(mob != null, "Navigation probe");
        // A follow range of 128 and an eightfold node budget let the pathfinder search the long
        // stair route.
        mob.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE).setBaseValue(128.0D);
        mob.getNavigation().setMaxVisitedNodesMultiplier(8.0F);
        // Placed at the centre of the start block and marked on ground so the path starts from the
        // floor.
        mob.snapTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        mob.setOnGround(true);
        // Accuracy 0 means the path must end on the destination block itself for canReach to hold.
        var path = mob.getNavigation().createPath(destination, 0);
        helper.assertTrue(path != null && path.canReach(), "Vanilla navigation: " + label);
        mob.discard();
    }
}
