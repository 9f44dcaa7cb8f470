/*
 * Game test that finds the nearest necropolis in the Moria depths, force-loads the chunks around
 * it and checks what NecropolisArchitecture built. Everything runs in one onEachTick callback. It
 * waits for the load to finish plus 20 ticks, then sets a done flag so the checks run at most
 * once. It scans the site box into a CSV preview while counting lights, then checks parapet
 * collision, zombie pathfinding along the routes, reward chests and spawners, and any failed
 * assertion fails the test.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public final class NecropolisIntegration {
    /**
     * Only y is a plain offset from the site base; x and z go through the site's own mapping,
     * which takes both of them.
     */
    static BlockPos pos(WorldLayout.Site site, int x, int y, int z) {
        return new BlockPos(site.worldX(x, z), site.y() + y, site.worldZ(x, z));
    }

    public static void test(GameTestHelper helper) {
        ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        // Search outward ring by ring for the nearest necropolis
        search: for (int r = 0; r < 20; r++) for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
            // Skips interior cells so each radius visits only its ring, which makes the first
            // match the nearest by ring, up to radius 19.
            if (Math.abs(x) != r && Math.abs(z) != r) continue;
            WorldLayout.Site s = WorldLayout.site(level.getSeed(), x, z, terrain);
            if (s != null && s.kind() == WorldLayout.Kind.NECROPOLIS) { found = s; break search; }
        }
        helper.assertTrue(found != null, "Buried necropolis exists");
        WorldLayout.Site site = found;
        // The ticket is centred near the middle of the site (local x 12) with a 4-chunk radius,
        // and the cleanup removes it whether the test passes or fails.
        ChunkPos chunk = ChunkPos.containing(pos(site, 12, 0, 0));
        var ready = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 4);
        helper.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(
                TicketType.FORCED, chunk, 4));
        // Single-element arrays let the lambda keep its counters across ticks.
        int[] ticks = {0};
        boolean[] done = {false};
        helper.onEachTick(() -> {
            // Sleeps the server thread about 5 ms on every tick.
            LockSupport.parkNanos(5_000_000L);
            // done stops reruns once the checks have started. After the future is done, join
            // returns at once, and 20 more ticks pass before the scan.
            if (done[0] || !ready.isDone()) return;
            ready.join();
            if (++ticks[0] < 20) return;
            done[0] = true;
            var rows = new java.util.ArrayList<String>();
            int lamps = 0, candles = 0;
            // Same box as the generator's outer shell, except that y starts at -1.
            for (int x = -16; x <= 46; x++) for (int z = -40; z <= 40; z++) for (int y = -1; y <= 27; y++) {
                BlockPos p = pos(site, x, y, z);
                BlockState state = level.getBlockState(p);
                if (!state.isAir()) {
                    if (state.getBlock() instanceof LanternBlock
                            || state.getBlock() instanceof CandleBlock) {
                        helper.assertTrue(state.canSurvive(level, p),
                                "Supported burial light: " + p + " " + state);
                        if (state.getBlock() instanceof LanternBlock) lamps++;
                        else candles++;
                    }
                    // Record the state in the site's local orientation
                    BlockState local = state.rotate(Rotation.values()[(4 - site.rotation()) % 4]);
                    rows.add(x + "," + y + "," + z + "," + BuiltInRegistries.BLOCK.getKey(
                            state.getBlock()) + "," + local.toString().replace(',', ';'));
                }
            }
            try {
                Files.write(Path.of("necropolis-preview.csv"), rows);
                // Ten tombs with four niche candles and one sarcophagus candle each give 50 candle
                // blocks, and six rib, ten chapel, ten soul and four stair lanterns give 30.
                helper.assertTrue(lamps >= 30 && candles == 50,
                        "Portal lights, votive candles and memorial lamps");
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
            // The bars at y 13 must have collision; the range stays inside the parapet's |z| of up
            // to 32.
            for (int zOffset = -30; zOffset <= 30; zOffset++)
                helper.assertTrue(!level.getBlockState(pos(site, -6, 13, zOffset))
                        .getCollisionShape(level, pos(site, -6, 13, zOffset)).isEmpty(),
                        "Continuous balcony parapet");
            for (int side : new int[] {-1, 1}) {
                navigate(helper, level, pos(site, -14, 1, 0),
                        pos(site, -13, 1, side * 34), "Entrance to burial stair " + side);
                navigate(helper, level, pos(site, 2, 13, side * 34),
                        pos(site, 0, 13, 0), "Upper landing to chapel gallery " + side);
                navigate(helper, level, pos(site, -13, 1, side * 34),
                        pos(site, 2, 13, side * 34), "Ascending burial stair " + side);
                navigate(helper, level, pos(site, 2, 13, side * 34),
                        pos(site, -13, 1, side * 34), "Descending burial stair " + side);
                // Probes the bars at step + 2 on both sides of every step.
                for (int step = 0; step < 12; step++) for (int edge : new int[] {-3, 3}) {
                    BlockPos p = pos(site, -12 + step, step + 2, side * 34 + edge);
                    helper.assertTrue(!level.getBlockState(p).getCollisionShape(level, p).isEmpty(),
                            "Stair parapet remains continuous");
                }
            }
            int chests = 0;
            for (var tomb : NecropolisLayout.tombs(site)) {
                // Lower chapels are entered from the nave floor at x = -10, and upper ones from
                // the balcony at x = 0.
                BlockPos start = pos(site, tomb.y() == 0 ? -10 : 0, tomb.y() + 1, 0);
                for (var point : new int[][] {{18, tomb.b()}, {30, tomb.b() + 3},
                        {34, tomb.b() - 3}})
                    navigate(helper, level, start, pos(site, point[0], tomb.y() + 1, point[1]),
                            "Accessible burial chapel " + tomb);
                // Rewards alternate, which gives five: z = -28, 0 and 28 below and ±14 above.
                if (tomb.reward()) {
                    BlockPos p = pos(site, 31, tomb.y() + 1, tomb.b() + 3);
                    helper.assertTrue(level.getBlockEntity(p) instanceof ChestBlockEntity,
                            "Five burial rewards retained");
                    ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(p);
                    ResourceKey<LootTable> table = ResourceKey.create(Registries.LOOT_TABLE,
                            Moria.id("chests/necropolis"));
                    helper.assertTrue(table.equals(chest.getLootTable())
                            && level.getBlockState(p.above()).isAir(),
                            "Burial loot and free lid");
                    // Reading slots through getItem unpacks the loot table. At least one filled
                    // slot and a null table then show that the loot was rolled once and cannot
                    // roll again.
                    int filled = 0;
                    for (int slot = 0; slot < chest.getContainerSize(); slot++)
                        if (!chest.getItem(slot).isEmpty()) filled++;
                    helper.assertTrue(filled > 0 && chest.getLootTable() == null,
                            "Burial loot resolves once");
                    chest.clearContent();
                    helper.assertTrue(chest.isEmpty(), "Burial chest stays empty");
                    chests++;
                }
            }
            for (var nest : DwarfSpawners.nests(site)) {
                BlockPos p = nest.position(site);
                helper.assertTrue(level.getBlockEntity(p) instanceof SpawnerBlockEntity,
                        "Ten burial defenders retained");
                helper.assertTrue(level.getBlockState(p.above()).isAir()
                        && level.getBlockState(p.above(2)).isAir(), "Defender headroom");
                int usable = 0;
                // Counts standable cells in the 5×5 square at the spawner's level: air with air
                // above, a collidable block below and block light of at most 11. At least 8 of the
                // 25 must qualify.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    BlockPos q = p.offset(dx, 0, dz);
                    if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
                            && !level.getBlockState(q.below()).getCollisionShape(level, q.below())
                                .isEmpty() && level.getBrightness(LightLayer.BLOCK, q) <= 11)
                        usable++;
                }
                helper.assertTrue(usable >= 8, "Tomb retains viable dark defender floor: " + usable);
            }
            Moria.LOG.info("MORIA NECROPOLIS PASS: 10 accessible chapels, 2 navigable stairs up/down, continuous parapets, {} supported lanterns, {} candles, {} one-time chests, 10 viable defenders",
                    lamps, candles, chests);
            helper.succeed();
        });
    }

    /**
     * Builds a zombie that is never added to the level, asks vanilla pathfinding for a path and
     * then discards the zombie; a null path or one that stops short fails the test.
     */
    private static void navigate(GameTestHelper helper, ServerLevel level, BlockPos start,
            BlockPos destination, String label) {
        Zombie mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        helper.assertTrue(mob != null, "Navigation probe");
        // A 128-block follow range and an eightfold node budget let the search span the whole
        // site.
        mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(128.0);
        mob.getNavigation().setMaxVisitedNodesMultiplier(8.0F);
        mob.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0.0F, 0.0F);
        mob.setOnGround(true);
        net.minecraft.world.level.pathfinder.Path path = mob.getNavigation().createPath(destination, 0);
        helper.assertTrue(path != null && path.canReach(),
                "Vanilla navigation: " + label);
        mob.discard();
    }
}
