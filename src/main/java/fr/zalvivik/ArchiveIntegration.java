/*
 * Game test that finds the nearest archive site in the Moria.DEPTHS level, force-loads the chunks
 * around it, and then checks the built structure once the chunks are ready. A per-tick callback
 * waits for the chunk load and a further delay, then runs every check in a single pass. It scans a
 * box of local coordinates into a CSV preview and counts lights and chains. It then verifies
 * zombie pathfinding, railings, desk lighting, spawner bays, one-time loot chests and the
 * book-wall corridor.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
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

public final class ArchiveIntegration {
    /**
     * Turns site-local coordinates into world coordinates. worldX and worldZ each take both local
     * x and z, so the two axes can mix, while y is a plain offset from the site's base height.
     */
    static BlockPos position(final WorldLayout.Site site, final int x, final int y, final int z) {
        return new BlockPos(site.worldX(x, z), site.y() + y, site.worldZ(x, z));
    }

    public static void test(final GameTestHelper helper) {
        final var level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
        final var terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site site = null;
        // Walks square rings of grid cells outward from the origin for radius 0 to 19 and stops at
        // the first archive found. The skip on the next lines keeps only each ring's border, so
        // radius 0 visits (0,0) alone and radius 1 visits 8 cells.
        search:
        for (int radius = 0; radius < 20; radius++) {
            for (int gridX = -radius; gridX <= radius; gridX++) {
                for (int gridZ = -radius; gridZ <= radius; gridZ++) {
                    if (Math.abs(gridX) != radius && Math.abs(gridZ) != radius) continue;
                    final var candidate = WorldLayout.site(level.getSeed(), gridX, gridZ, terrain);
                    if (candidate != null && candidate.kind() == WorldLayout.Kind.ARCHIVE) {
                        site = candidate;
                        break search;
                    }
                }
            }
        }
        // Fails the test when no archive exists in the 39 by 39 grid searched.
        helper.assertTrue(site != null, "Archive exists");
        // Effectively final copy, so the tick lambda can capture the site.
        final var active = site;

        // Anchors the forced ticket at the chunk holding local point (12,0,0) with radius 5. The
        // cleanup must remove the same ticket type, chunk and radius, or the chunks stay loaded.
        final var chunk = ChunkPos.containing(position(active, 12, 0, 0));
        final var ready = level.getChunkSource().addTicketAndLoadWithRadius(
            TicketType.FORCED, chunk, 5);
        helper.addCleanup(done -> level.getChunkSource().removeTicketWithRadius(
            TicketType.FORCED, chunk, 5));

        // One-element arrays give the tick lambda mutable state that persists across ticks.
        final var elapsed = new int[]{0};
        final var verified = new boolean[]{false};

        helper.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000);
            // Each tick returns early until the load future completes; join then rethrows if the
            // load failed.
            if (verified[0] || !ready.isDone()) return;
            ready.join();
            // Wait a number of ticks after the chunks have loaded before inspecting.
            if (++elapsed[0] < 20) return;
            // Set before any check, so later ticks do nothing even when an assertion fails
            // partway.
            verified[0] = true;

            final var rows = new ArrayList<String>();
            var lanterns = 0;
            var candles = 0;
            var chains = 0;
            // Scans local x -32..63, z -20..20 and y -2..26. Each non-air block becomes a row of
            // x,y,z, block id and state, with commas in the state turned into semicolons so the
            // column count stays fixed.
            for (int x = -32; x <= 63; x++) {
                for (int z = -20; z <= 20; z++) {
                    for (int y = -2; y <= 26; y++) {
                        final var position = position(active, x, y, z);
                        final var state = level.getBlockState(position);
                        if (state.isAir()) continue;
                        // Undo the site rotation so the preview is in local orientation.
                        final var rotated = state.rotate(Rotation.values()[(4 - active.rotation()) % 4]);
                        rows.add(x + "," + y + "," + z + "," + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                            + "," + rotated.toString().replace(',', ';'));
                        if (state.is(Blocks.LANTERN)) {
                            lanterns++;
                            helper.assertTrue(state.canSurvive(level, position),
                                "Lantern attached to timber at " + position);
                        }
                        if (state.is(Blocks.IRON_CHAIN)) {
                            chains++;
                            // A chain passes only when the block directly above it is not air.
                            helper.assertTrue(!level.getBlockState(position.above()).isAir(),
                                "Chain suspended from the vault");
                        }
                        if (state.is(Blocks.CANDLE)) {
                            candles++;
                            helper.assertTrue(state.canSurvive(level, position),
                                "Candles supported on tables");
                        }
                    }
                }
            }
            try {
                // The preview is written before the count assertion, so it exists even when the
                // counts fail.
                Files.write(Path.of("archive-preview.csv"), rows);
                helper.assertTrue(lanterns >= 40 && candles >= 9 && chains >= 20,
                    "Reading lights and suspended chandeliers generated");
            } catch (final IOException error) {
                // The lambda cannot throw a checked exception, so the IOException is wrapped.
                throw new RuntimeException(error);
            }

            // True pathfinding, not geometric inspection.
            for (final var side : new int[]{-1, 1}) {
                // Sides -1 and 1 mirror the z offset. The probe starts at (-28,1,±14) and paths to
                // (29,12,±14) with accuracy 1, then is discarded.
                final var zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
                helper.assertTrue(zombie != null, "Navigation probe created");
                // Raised so the path search can cover the distance from the entrance to the upper
                // chests.
                zombie.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(128);
                final var start = position(active, -28, 1, side * 14);
                zombie.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 0, 0);
                zombie.setOnGround(true);
                final var path = zombie.getNavigation().createPath(position(active, 29, 12, side * 14), 1);
                helper.assertTrue(path != null && path.canReach(),
                    "Both upper archive chests reachable by real navigation: side=" + side);
                zombie.discard();
                // Every block from x -14 to 31 at height 12 and z ±10 must be a dark oak fence.
                for (int x = -14; x <= 31; x++) {
                    helper.assertTrue(level.getBlockState(position(active, x, 12, side * 10))
                            .is(Blocks.DARK_OAK_FENCE),
                        "Continuous balcony railing");
                }
                // Only block light is read, so sky light does not count toward the minimum of 8.
                final var deskLight = level.getBrightness(
                    LightLayer.BLOCK,
                    position(active, 3, 1, side * 5)
                );
                helper.assertTrue(deskLight >= 8, "Reading desks are visibly lit: " + deskLight);
            }

            for (final var nest : DwarfSpawners.nests(active)) {
                final var position = nest.position(active);
                helper.assertTrue(level.getBlockEntity(position) instanceof SpawnerBlockEntity,
                    "Four archive defenders retained");
                helper.assertTrue(level.getBlockState(position.above()).isAir()
                    && level.getBlockState(position.above(2)).isAir(), "Spawner headroom");

                // Counts cells in the 5 by 5 square at the spawner's height that have two air
                // blocks, a collidable floor and block light of at most 11. The spawner cell is
                // not air and never counts, so at least 8 of the other 24 cells must qualify.
                var usable = 0;
                for (var dx = -2; dx <= 2; dx++) {
                    for (var dz = -2; dz <= 2; dz++) {
                        final var candidate = position.offset(dx, 0, dz);
                        if (level.getBlockState(candidate).isAir()
                            && level.getBlockState(candidate.above()).isAir()
                            && !level.getBlockState(candidate.below()).getCollisionShape(
                            level, candidate.below()).isEmpty()
                            && level.getBrightness(LightLayer.BLOCK, candidate) <= 11) {
                            usable++;
                        }
                    }
                }
                helper.assertTrue(usable >= 8,
                    "Lit archive keeps usable defender spawn spaces: " + usable);
                Moria.LOG.info("ARCHIVE DEFENDER: {} floor spaces within block light <=11", usable);
            }

            final var table = ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/archive"));
            // Two chests sit at balcony height 12 and z ±14; two sit at ground level at x 58 and z
            // ±5.
            for (final var chestPosition : new int[][]{{30, 12, -14}, {30, 12, 14}, {58, 1, -5}, {58, 1, 5}}) {
                final var position = position(active, chestPosition[0], chestPosition[1], chestPosition[2]);
                helper.assertTrue(level.getBlockEntity(position) instanceof ChestBlockEntity,
                    "Archive reward chest present");
                final var chest = (ChestBlockEntity) level.getBlockEntity(position);
                // Checked before any slot is read, while the loot table is still set.
                helper.assertTrue(table.equals(chest.getLootTable()) && level.getBlockState(position.above()).isAir(),
                    "Thematic loot and free chest lid");
                var occupied = 0;
                for (var slot = 0; slot < chest.getContainerSize(); slot++) {
                    if (!chest.getItem(slot).isEmpty()) {
                        occupied++;
                    }
                }
                // Expects at least one filled slot and no loot table left, so reading the slots
                // must have resolved the table.
                helper.assertTrue(occupied > 0 && chest.getLootTable() == null,
                    "Archive loot resolves once");

                // Once emptied, the chest must stay empty.
                chest.clearContent();
                for (var slot = 0; slot < chest.getContainerSize(); slot++) {
                    helper.assertTrue(chest.getItem(slot).isEmpty(),
                        "Archive loot never refills");
                }
            }

            // The wall at x 39 spans y 1..4 and z -3..3, which is 28 bookshelves.
            for (var y = 1; y <= 4; y++) {
                for (var z = -3; z <= 3; z++) {
                    helper.assertTrue(level.getBlockState(position(active, 39, y, z)).is(Blocks.BOOKSHELF),
                        "Breakable concealed book wall retained");
                }
            }
            // The corridor at z 0 from x 40 to 57 needs two-high clearance at every x except 53,
            // which is skipped.
            for (int x = 40; x <= 57; x++) {
                final var reachable = position(active, x, 1, 0);
                if (x != 53) {
                    helper.assertTrue(level.getBlockState(reachable).isAir()
                            && level.getBlockState(reachable.above()).isAir(), "Reserve access behind the book wall is open");
                }
            }
            Moria.LOG.info("MORIA ARCHIVES PASS: vaulted hall, {} lanterns, {} candle groups, " +
                    "attached chains, two navigable stairs, continuous balcony rails, four active " +
                    "defender bays, four one-time reward chests, concealed reserve",
                lanterns, candles);
            // Reached only if no assertion above has thrown.
            helper.succeed();
        });
    }
}
