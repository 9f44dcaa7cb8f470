/*
 * Finds the nearest city site in the depths dimension by searching square rings of layout cells
 * outward, forces the surrounding chunks to load, and then checks the generated city once on a
 * later server tick. The tick callback waits for every chunk load plus 20 more ticks. It then
 * writes all non-air blocks to a CSV file and counts lanterns and beds. Next it checks approach
 * floors, clear landings, mob pathfinding between key points, promenade lighting, the chest in
 * each home and the floor space around each defender spawner, and succeeds only if every assertion
 * holds.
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
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Verifies the dwarven city on real server chunks: natural entry, level upper
 * arrival, lower stairs, paths to every home, complete decoration, loot and defenders.
 */
public final class CityIntegration {
	/**
	 * Converts site-local coordinates to world coordinates: a and b go through the site's own
	 * worldX/worldZ mapping, and y is an offset added to the site's base height.
	 */
	static BlockPos position(WorldLayout.Site site, int a, int y, int b) {
		return new BlockPos(site.worldX(a, b), site.y() + y, site.worldZ(a, b));
	}

	public static void test(GameTestHelper helper) {
		var level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
		Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
		WorldLayout.Site found = null;
		for (int r = 0; r < 30 && found == null; ++r) {
			for (int x = -r; x <= r; ++x) {
				for (int z = -r; z <= r; ++z) {
					if (Math.abs(x) != r && Math.abs(z) != r) {
						continue;
					}
					WorldLayout.Site s = WorldLayout.site(level.getSeed(), x, z, terrain);
					if (s != null && s.kind() == WorldLayout.Kind.CITY) {
						found = s;
						break;
					}
				}
				if (found != null) {
					break;
				}
			}
		}
		helper.assertTrue(found != null, "City exists");
		WorldLayout.Site site = found;
		HashSet<ChunkPos> chunks = new HashSet<>();
		// Samples the city footprint every 16 blocks from eight before the entrance end up to a =
		// 31 and across b = -45..45. The set removes duplicate chunks, and radius 2 also loads
		// neighbours of each sampled chunk.
		for (int a = site.entrance().endA() - 8; a <= 31; a += 16) {
			for (int b = -45; b <= 45; b += 16) {
				chunks.add(ChunkPos.containing(position(site, a, 0, b)));
			}
		}
		ArrayList<CompletableFuture<?>> loads = new ArrayList<>();
		for (ChunkPos chunk : chunks) {
			loads.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 2));
		}
		// Tickets are released on every outcome, so forced chunks do not stay loaded after the
		// test.
		helper.addCleanup(ok -> {
			for (ChunkPos chunk : chunks) {
				level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 2);
			}
		});
		// Single-element arrays let the tick lambda keep a counter and a flag across calls.
		int[] ticks = {0};
		boolean[] done = {false};
		helper.onEachTick(() -> {
			// Blocks the server thread for 5 ms on every tick, including ticks after the checks
			// have run.
			LockSupport.parkNanos(5_000_000L);
			// The whole check body runs at most once: it waits until every load future has
			// completed, and the done flag skips all later ticks.
			if (done[0] || loads.stream().anyMatch(f -> !f.isDone())) {
				return;
			}
			// join rethrows any failed chunk load, so a loading error fails the test here instead
			// of showing up as missing blocks.
			loads.forEach(CompletableFuture::join);
			// Counting starts only once loads are complete, so the scan begins on the 20th such
			// tick.
			if (++ticks[0] < 20) {
				return;
			}
			done[0] = true;
			ArrayList<String> rows = new ArrayList<>();
			int lamps = 0;
			int beds = 0;
			// Scans the full city box from two below LOWER to 39 above UPPER across the footprint.
			for (int a = -75; a <= 31; ++a) {
				for (int b = -45; b <= 45; ++b) {
					for (int y = CityLayout.LOWER - 2; y <= CityLayout.UPPER + 39; ++y) {
						BlockPos p = position(site, a, y, b);
						BlockState state = level.getBlockState(p);
						if (!state.isAir()) {
							// Undoes the site rotation so the logged state reads in local
							// orientation; for example, rotation 1 selects Rotation.values()[3].
							BlockState local = state.rotate(Rotation.values()[(4 - site.rotation()) % 4]);
							// Commas inside the state text become semicolons so each row keeps
							// exactly five CSV columns.
							rows.add(a + "," + y + "," + b + "," + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ","
									+ local.toString().replace(',', ';'));
							if (state.is(Blocks.LANTERN)) {
								++lamps;
								helper.assertTrue(state.canSurvive(level, p), "City lantern has a support");
							}
							if (state.is(Blocks.CANDLE)) {
								helper.assertTrue(state.canSurvive(level, p), "City table candles supported");
							}
							if (state.getBlock() instanceof BedBlock) {
								++beds;
							}
						}
					}
				}
			}
			try {
				Files.write(Path.of("city-preview.csv"), rows);
			} catch (IOException error) {
				throw new RuntimeException(error);
			}
			// A bed occupies two blocks, so 16 bed blocks means eight beds.
			helper.assertTrue(beds == 16 && lamps >= 30, "Eight complete furnished homes and useful lighting");
			WorldLayout.Shape shape = WorldLayout.shape(site.kind());
			int end = site.entrance().endA();
			ArrayList<BlockPos> route = new ArrayList<>();
			// Walks the approach from eight before the entrance end to a = -73. At each step it
			// requires a solid, dry floor seven blocks wide with two air blocks above. Waypoints
			// fall every 24 blocks from the end plus one at -73; for end = -130 they are -130,
			// -106, -82 and -73.
			for (int a = end - 8; a <= -73; ++a) {
				int y = WorldLayout.entranceY(shape, site.entrance(), a);
				for (int b = -3; b <= 3; ++b) {
					BlockPos p = position(site, a, y, b);
					helper.assertTrue(!level.getBlockState(p).getCollisionShape(level, p).isEmpty() && level.getFluidState(p).isEmpty(),
							"Dry city approach floor");
					helper.assertTrue(level.getBlockState(p.above()).isAir() && level.getBlockState(p.above(2)).isAir(),
							"No blocking masonry along the city approach");
				}
				if (Math.floorMod(a - end, 24) == 0 || a == -73) {
					route.add(position(site, a, y + 1, 0));
				}
			}
			// The upper arrival strip, seven wide from a = -73 to -23, must have two free blocks
			// above the upper floor.
			for (int a = -73; a <= -23; ++a) {
				for (int b = -3; b <= 3; ++b) {
					BlockPos p = position(site, a, CityLayout.UPPER + 1, b);
					helper.assertTrue(level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir(),
							"Upper arrival remains level and clear");
				}
			}
			// Each lower stair landing is five wide, centred on b = -14 or +14.
			for (int side : new int[]{-1, 1}) {
				for (int a = -43; a <= -23; ++a) {
					for (int dz = -2; dz <= 2; ++dz) {
						BlockPos p = position(site, a, CityLayout.LOWER + 1, side * 14 + dz);
						helper.assertTrue(level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir(),
								"Lower stair landing reaches the terrace without a wall");
					}
				}
			}
			// Consecutive waypoints form route.size() - 1 path segments, each checked separately.
			for (int i = 1; i < route.size(); ++i) {
				navigate(helper, level, route.get(i - 1), route.get(i), "Natural mouth to upper arrival, segment " + i);
			}
			// The arrival point stands on the entrance floor at the end height, while upper stands
			// on the city's upper floor; home paths start from arrival.
			BlockPos arrival = position(site, -71, WorldLayout.entranceFloor(shape, site.entrance().endY()) + 1, 0);
			BlockPos upper = position(site, -71, CityLayout.UPPER + 1, 0);
			// Each side is checked as a chain: upper arrival to the stair top at a = -65, down to
			// the landing at -43, then on to the street at -18.
			for (int side : new int[]{-1, 1}) {
				BlockPos top = position(site, -65, CityLayout.UPPER + 1, side * 14);
				BlockPos bottom = position(site, -43, CityLayout.LOWER + 1, side * 14);
				navigate(helper, level, upper, top, "Upper arrival to stair top " + side);
				navigate(helper, level, top, bottom, "Stair top to bottom " + side);
				navigate(helper, level, bottom, position(site, -18, CityLayout.LOWER + 1,
						side * 14), "Lower landing to street " + side);
			}
			ResourceKey<LootTable> table = ResourceKey.create(Registries.LOOT_TABLE, Moria.id("chests/city"));
			// Both promenades are sampled along a = -10 for b = -40..40, and each block must have
			// block light of at least 8.
			for (int y : new int[]{CityLayout.LOWER + 1, CityLayout.UPPER + 1}) {
				for (int b = -40; b <= 40; ++b) {
					helper.assertTrue(level.getBrightness(LightLayer.BLOCK, position(site, -10, y, b)) >= 8,
							"Both main promenades have useful light");
				}
			}
			// Two levels times four homes gives the eight homes; the probe walks to a = 19, the
			// block in front of the chest at a = 20.
			for (int levelIndex = 0; levelIndex < 2; ++levelIndex) {
				for (int index = 0; index < 4; ++index) {
					CityLayout.Home home = CityLayout.home(site, levelIndex, index);
					int y = home.floor();
					int b = home.b();
					navigate(helper, level, arrival, position(site, 19, y + 1, b + 4),
							"Upper arrival to home/chest " + levelIndex + ":" + index);
					BlockPos p = position(site, 20, y + 1, b + 4);
					helper.assertTrue(level.getBlockEntity(p) instanceof ChestBlockEntity, "Eight city chests retained");
					ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(p);
					// The loot table must still be set before any slot is read, and the block
					// above must be air so the lid can open.
					helper.assertTrue(table.equals(chest.getLootTable()) && level.getBlockState(p.above()).isAir(),
							"City loot and free lid");
					// Reading slots unpacks the loot table, so after counting, the table reference
					// must be null.
					int n = 0;
					for (int slot = 0; slot < chest.getContainerSize(); ++slot) {
						if (!chest.getItem(slot).isEmpty()) {
							++n;
						}
					}
					helper.assertTrue(n > 0 && chest.getLootTable() == null, "Real city loot resolves once");
					// After the chest is cleared, reading the slots again must not refill it,
					// because the table has already been consumed.
					chest.clearContent();
					for (int slot = 0; slot < chest.getContainerSize(); ++slot) {
						helper.assertTrue(chest.getItem(slot).isEmpty(), "Loot never refills");
					}
				}
			}
			for (DwarfSpawners.Nest nest : DwarfSpawners.nests(site)) {
				BlockPos p = nest.position(site);
				helper.assertTrue(level.getBlockEntity(p) instanceof SpawnerBlockEntity,
						"Eight defenders retained");
				int usable = 0;
				// Counts cells in the 5x5 square at spawner height that have two air blocks, a
				// solid floor below and block light of 11 or less.
				for (int dx = -2; dx <= 2; ++dx) {
					for (int dz = -2; dz <= 2; ++dz) {
						BlockPos q = p.offset(dx, 0, dz);
						if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
								&& !level.getBlockState(q.below()).getCollisionShape(level, q.below()).isEmpty()
								&& level.getBrightness(LightLayer.BLOCK, q) <= 11) {
							++usable;
						}
					}
				}
				helper.assertTrue(usable >= 8, "City defender keeps usable floor within its light range");
				Moria.LOG.info("CITY DEFENDER: {} spaces within block light <=11", usable);
			}
			Moria.LOG.info("MORIA CITY PASS: complete approach, level upper arrival, both lower stair landings, vanilla paths to all eight homes and chests, 8 complete beds, {} attached lanterns, usable defender bays and one-time loot", lamps);
			helper.succeed();
		});
	}

	/**
	 * Creates a zombie that is never added to the level and uses its navigation to ask whether
	 * goal can be reached from start. Follow range 256 and a node multiplier of 32 allow long
	 * routes. Accuracy 0 demands the exact goal block. On failure it logs the end node, the node
	 * count and both block states before asserting. The probe is discarded afterwards.
	 */
	private static void navigate(GameTestHelper helper, ServerLevel level, BlockPos start, BlockPos goal, String label) {
		Zombie mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
		helper.assertTrue(mob != null, "Navigation probe created");
		mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(256.0D);
		mob.snapTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
		mob.setOnGround(true);
		mob.getNavigation().setMaxVisitedNodesMultiplier(32.0F);
		var path = mob.getNavigation().createPath(goal, 0);
		if (path == null || !path.canReach()) {
			Moria.LOG.warn("CITY PATH FAILED: {}, end={}, nodes={}, start state={}, goal state={}", label,
					path == null ? null : path.getEndNode().asBlockPos(), path == null ? 0 : path.getNodeCount(),
					level.getBlockState(start), level.getBlockState(goal));
		}
		helper.assertTrue(path != null && path.canReach(), "City navigation: " + label + ", from " + start + " to " + goal);
		mob.discard();
	}
}
