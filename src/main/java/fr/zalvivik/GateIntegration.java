/*
 * Runs a game test that finds a generated gate site near the origin of the depths dimension and
 * checks that its structure, paths and loot came out as planned. The private test method scans
 * rings of grid cells for a gate whose link matches the requested case, force-loads the gate's
 * chunks and its connection's chunks, and then waits. A tick callback does the inspection exactly
 * once, after every load has finished and 30 more ticks have passed. That inspection writes a CSV
 * preview, asserts terrain, paving, clearance, lanterns, spawners and chests, and proves each
 * route walkable with throwaway zombie pathfinding probes.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

public final class GateIntegration {
    /**
     * Maps site-local coordinates to a world position: a and b go through the site's own
     * rotation-aware axes, and y is an offset from the site's base height.
     */
    static BlockPos position(WorldLayout.Site s, int a, int y, int b) {
        return new BlockPos(s.worldX(a, b), s.y() + y, s.worldZ(a, b));
    }

    /**
     * Surface case: accepts only a gate whose link has no underground destination, so the avenue
     * branch is checked.
     */
    public static void test(GameTestHelper h) {
        test(h, false);
    }

    /**
     * Underground case: accepts a gate whose link has a destination of any kind.
     */
    public static void underground(GameTestHelper h) {
        test(h, true);
    }

    /**
     * Underground case narrowed to gates that lead into a mine.
     */
    public static void mine(GameTestHelper h) {
        test(h, true, WorldLayout.Kind.MINE);
    }

    private static void test(GameTestHelper h, boolean underground) {
        test(h, underground, null);
    }

    /**
     * Passing null for the destination kind means any destination kind is accepted.
     */
    private static void test(GameTestHelper h, boolean underground, WorldLayout.Kind destination) {
        var level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        var terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        // Walks square rings of grid cells outward from (0,0), up to radius 32, and breaks out of
        // all three loops at the first match, so the nearest ring wins.
        search:
        for (int r = 0; r <= 32; r++)
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++) {
                    // Keeps only cells on the ring's border; for r = 1 that is the 8 cells around
                    // the centre, and r = 0 yields (0,0) alone.
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    long key = Terrain.hash(level.getSeed() + 712931L, x, z);
                    double roll = Terrain.unit(Terrain.hash(key, 3, 0));
                    // This cheap hash roll rejects most cells before the costlier site and terrain
                    // evaluation runs; only rolls in [0.43, 0.59) go on.
                    if (roll < .43 || roll >= .59) continue;
                    var site = WorldLayout.site(level.getSeed(), x, z, terrain);
                    if (site != null
                        && site.kind() == WorldLayout.Kind.GATE
                        && (terrain.gateLink(site).destination() != null) == underground
                        && (destination == null || terrain.gateLink(site).destination().kind() == destination)) {
                        found = site;
                        break search;
                    }
                }
        h.assertTrue(found != null, "Surface gate discoverable within command radius");
        var site = found;
        var link = terrain.gateLink(site);
        h.assertTrue(link != null, "Gate has a generated destination");
        Moria.LOG.info("GATE LINK: {}", link);
        Moria.LOG.info("GATE SITE: {}", site);
        // The core ticket is centred on the chunk holding the arch point (a = 12) and loads a
        // radius of 6 chunks around it; the cleanup releases the same ticket when the test ends.
        ChunkPos chunk = ChunkPos.containing(position(site, 12, 0, 0));
        var core = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 6);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 6));
        var connectionChunks = new HashSet<ChunkPos>();
        // Samples the connection area every 8 blocks, from a = 40 to 312 and b = ±240. Wherever
        // the link covers a sample, the 3x3 chunk block around it is queued; the HashSet drops
        // chunks that overlapping samples add twice.
        for (int a = 40; a <= 312; a += 8)
            for (int b = -240; b <= 240; b += 8) {
                int x = site.worldX(a, b);
                int z = site.worldZ(a, b);
                if (link.contains(site, x, z)) {
                    ChunkPos cp = ChunkPos.containing(position(site, a, 0, b));
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            connectionChunks.add(new ChunkPos(cp.x() + dx, cp.z() + dz));
                }
            }
        var futures = new ArrayList<CompletableFuture<?>>();
        futures.add(core);
        for (var extra : connectionChunks) {
            futures.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, extra, 0));
            // Each extra chunk gets its own cleanup so that every radius-0 ticket added here is
            // removed again.
            h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, extra, 0));
        }
        var ready = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        int[] ticks = {0};
        boolean[] done = {false};
        // The callback runs every tick but does real work only once: it returns early until every
        // chunk future is done, then counts 30 further ticks, and the done flag stops any later
        // runs. join rethrows if a chunk load failed.
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !ready.isDone()) return;
            ready.join();
            if (++ticks[0] < 30) return;
            done[0] = true;
            var rows = new ArrayList<String>();
            int lamps = 0;
            // Dumps every non-air block in the box a -60..84, b ±45, up to y 40 into
            // gate-preview.csv, which is written relative to the working directory. Each row holds
            // local a,y,b, the block id and its state. Commas inside the state are replaced with
            // semicolons so the CSV columns stay aligned.
            for (int a = -60; a <= 84; a++)
                for (int b = -45; b <= 45; b++)
                    for (int y = GateLayout.SHAPE.bottom(); y <= 40; y++) {
                        var p = position(site, a, y, b);
                        var state = level.getBlockState(p);
                        if (state.isAir()) continue;
                        // Rotates each state back by the complementary quarter-turn index: site
                        // rotation 1 gives index 3, rotation 0 gives index 0. This makes the
                        // preview use one orientation whatever the site rotation.
                        var r = state.rotate(Rotation.values()[(4-site.rotation())%4]);
                        rows.add(a+","+y+","+b+","+ BuiltInRegistries.BLOCK.getKey(state.getBlock())+","+r.toString().replace(',',';'));
                        if (state.is(Blocks.LANTERN)) {
                            lamps++;
                            // Each lantern must be able to survive where it stands, meaning it has
                            // a block holding it up.
                            h.assertTrue(state.canSurvive(level, p), "Gate lantern has a physical support at " + p);
                        }
                    }
            try { Files.write(Path.of("gate-preview.csv"), rows); }
            catch (IOException ex) { throw new RuntimeException(ex); }
            h.assertTrue(lamps >= 20, "Facade, passage and guardrooms have lanterns");
            // On a 2-block lattice over the terrace, the natural floor must lie between site.y -
            // 32 and site.y, and y 36..55 above the terrace must be all air.
            for (int a = -18; a <= 40; a += 2)
                for (int b = -38; b <= 38; b += 2) {
                    var c = terrain.column(site.worldX(a, b), site.worldZ(a, b));
                    h.assertTrue(
                        c.floor() <= site.y()
                        && c.floor() >= site.y() - 32,
                        "Gate terrace remains on the main cavern floor");
                    for (int y = 36; y <= 55; y++)
                        h.assertTrue(level.getBlockState(position(site, a, y, b)).isAir(), "Open air above the complete gate silhouette");
                }
            // Checks the 7-wide approach band from a = -52 to 76 at the height pathY gives. Every
            // column needs dry paving with two air blocks above it, except the arch centre (12,
            // 0). Outside a -16..40 the block 12 above must be air, so the path has no roof there.
            for (int a = -52; a <= 76; a++)
                for (int b = -3; b <= 3; b++) {
                    int y = GateLayout.pathY(site, terrain, a);
                    var p = position(site, a, y, b);
                    h.assertTrue(level.getBlockState(p).isCollisionShapeFullBlock(level, p)
                        && level.getFluidState(p).isEmpty(), "Dry continuous approach paving");
                    if (a != 12 || b != 0) {
                        h.assertTrue(level.getBlockState(p.above()).isAir()
                            && level.getBlockState(p.above(2)).isAir(), "Both sides of the arch remain traversable");
                        if (a < -16 || a > 40)
                            h.assertTrue(level.getBlockState(p.above(12)).isAir(), "Exterior path has no artificial tunnel roof");
                    }
                }
            // The front probe stands one block above the entrance floor, because pathY returns
            // entrance().endY() for any a <= -44, including a = -48.
            var front = position(site, -48, site.entrance().endY() + 1, 0);
            var rear = position(site, 72, GateLayout.pathY(site, terrain, 72) + 1, 0);
            var court = position(site, 33, 1, 0);
            navigate(h, level, front, court, "Front forecourt through arch to rear court");
            navigate(h, level, court, rear, "Rear court to connected approach");
            // Follows the link road from a = 72 to joinA one column at a time. A probe runs from
            // the last checkpoint whenever 32 columns have passed, and again at joinA. With joinA
            // = 150, probes cover 72→104, 104→136 and 136→150.
            int last = 72;
            for (int a = 72; a <= link.joinA(); a++) {
                var p = position(site, a, link.floor(site, a) - site.y(), 0);
                h.assertTrue(level.getBlockState(p).isCollisionShapeFullBlock(level, p)
                    && level.getFluidState(p).isEmpty(), "Connection has continuous dry paving");
                h.assertTrue(level.getBlockState(p.above()).isAir()
                    && level.getBlockState(p.above(2)).isAir(), "Connection has two blocks of clearance");
                if (a - last >= 32 || a == link.joinA()) {
                    navigate(h, level, position(site, last, link.floor(site, last) - site.y() + 1, 0), p.above(), "Connected road segment");
                    last = a;
                }
            }
            // Underground destination: checks the descent floor and collision-free headroom from 8
            // before the entrance end up to the shape front, probing in 32-column segments along b
            // = -2. It then probes 8 blocks into the hall, needs solid rock 6 above the roof, and
            // needs at least one chest inside the shape bounds.
            if (link.destination() != null) {
                var target = link.destination();
                var shape = WorldLayout.shape(target.kind());
                int start = target.entrance().endA() - 8;
                for (int a = start; a <= shape.front(); a++) {
                    int y = WorldLayout.entranceY(shape, target.entrance(), a);
                    var p = position(target, a, y, 0);
                    h.assertTrue(level.getBlockState(p).isCollisionShapeFullBlock(level, p)
                            && level.getFluidState(p).isEmpty(), "Destination entrance floor");
                    h.assertTrue(
                            level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                                    && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty(),
                            "Underground descent is open at " + p + ": " + level.getBlockState(p.above()));
                    if (a - start >= 32 || a == shape.front()) {
                        navigate(h, level, position(target, start, WorldLayout.entranceY(shape, target.entrance(), start) + 1, -2),
                                position(target, a, y + 1, -2), "Descent to furnished underground structure");
                        start = a;
                    }
                }
                navigate(h, level, position(target, shape.front(), 1, -2),
                        position(target, shape.front() + 8, 1, -2), "Entrance into the structure's main hall");
                var roof = position(target, 0, shape.top() + 6, 0);
                h.assertTrue(level.getBlockState(roof).isCollisionShapeFullBlock(level, roof),
                    "Destination has natural rock above its roof");
                int[] rewards = {0};
                for (int a = shape.minA(); a <= shape.maxA(); a++)
                    for (int b = -shape.width(); b <= shape.width(); b++)
                        for (int y = 1; y <= shape.top(); y++)
                            if (level.getBlockEntity(position(target, a, y, b)) instanceof ChestBlockEntity) rewards[0]++;
                h.assertTrue(rewards[0] > 0, "Destination contains real structure loot, not an empty tunnel");
            } else {
                // Surface avenue: each deck column needs dry solid floor and two air blocks above
                // it. For a new avenue the deck may change by at most 1 per step. For an existing
                // avenue only columns within 24 of the join's position along it are checked, and
                // the step rule is waived.
                var avenue = link.avenue();
                int previous = avenue.deckY(avenue.minA());
                for (int a = avenue.minA(); a <= avenue.maxA(); a++) {
                    if (link.existing() && Math.abs(a - avenue.along(site.worldX(link.joinA(), 0), site.worldZ(link.joinA(), 0))) > 24)
                        continue;
                    int y = avenue.deckY(a);
                    var p = new BlockPos(avenue.worldX(a, 0), y, avenue.worldZ(a, 0));
                    h.assertTrue(Math.abs(y - previous) <= 1 || link.existing(), "Walkable avenue ramps");
                    previous = y;
                    h.assertTrue(level.getBlockState(p).isCollisionShapeFullBlock(level, p)
                            && level.getFluidState(p).isEmpty(), "Real avenue floor");
                    h.assertTrue(level.getBlockState(p.above()).isAir()
                                    && level.getBlockState(p.above(2)).isAir(),
                            "Avenue remains passable at " + p + ": "
                                    + level.getBlockState(p.above()) + " / "
                                    + level.getBlockState(p.above(2)));
                }
            }
            // The side sign mirrors every tower, guardroom and stair check across b = 0.
            for (int side : new int[]{-1, 1}) {
                navigate(h, level, court, position(site, 10, 1, side * 20), "Lower tower room doorway");
                navigate(h, level, court, position(site, 22, 1, side * 26), "Guardroom door");
                navigate(h, level, court, position(site, 0, 21, side * 18), "External stair and upper tower room");
                navigate(h, level, position(site, 0, 21, side * 18), position(site, 0, 21, 0), "Defensive bridge between towers");
                // Parapet walls must run unbroken along both bridge edges (a = ±5) for b -11..11
                // at height 21.
                for (int a : new int[]{-5, 5})
                    for (int b = -11; b <= 11; b++)
                        h.assertTrue(level.getBlockState(position(site, a, 21, b)).is(Blocks.DEEPSLATE_BRICK_WALL), "Continuous bridge parapet");
            }
            // Every defender nest needs its spawner, plus at least 8 of the 25 cells in a 5x5
            // square on its layer. A counted cell has two air blocks, a full block beneath it, and
            // block light of at most 11.
            for (var nest : DwarfSpawners.nests(site)) {
                var p = nest.position(site);
                h.assertTrue(level.getBlockEntity(p) instanceof SpawnerBlockEntity, "Original gate defender anchor");
                int usable = 0;
                for (int ox = -2; ox <= 2; ox++)
                    for (int oz = -2; oz <= 2; oz++) {
                        var q = p.offset(ox, 0, oz);
                        if (level.getBlockState(q).isAir()
                            && level.getBlockState(q.above()).isAir()
                            && level.getBlockState(q.below()).isCollisionShapeFullBlock(level, q.below())
                            && level.getBrightness(LightLayer.BLOCK, q) <= 11) usable++;
                    }
                h.assertTrue(usable >= 8, "Gate keeps viable defender spaces: " + usable);
                Moria.LOG.info("GATE DEFENDER: {} viable spaces", usable);
            }
            var table = ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/gate"));
            for (int side : new int[]{-1, 1}) {
                var p = position(site, 31, 1, side * 30);
                navigate(h, level, court, position(site, 30, 1, side * 30), "Guardroom chest");
                h.assertTrue(level.getBlockEntity(p) instanceof ChestBlockEntity, "Gate reward chest");
                var chest = (ChestBlockEntity) level.getBlockEntity(p);
                // Before any slot is read, the chest must still hold the gate loot table
                // unresolved and must have air above it so the lid can open.
                h.assertTrue(table.equals(chest.getLootTable()) && level.getBlockState(p.above()).isAir(), "Original loot table and free lid");
                int occupied = 0;
                for (int slot = 0; slot < chest.getContainerSize(); slot++)
                    if (!chest.getItem(slot).isEmpty()) occupied++;
                // The slot reads above resolve the loot table, so afterwards the chest must hold
                // items and have no table left. Clearing it and reading again must leave it empty,
                // which proves the loot is not regenerated.
                h.assertTrue(occupied > 0 && chest.getLootTable() == null, "Gate loot resolves once");
                chest.clearContent();
                for (int slot = 0; slot < chest.getContainerSize(); slot++)
                    h.assertTrue(chest.getItem(slot).isEmpty(), "No loot refill");
            }
            // Four sample columns beside the paths must still have a block at their natural floor
            // height.
            for (int a : new int[]{-40, 60})
                for (int b : new int[]{-12, 12}) {
                    var c = terrain.column(site.worldX(a, b), site.worldZ(a, b));
                    h.assertTrue(!level.getBlockState(position(site, a, c.floor() - site.y(), b)).isAir(), "Natural ground remains beside the paths");
                }
            Moria.LOG.info("MORIA GATES PASS: exposed main-cavern monument, dry navigable connection to {}, two accessible towers and stairs, connected parapeted gallery, 2 one-time chests, 3 viable defenders, {} supported lanterns",
                    link.destination() == null ? "avenue" : link.destination().kind(), lamps);
            h.succeed();
        });
    }

    /**
     * Pathfinding probe: the zombie is created but never added to the level, and it is discarded
     * afterwards. The raised follow range and node multiplier let the path search cover long
     * routes. canReach is true only when the path actually ends at the destination, not just near
     * it.
     */
    private static void navigate(GameTestHelper h, ServerLevel level, BlockPos start, BlockPos destination, String label) {
        var mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        h.assertTrue(mob != null, "Navigation probe");
        mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(192.0);
        mob.getNavigation().setMaxVisitedNodesMultiplier(32.0F);
        mob.snapTo(start.getX() + .5, start.getY(), start.getZ() + .5, 0.0F, 0.0F);
        mob.setOnGround(true);
        net.minecraft.world.level.pathfinder.Path path = mob.getNavigation()
                .createPath(destination, 0);
        h.assertTrue(path != null && path.canReach(),
                "Vanilla navigation: " + label + " from " + start + " to " + destination);
        mob.discard();
    }
}
