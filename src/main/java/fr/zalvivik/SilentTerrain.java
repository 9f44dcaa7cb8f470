/*
 * Builds the relief of the silent biome and plans at most one hillside cave per 192-block grid
 * cell, caching each plan. relief gives a terraced height from value noise. apply carves the
 * cached cave's vertical opening into a surface column. plan picks a centre, then tries each axis
 * direction with four entrance lengths until the ground at the entrance lies 10 to 32 blocks
 * lower, the passage fits its surroundings, and the chamber stays below the surface.
 */
package fr.zalvivik;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/// Terraced relief of the Silent Depths and the hillside caves carved into it.
public final class SilentTerrain {
	public static final int GRID = 192;

	private final Terrain terrain;
	private final long seed;

	public SilentTerrain(Terrain terrain, long seed) {
		this.terrain = terrain; this.seed = seed;
	}

	/**
	 * Terraces are 9 blocks tall. Each stays flat until 0.68 of the way through its step, then
	 * rises smoothly to the next one. For example, w = -126 gives step 10.44, part 0.44, and a
	 * terrace of -130. Mountains and narrow clefts then lower this height, and the result is
	 * capped at -104.
	 */
	public static double relief(long seed, int x, int z) {
		double w = -134 + noise(seed + 17, x, z, 230) * 18 + noise(seed + 43, x, z, 83) * 8;
		double step = (w + 220) / 9.0, part = step - Math.floor(step);
		double terrace = (Math.floor(step) + smooth((part - 0.68) / 0.32)) * 9 - 220;
		double mountain = Math.max(0, noise(seed + 79, x, z, 153) - 0.20) * 21;
		double cleft = Math.max(0, 1 - Math.abs(noise(seed + 97, x, z, 105)) / 0.075);
		return Math.min(-104, terrace - mountain - cleft * cleft * 12 + noise(seed + 109, x, z, 19) * 1.8);
	}

	/**
	 * Clamps t to [0, 1], then applies a smoothstep curve.
	 */
	private static double smooth(double t) {
		t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t);
	}

	/**
	 * Value noise: the four lattice values at the corners of the size-wide cell are blended with
	 * smoothed weights, and the result is mapped by *2 - 1.
	 */
	static double noise(long seed, int x, int z, int size) {
		int gx = Math.floorDiv(x, size), gz = Math.floorDiv(z, size);
		double u = smooth((double) Math.floorMod(x, size) / size);
		double v = smooth((double) Math.floorMod(z, size) / size);
		double a = Terrain.unit(Terrain.hash(seed, gx, gz)), b = Terrain.unit(Terrain.hash(seed, gx + 1, gz));
		double c = Terrain.unit(Terrain.hash(seed, gx, gz + 1)), d = Terrain.unit(Terrain.hash(seed, gx + 1, gz + 1));
		return ((a + (b - a) * u) * (1 - v) + (c + (d - c) * u) * v) * 2 - 1;
	}

	/// An ellipsoidal chamber facing one axis direction, with a straight entrance passage of length reach.
	public record Cave(int x, int z, int dx, int dz, int floor, int height, int length, int width, int reach) {
		/**
		 * a runs along (dx, dz) and lateral along (-dz, dx); for dx = 1, dz = 0 this gives (x + a,
		 * z + lateral).
		 */
		public int worldX(int a, int lateral) { return x + dx * a - dz * lateral; }
		public int worldZ(int a, int lateral) { return z + dz * a + dx * lateral; }

		/// Walkable entrance slots plus the smooth interior dome, as an inclusive block interval.
		public int[] opening(int px, int pz) {
			// Projects the point back onto the axis and lateral directions, inverting worldX and
			// worldZ for a unit axis direction.
			int a = (px - x) * dx + (pz - z) * dz, w = -(px - x) * dz + (pz - z) * dx;
			int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
			// inside is positive within the horizontal ellipse, and the dome's half-height scales
			// with its square root. At the centre with height 14, the dome spans floor to floor +
			// 14.
			double inside = 1.0 - (double) a * a / (length * length) - (double) w * w / (width * width);
			if (inside > 0) {
				double centre = floor + height * 0.5, semi = height * 0.5 * Math.sqrt(inside);
				lo = (int) Math.ceil(centre - semi); hi = (int) Math.floor(centre + semi);
			}
			// Passage slots with |w| <= 3 reach down to the floor and up to floor + 8 at w = 0, or
			// floor + 5 at |w| = 3.
			if (a >= 0 && a <= reach + 4 && Math.abs(w) <= 3) {
				lo = Math.min(lo, floor); hi = Math.max(hi, floor + 5 + (int) Math.sqrt(9 - w * w));
			}
			// When neither shape applies, the interval stays empty (lo > hi).
			return new int[] {lo, hi};
		}
	}

	/**
	 * Optional lets a cell with no cave be cached, since ConcurrentHashMap rejects null values.
	 */
	private final Map<Long, Optional<Cave>> caves = new ConcurrentHashMap<>();

	public Cave cave(int cellX, int cellZ) {
		// Clears the whole cache past 256 entries to bound its size; plans are rebuilt on demand.
		if (caves.size() > 256) caves.clear();
		// cellX fills the high 32 bits and cellZ the low 32 bits; the mask stops a negative cellZ
		// from sign-extending.
		return caves.computeIfAbsent(((long) cellX << 32) ^ (cellZ & 0xffff_ffffL),
			key -> Optional.ofNullable(plan(cellX, cellZ))).orElse(null);
	}

	public Terrain.Column apply(int x, int z, Terrain.Column surface) {
		BiomeRegions.Region r = BiomeRegions.at(seed, x, z);
		if (r == null || r.kind() != BiomeRegions.Kind.SILENCE) {
			return surface;
		}
		Cave cave = cave(Math.floorDiv(x, GRID), Math.floorDiv(z, GRID));
		if (cave == null) return surface;
		int[] open = cave.opening(x, z);
		if (open[0] > open[1]) return surface;
		return surface.withCave(open[0], open[1]);
	}

	private Cave plan(int cellX, int cellZ) {
		long h = Terrain.hash(seed + 73947899319116L, cellX, cellZ);
		// A cell whose hash exceeds 0.80 gets no cave.
		if (Terrain.unit(h) > 0.80) return null;
		// Places the centre 80 to 111 blocks into the cell; for cellX = 1 that is x from 272 to
		// 303.
		int x = cellX * GRID + 80 + (int) (Terrain.unit(Terrain.hash(h, 1, 0)) * (GRID - 160));
		int z = cellZ * GRID + 80 + (int) (Terrain.unit(Terrain.hash(h, 2, 0)) * (GRID - 160));
		BiomeRegions.Region region = BiomeRegions.at(seed, x, z);
		if (region == null || region.kind() != BiomeRegions.Kind.SILENCE) return null;
		Terrain.Column centre = terrain.surfaceColumn(x, z);
		if (centre.floor() < -190) return null;
		// The surroundings must lie within the silent biome and away from lakes.
		for (int sx = -48; sx <= 48; sx += 12) for (int sz = -48; sz <= 48; sz += 12)
			if (!BiomeRegions.biome(seed, x + sx, z + sz).equals("silent_depths")
					|| WorldLayout.lakeAt(seed, x + sx, z + sz) != null) return null;

		// The starting direction comes from the hash. Each direction is tried with entrance
		// lengths 32, 40, 48 and 56 in order, and the first candidate that passes is returned.
		int first = (int) (Terrain.unit(Terrain.hash(h, 3, 0)) * 4);
		for (int i = 0; i < 4; i++) for (int reach : new int[] {32, 40, 48, 56}) {
			int turn = (first + i) % 4;
			int dx = turn == 0 ? 1 : turn == 2 ? -1 : 0;
			int dz = turn == 1 ? 1 : turn == 3 ? -1 : 0;
			int rear = terrain.surfaceColumn(x + dx * reach, z + dz * reach).floor();
			int drop = centre.floor() - rear;
			// Example: centre -150 and entrance ground -170 give drop 20, floor -169 and height
			// 14.
			if (drop < 10 || drop > 32 || rear < -232) continue;
			Cave candidate = new Cave(x, z, dx, dz, rear + 1, Math.min(14, drop - 4),
				16 + (int) (Terrain.unit(Terrain.hash(h, 4, 0)) * 6), 9 + (int) (Terrain.unit(Terrain.hash(h, 5, 0)) * 4), reach);
			if (!fitsEnclosure(candidate)) continue;
			boolean free = true;
			// Over the rear half of the chamber (a <= 0), any open column must keep its top at
			// least 2 blocks below the surface.
			for (int a = -candidate.length(); a <= 0 && free; a++) for (int w = -candidate.width(); w <= candidate.width(); w++) {
				int px = candidate.worldX(a, w), pz = candidate.worldZ(a, w);
				int[] open = candidate.opening(px, pz);
				if (open[0] <= open[1] && open[1] + 2 > terrain.surfaceColumn(px, pz).floor()) { free = false; break; }
			}
			if (free) return candidate;
		}
		return null;
	}

	/**
	 * Along the passage band (|lateral| <= 3, from the centre to reach + 4), every column must be
	 * lake-free, silent_depths, not a wall, and have pillar >= 25. Its ground may not lie more
	 * than 2 blocks below the cave floor, and from the reach onward it may not rise above that
	 * floor.
	 */
	private boolean fitsEnclosure(Cave candidate) {
		for (int a = 0; a <= candidate.reach() + 4; a++) for (int lateral = -3; lateral <= 3; lateral++) {
			int x = candidate.worldX(a, lateral), z = candidate.worldZ(a, lateral);
			if (WorldLayout.lakeAt(seed, x, z) != null) return false;
			if (!BiomeRegions.biome(seed, x, z).equals("silent_depths")) return false;
			Terrain.Column column = terrain.surfaceColumn(x, z);
			int floor = column.floor();
			// candidate.floor() sits one block above the ground at the entrance
			if (column.wall() || column.pillar() < 25 || floor < candidate.floor() - 2
					|| a >= candidate.reach() && floor > candidate.floor()) return false;
		}
		return true;
	}
}
