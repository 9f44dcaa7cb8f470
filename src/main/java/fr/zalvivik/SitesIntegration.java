/*
 * A game test that looks for one site of each kind in the depths dimension and checks the blocks
 * the world actually generated for them. It first computes, with no chunks loaded, where spawners,
 * chests, passage floors, approach floors, roof rock and a lake sample should be. It then
 * force-loads every chunk holding those positions and waits for the combined load future. The
 * block checks run inside a per-tick callback, and the `done` flag makes them run only once. The
 * force-load tickets are removed in a cleanup hook with the same radius they were added with.
 */
package fr.zalvivik;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Loads every site type at once and verifies its real generated geometry. */
public final class SitesIntegration {
	public static void test(GameTestHelper helper) {
		ServerLevel level = helper.getLevel().getServer().getLevel(Moria.DEPTHS);
		Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
		EnumMap<WorldLayout.Kind, WorldLayout.Site> sites = new EnumMap<>(WorldLayout.Kind.class);
		// Scans square rings of cells around the origin, out to radius 40, and stops early once
		// every kind is found. The border test visits each cell exactly once: radius 0 gives only
		// (0,0), radius 1 its 8 neighbours. `putIfAbsent` keeps the site from the first ring where
		// a kind appears.
		for (int radius = 0; radius <= 40 && sites.size() < WorldLayout.Kind.values().length; radius++)
			for (int x = -radius; x <= radius; x++)
				for (int z = -radius; z <= radius; z++)
					if (Math.abs(x) == radius || Math.abs(z) == radius) {
						WorldLayout.Site site = WorldLayout.site(level.getSeed(), x, z, terrain);
						if (site != null)
							sites.putIfAbsent(site.kind(), site);
					}
		helper.assertTrue(sites.size() == WorldLayout.Kind.values().length,
				"All structure families exist near the test origin");

		// Insertion-ordered maps keyed by world position, so the later checks walk the sites in
		// discovery order.
		LinkedHashMap<BlockPos, WorldLayout.Kind> chests = new LinkedHashMap<>();
		LinkedHashMap<BlockPos, WorldLayout.Kind> paths = new LinkedHashMap<>();
		LinkedHashMap<BlockPos, ZombieDwarf.Kind> nests = new LinkedHashMap<>();
		for (WorldLayout.Site site : sites.values()) {
			var defenders = DwarfSpawners.nests(site);
			// The switch expression has no default, so adding a new kind breaks compilation until
			// it gets a nest count here.
			int expected = switch (site.kind()) {
				case MINE -> 6; case FORGE, GATE -> 3; case WATCH, ARCHIVE -> 4; case THRONE -> 2;
				case NECROPOLIS -> 10; case CITY -> 8;
			};
			helper.assertTrue(defenders.size() == expected, "All intended chambers defended in " + site.kind());
			// Counting distinct anchor positions proves that no two nests of this site share a
			// block.
			helper.assertTrue(defenders.stream().map(nest -> nest.position(site)).distinct().count() == expected,
					"No overlapping spawner anchors");
			for (var nest : defenders)
				nests.put(nest.position(site), nest.kind());
			// The offsets are site-local {a, y, b}: a and b are passed to `worldX`/`worldZ`, and y
			// is added to `site.y()`. The WATCH chest depends on the site's half span.
			int[] chest = switch (site.kind()) {
				case MINE -> new int[]{-18, 1, -10};
				case FORGE -> new int[]{27, 1, 12};
				case GATE -> new int[]{31, 1, -30};
				case WATCH -> new int[]{-WatchLayout.halfSpan(site) + 2, 1, -13};
				case ARCHIVE -> new int[]{30, 12, 14};
				case THRONE -> new int[]{80, 1, -8};
				case NECROPOLIS -> new int[]{31, 1, -25};
				case CITY -> new int[]{20, 25, -26};
			};
			chests.put(new BlockPos(site.worldX(chest[0], chest[2]), site.y() + chest[1], site.worldZ(chest[0], chest[2])), site.kind());
			// Same {a, y, b} layout as the chest offsets, used to sample one block of
			// connecting-passage floor per site.
			int[] path = switch (site.kind()) {
				case MINE -> new int[]{10, -10, -10}; case FORGE -> new int[]{0, 0, 0};
				case GATE -> new int[]{22, 0, 21}; case WATCH -> new int[]{0, 0, 0};
				case ARCHIVE -> new int[]{42, 0, 0}; case THRONE -> new int[]{58, 0, 0};
				case NECROPOLIS -> new int[]{0, 12, -28}; case CITY -> new int[]{-30, 24, 0};
			};
			paths.put(new BlockPos(site.worldX(path[0], path[2]), site.y() + path[1], site.worldZ(path[0], path[2])), site.kind());
		}

		ArrayList<BlockPos> approachFloor = new ArrayList<>();
		ArrayList<BlockPos> roofCover = new ArrayList<>();
		for (WorldLayout.Site site : sites.values()) {
			WorldLayout.Shape shape = WorldLayout.shape(site.kind());
			WorldLayout.Entrance entrance = site.entrance();
			// A watch site's approach is a strip 7 blocks wide (b from -3 to 3) running from -end
			// to end, with its height taken from `pathY` at each a. The `continue` skips both the
			// generic entrance walk and the roof samples for this kind.
			if (site.kind() == WorldLayout.Kind.WATCH) {
				for (int a = -WatchLayout.end(site); a <= WatchLayout.end(site); a++)
					for (int b = -3; b <= 3; b++)
						approachFloor.add(new BlockPos(site.worldX(a, b), site.y() + WatchLayout.pathY(site, terrain, a),
								site.worldZ(a, b)));
				continue;
			}
			// Walks outward from just inside the front to 16 past the entrance end. For example,
			// with endA = -20, a runs from front-1 down to -36. From -28 upward the ramp height
			// comes from `entranceY` and the strip is 7 wide. From -29 to -36 only the centre
			// block is sampled, on the natural cavern floor.
			for (int a = shape.front() - 1; a >= entrance.endA() - 16; a--) {
				int y = WorldLayout.entranceY(shape, entrance, a);
				if (a < entrance.endA() - 8)
					y = terrain.column(site.worldX(a, 0), site.worldZ(a, 0)).floor() - site.y();
				int width = a < entrance.endA() - 8 ? 0 : 3;
				for (int b = -width; b <= width; b++)
					approachFloor.add(new BlockPos(site.worldX(a, b), site.y() + y, site.worldZ(a, b)));
			}
			// Samples a 3×3 grid of corners, edge midpoints and centre, three blocks above the
			// shape's top. Gate sites are excluded.
			if (site.kind() != WorldLayout.Kind.GATE)
				for (int a : new int[]{shape.minA(), 0, shape.maxA()})
					for (int b : new int[]{-shape.width(), 0, shape.width()})
						roofCover.add(new BlockPos(site.worldX(a, b), site.y() + shape.top() + 3, site.worldZ(a, b)));
		}

		BlockPos water = null;
		// The dispatcher's return value must be exactly 1 for each command. A syntax error is
		// rethrown as an AssertionError, so it fails the test instead of escaping as a checked
		// exception.
		try {
			CommandSourceStack source = level.getServer().createCommandSourceStack().withLevel(level);
			var dispatcher = level.getServer().getCommands().getDispatcher();
			helper.assertTrue(dispatcher.execute("moria find lode", source) == 1,
					"Find lode command resolves a seeded deposit");
			helper.assertTrue(dispatcher.execute("moria find avenue", source) == 1,
					"Find avenue command resolves a seeded walkable point");
		} catch (CommandSyntaxException exception) {
			throw new AssertionError(exception);
		}

		// Searches lake cells from -3 to 3 on both axes, sampling an 11×11 grid of offsets 10
		// blocks apart around each lake centre. It takes the first column that is open two blocks
		// below the lake level and whose floor lies more than 8 blocks under that level. The
		// labelled break leaves all four loops at once.
		search:
		for (int tx = -3; tx <= 3; tx++) for (int tz = -3; tz <= 3; tz++) {
			WorldLayout.Lake lake = WorldLayout.lake(level.getSeed(), tx, tz);
			if (lake == null) continue;
			for (int dx = -50; dx <= 50; dx += 10) for (int dz = -50; dz <= 50; dz += 10) {
				Terrain.Column column = terrain.column(lake.x() + dx, lake.z() + dz);
				if (!terrain.solid(column, lake.level() - 2) && column.floor() < lake.level() - 8) {
					water = new BlockPos(lake.x() + dx, lake.level() - 2, lake.z() + dz);
					break search;
				}
			}
		}
		helper.assertTrue(water != null, "Unobstructed lake sample exists");
		BlockPos lakeLocation = water;

		// The set removes duplicate chunks, since many sample positions share one.
		var neededChunks = new HashSet<ChunkPos>();
		chests.keySet().forEach(pos -> neededChunks.add(ChunkPos.containing(pos)));
		neededChunks.add(ChunkPos.containing(lakeLocation));
		paths.keySet().forEach(pos -> neededChunks.add(ChunkPos.containing(pos)));
		nests.keySet().forEach(pos -> neededChunks.add(ChunkPos.containing(pos)));
		approachFloor.forEach(pos -> neededChunks.add(ChunkPos.containing(pos)));
		roofCover.forEach(pos -> neededChunks.add(ChunkPos.containing(pos)));
		var futures = new ArrayList<CompletableFuture<?>>();
		for (ChunkPos chunk : neededChunks)
			futures.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 2));
		helper.addCleanup(passed -> neededChunks.forEach(chunk -> level.getChunkSource()
				.removeTicketWithRadius(TicketType.FORCED, chunk, 2)));
		CompletableFuture<Void> loaded = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));

		// A one-element array gives the lambda a mutable flag, because captured locals must be
		// effectively final.
		final boolean[] done = {false};
		helper.onEachTick(() -> {
			// Pauses the ticking thread for about 5 ms on every tick, including ticks after the
			// checks have finished.
			LockSupport.parkNanos(5_000_000L);
			if (done[0] || !loaded.isDone())
				return;
			// `join` rethrows any chunk-load failure, so the test fails on it.
			loaded.join();
			done[0] = true;
			// Roof samples must be solid, dry rock that is not the deepslate brick used for
			// building.
			for (BlockPos pos : roofCover) {
				BlockState state = level.getBlockState(pos);
				helper.assertTrue(!state.isAir() && level.getFluidState(pos).isEmpty()
								&& !state.is(Blocks.DEEPSLATE_BRICKS) && !state.is(Blocks.CRACKED_DEEPSLATE_BRICKS),
						"Natural rock covers generated building roof: " + pos);
			}
			for (var entry : nests.entrySet()) {
				BlockPos pos = entry.getKey();
				helper.assertTrue(level.getBlockEntity(pos) instanceof SpawnerBlockEntity, "Structure contains dwarf spawner at " + pos);
				// This cast relies on the assertion above throwing when the block entity is not a
				// spawner.
				var spawner = (SpawnerBlockEntity) level.getBlockEntity(pos);
				var mob = spawner.getSpawner().getOrCreateDisplayEntity(level, pos);
				helper.assertTrue(mob instanceof ZombieDwarf dwarf && dwarf.kind() == entry.getValue(),
						"Correct dwarf variant in generated spawner");
				helper.assertTrue(level.getBlockState(pos.below()).is(Blocks.CHISELED_DEEPSLATE), "Spawner pedestal");
				helper.assertTrue(level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(2)).isAir(),
						"Spawner is exposed inside the chamber");
				// Scans the 25 cells at spawner height in a 5×5 square. A cell counts when it and
				// the block above are air and the block below is solid and has no fluid. The
				// spawner's own cell is never air, so at most 24 can count.
				int clear = 0;
				for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
					BlockPos floor = pos.offset(dx, 0, dz);
					if (level.getBlockState(floor).isAir() && level.getBlockState(floor.above()).isAir()
							&& !level.getBlockState(floor.below()).isAir() && level.getFluidState(floor.below()).isEmpty())
						clear++;
				}
				helper.assertTrue(clear >= 8, "Spawner has usable floor and headroom in its chamber: " + pos + ", spaces=" + clear);
				// `getIntOr` defaults to 0, so a missing key fails the check. Elder spawners
				// expect delays of 360–600 and all others 240–480.
				CompoundTag state = spawner.saveCustomOnly(level.registryAccess());
				int min = entry.getValue() == ZombieDwarf.Kind.ELDER ? 360 : 240;
				int max = entry.getValue() == ZombieDwarf.Kind.ELDER ? 600 : 480;
				helper.assertTrue(state.getIntOr("SpawnCount", 0) == 2 && state.getIntOr("MinSpawnDelay", 0) == min
								&& state.getIntOr("MaxSpawnDelay", 0) == max && state.getIntOr("MaxNearbyEntities", 0) == 4,
						"Structure spawner uses faster two-mob waves with a local cap of four");
			}
			for (var entry : chests.entrySet()) {
				BlockPos pos = entry.getKey();
				WorldLayout.Kind kind = entry.getValue();
				helper.assertTrue(level.getBlockState(pos).is(Blocks.CHEST), "Generated chest in " + kind);
				helper.assertTrue(level.getBlockState(pos.above()).isAir(), "Chest can open in " + kind);
				helper.assertTrue(!level.getBlockState(pos.below()).isAir(), "Chest supported in " + kind);
				helper.assertTrue(level.getBlockEntity(pos) instanceof ChestBlockEntity,
						"Chest block entity in " + kind);
				var chest = (ChestBlockEntity) level.getBlockEntity(pos);
				helper.assertTrue(ResourceKey.create(Registries.LOOT_TABLE,
						Moria.id("chests/" + kind.id)).equals(chest.getLootTable()), "Correct thematic loot in " + kind);
				int occupied = 0;
				for (int slot = 0; slot < chest.getContainerSize(); slot++)
					if (!chest.getItem(slot).isEmpty()) occupied++;
				helper.assertTrue(occupied > 0, "Loot table generates actual items for " + kind);
				helper.assertTrue(chest.getLootTable() == null, "Loot consumed once for " + kind);
				// Clearing the chest and re-reading every slot shows the consumed table does not
				// refill it.
				chest.clearContent();
				for (int slot = 0; slot < chest.getContainerSize(); slot++)
					helper.assertTrue(chest.getItem(slot).isEmpty(), "Emptied chest stays empty");
			}
			for (var entry : paths.entrySet()) {
				BlockPos pos = entry.getKey();
				BlockState floor = level.getBlockState(pos);
				// A passage sample must sit on one of the three built floor blocks with two air
				// blocks above it.
				helper.assertTrue(floor.is(Blocks.DEEPSLATE_BRICKS) || floor.is(Blocks.CRACKED_DEEPSLATE_BRICKS)
						|| floor.is(Blocks.POLISHED_DEEPSLATE), "Built floor under connecting passage in " + entry.getValue());
				helper.assertTrue(level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(2)).isAir(),
						"Walkable connecting passage in " + entry.getValue());
			}
			// Every approach sample needs a solid, fluid-free floor and two blocks of headroom.
			for (BlockPos pos : approachFloor) {
				helper.assertTrue(!level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty(),
						"Structure approach has a dry continuous floor");
				helper.assertTrue(level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(2)).isAir(),
						"Structure entrance connects all the way to the natural cavern");
			}
			// The lake sample must hold water, lie in the underground lake biome and have air
			// three blocks above it.
			helper.assertTrue(level.getBlockState(lakeLocation).is(Blocks.WATER), "Lake contains water");
			helper.assertTrue(level.getBiome(lakeLocation).is(ResourceKey.create(Registries.BIOME, Moria.id("underground_lake"))),
					"Lake biome agrees with generated basin");
			helper.assertTrue(level.getBlockState(lakeLocation.above(3)).isAir(), "Open air above lake surface");
			Moria.LOG.info("MORIA SITES PASS: all eight architectures, {} configured dwarf spawners with usable chamber floor, accessible chests, thematic loot, lake water and biome, open passages for all eight families, natural rock roofs, lode/avenue commands", nests.size());
			// Ends the test. `done` stays true, so later ticks return immediately.
			helper.succeed();
		});
	}
}
