/*
 * Game test that searches the SILENCE regions near the origin for a planned hillside cave whose
 * axis stays away from routes and sites, then force-loads every chunk that covers it. A tick
 * callback waits until all chunk loads finish, then checks the cave once: the passage is open and
 * has footing, the chamber has zero block light, and the roof is solid and at or below -100. Each
 * chunk ticket is removed by a cleanup registered alongside it.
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
import net.minecraft.world.level.LightLayer;

public final class SilentCaveIntegration {
	public static void test(GameTestHelper h) {
		ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
		Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
		SilentTerrain.Cave found = null;
		search:
		for (int rx = -8; rx <= 8 && found == null; rx++) for (int rz = -8; rz <= 8; rz++) {
			BiomeRegions.Region region = BiomeRegions.region(level.getSeed(), rx, rz);
			if (region == null || region.kind() != BiomeRegions.Kind.SILENCE) continue;
			// 192 matches SilentTerrain.GRID, so these are the cave cells within 600 blocks of the
			// region position; for a region at x = 0 that is cells -4 to 3.
			for (int gx = Math.floorDiv(region.x() - 600, 192); gx <= Math.floorDiv(region.x() + 600, 192); gx++)
			for (int gz = Math.floorDiv(region.z() - 600, 192); gz <= Math.floorDiv(region.z() + 600, 192); gz++) {
				SilentTerrain.Cave candidate = terrain.silentCave(gx, gz);
				if (candidate == null) continue;
				boolean clear = true;
				// Samples the axis every 4 blocks, from the back of the chamber to 4 blocks past
				// the reach; a route within 24 blocks or any site rejects the candidate.
				for (int a = -candidate.length(); a <= candidate.reach() + 4; a += 4) {
					int x = candidate.worldX(a, 0), z = candidate.worldZ(a, 0);
					if (terrain.routeNear(x, z, 24) || WorldLayout.siteAt(level.getSeed(), x, z, terrain) != null) { clear = false; break; }
				}
				if (clear) { found = candidate; break search; }
			}
		}
		h.assertTrue(found != null, "Natural hillside cave exists");
		SilentTerrain.Cave cave = found;
		Set<ChunkPos> chunks = new HashSet<>();
		// The chamber plus a 4-block margin is stepped 1 block along the axis and 4 across it,
		// which is under the 16-block chunk width, so every chunk the cave touches is collected.
		for (int a = -cave.length() - 4; a <= cave.reach() + 4; a++)
			for (int b = -cave.width() - 4; b <= cave.width() + 4; b += 4)
				chunks.add(ChunkPos.containing(new BlockPos(cave.worldX(a, b), cave.floor(), cave.worldZ(a, b))));
		List<java.util.concurrent.CompletableFuture<?>> futures = new ArrayList<>();
		for (ChunkPos chunk : chunks) {
			futures.add(level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 0));
			h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 0));
		}
		// Held in a one-element array so the lambda can set it, which keeps the checks from
		// running again on later ticks.
		boolean[] done = {false};
		// Checks the cave once, after every requested chunk has finished loading.
		h.onEachTick(() -> {
			LockSupport.parkNanos(5_000_000);
			if (done[0] || futures.stream().anyMatch(f -> !f.isDone())) return;
			// Join only runs once every future is done, so it does not block; it surfaces any
			// failed load as an exception.
			futures.forEach(java.util.concurrent.CompletableFuture::join); done[0] = true;
			for (int a = 0; a <= cave.reach() + 4; a++) {
				BlockPos p = new BlockPos(cave.worldX(a, 0), cave.floor(), cave.worldZ(a, 0));
				// From the chamber centre (a = 0) out to 4 blocks past the reach, three blocks of
				// air must stand above the floor.
				for (int y = 0; y < 3; y++) h.assertTrue(level.getBlockState(p.above(y)).isAir(), "Actual walkable cave passage at " + a);
				// Footing passes if either of the two blocks under the floor is not air.
				h.assertTrue(!level.getBlockState(p.below()).isAir() || !level.getBlockState(p.below(2)).isAir(), "Solid cave footing");
			}
			BlockPos center = new BlockPos(cave.x(), cave.floor() + 3, cave.z());
			h.assertTrue(level.getBrightness(LightLayer.BLOCK, center) == 0, "Unlit inner cavern");
			// The generated floor height at the chamber centre is taken as the roof height.
			int roof = terrain.column(cave.x(), cave.z()).floor();
			h.assertTrue(!level.getBlockState(new BlockPos(cave.x(), roof, cave.z())).isAir(), "Buried cavern roof");
			h.assertTrue(roof <= -100, "Low silent ground");
			Moria.LOG.info("MORIA SILENT CAVE PASS: dry walkable entrance, buried chamber, block light zero and ground below -100");
			h.succeed();
		});
	}
}
